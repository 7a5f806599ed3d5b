/*
 * Caches typefaces loaded from app assets in a static table keyed by asset path, so each font file
 * is read at most once per process after it loads.
 */
package com.privatro.android;

import android.content.Context;
import android.graphics.Typeface;

import com.privatro.android.util.Logger;

import java.util.Hashtable;

public final class FontCache {
    private static final String TAG = FontCache.class.getSimpleName();
    private static Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();

    private FontCache() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    /**
     * Returns the cached typeface or creates it from the asset path; on any load failure it logs
     * and returns null without caching, so a later call retries.
     */
    public static Typeface loadFont(String name, Context context) {
        Typeface font = typefaces.get(name);
        if (font == null) {
            try {
                font = Typeface.createFromAsset(context.getAssets(), name);
            } catch (Exception ex) {
                Logger.log(TAG, "Unable to load font " + name);
                return null;
            }

            typefaces.put(name, font);
        }

        return font;
    }
}

// Stand-in for the obfuscated Google Analytics v3 tracker com.google.a.a.a.l (its server can't be had): logs each hit.
package com.google.a.a.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class l {
    private static final l instance = new l();

    public static l a(Context context) {
        return instance;
    }

    /** Sends one hit built by {@link z}. */
    public void a(Map<String, String> params) {
        Log.i("l", "send " + params);
    }
}

/*
 * Text view whose every constructor sets the Antonio light typeface from the fonts assets through
 * FontCache and turns on all caps.
 */
package com.privatro.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.privatro.android.FontCache;

public class AntonioFontTextView extends TextView {

    public AntonioFontTextView(Context context) {
        super(context);
        setTypeFace(context);
    }

    public AntonioFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeFace(context);
    }

    public AntonioFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeFace(context);
    }

    /**
     * Runs after the superclass constructor, so it replaces any typeface or all-caps setting given
     * in XML or a style.
     */
    private void setTypeFace(Context context) {
        Typeface typeface = FontCache.loadFont("fonts/antonio-light-webfont.ttf", context);
        setAllCaps(true);
        setTypeface(typeface);
    }
}

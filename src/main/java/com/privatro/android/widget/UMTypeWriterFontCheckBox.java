/*
 * Check box whose every constructor loads the UM Typewriter regular typeface from the fonts assets
 * through FontCache and sets it as the label font. The call follows the superclass constructor, so
 * it overrides any typeface from XML or a style.
 */
package com.privatro.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.privatro.android.FontCache;

public class UMTypeWriterFontCheckBox extends CheckBox {
    public UMTypeWriterFontCheckBox(Context context) {
        super(context);
        setTypeFace(context);
    }

    public UMTypeWriterFontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeFace(context);
    }

    public UMTypeWriterFontCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeFace(context);
    }

    private void setTypeFace(Context context) {
        Typeface typeface = FontCache.loadFont("fonts/um-typewriter-regular.otf", context);
        setTypeface(typeface);
    }
}

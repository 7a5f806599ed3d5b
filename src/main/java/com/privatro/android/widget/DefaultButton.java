/*
 * Button whose every constructor applies the Questrial regular typeface loaded from the fonts
 * assets through FontCache. Because it is set after the superclass constructor, it replaces any
 * typeface given in XML or a style.
 */
package com.privatro.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.privatro.android.FontCache;

public class DefaultButton extends Button {

    public DefaultButton(Context context) {
        super(context);
        setTypeFace(context);
    }

    public DefaultButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeFace(context);
    }

    public DefaultButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeFace(context);
    }

    private void setTypeFace(Context context) {
        Typeface typeFace = FontCache.loadFont("fonts/Questrial-Regular.otf", context);
        setTypeface(typeFace);
    }
}

package com.privatro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Children still get touches first. Only touches they leave unhandled stop here instead of
 * reaching views underneath.
 */
public class Overlay extends RelativeLayout {

    public Overlay(Context context) {
        super(context);
    }

    public Overlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Overlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Disable all touch events for all views after overlay view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // return true to indicate touch event was consumed.
        return true;
    }
}

/*
 * Scroll view that never intercepts touches, so nested children such as lists receive every event.
 * It still passes DOWN and CANCEL to its own onTouchEvent, so it sees where a gesture begins and
 * where it is aborted.
 */
package com.privatro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewWithList extends ScrollView {

    public ScrollViewWithList(Context context) {
        super(context);
    }

    public ScrollViewWithList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewWithList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(ev);
                break;
            default:
                break;
        }

        // never intercept, so child lists keep receiving touches
        return false;
    }

    /**
     * Always reports the event as consumed, so a gesture that reaches this view keeps sending its
     * later events here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        return true;
    }
}

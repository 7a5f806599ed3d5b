// Stand-in for the SwipeListView library's list: a row dragged sideways follows the finger, and one let go
// past half its width is dismissed (onDismiss with its position); a shorter drag puts it back.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeListView extends ListView {
    private final int touchSlop;
    private BaseSwipeListViewListener listener;
    private float downX;
    private float downY;
    private int position = INVALID_POSITION;
    private View row;
    private boolean swiping;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        this.listener = listener;
    }

    /** Closes the opened rows: every visible row goes back into place. */
    public void f() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return track(ev) || super.onTouchEvent(ev);
    }

    /** Follows a sideways drag of one row; true while it is being swiped. */
    private boolean track(MotionEvent ev) {
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                position = pointToPosition((int) downX, (int) downY);
                row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && row != null && listener != null && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    // The mode returned here is ignored, whereas the library's list switches the
                    // swiped row to any non-default mode the listener returns.
                    listener.onChangeSwipeMode(position);
                }
                if (swiping) {
                    row.setTranslationX(dx);
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                // The row jumps back at once with no animation, unlike the library, which animates
                // its rows as they close and are dismissed.
                row.setTranslationX(0);
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > row.getWidth() / 2) {
                    listener.onDismiss(new int[] {position});
                }
                return true;
            default:
                return swiping;
        }
    }
}

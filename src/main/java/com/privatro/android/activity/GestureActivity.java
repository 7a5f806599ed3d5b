/*
 * Activity base that turns horizontal flings anywhere on screen into onSwipeLeft or onSwipeRight
 * calls for subclasses. dispatchTouchEvent feeds each touch to a GestureDetector before any view
 * sees it, so a recognised swipe is consumed at the activity level.
 */
package com.privatro.android.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class GestureActivity extends DialogHostActivity {

	private GestureDetector gestureDetector;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, new SwipeListener());
	}
	
	private class SwipeListener extends GestureDetector.SimpleOnGestureListener {
		private static final float MIN_SWIPE_DIST_X = 120f;
		private static final float MIN_SWIPE_DIST_Y = 250f;
		private static final int MIN_THROW_VELOCITY = 200;
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			
			if (Math.abs(e1.getY() - e2.getY()) > MIN_SWIPE_DIST_Y) {
				result = false;
			} else if ((e1.getX() - e2.getX()) > MIN_SWIPE_DIST_X && Math.abs(velocityX) > MIN_THROW_VELOCITY) {
				// right to left swipe
				onSwipeLeft();
			    result = true;
			} else if ((e2.getX() - e1.getX()) > MIN_SWIPE_DIST_X && Math.abs(velocityX) > MIN_THROW_VELOCITY) {
				// left to right swipe
				onSwipeRight();
			    result = true;
			}
			
			return result;
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {		
		// Only events the detector reports as handled stop here, such as the last event of a
		// recognised swipe; all other events reach the views as usual.
		if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
			return true;
		} else {
			return super.dispatchTouchEvent(event);
		}
	}
    
    protected abstract void onSwipeLeft();
    
    protected abstract void onSwipeRight();
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
}

package com.privatro.android.callback;

/**
 * Implemented by holders whose state can be reset with one call.
 */
public interface ClearableCallback {

	public void clear();
	
}

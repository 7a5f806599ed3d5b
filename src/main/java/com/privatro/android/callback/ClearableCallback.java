package com.privatro.android.callback;

/**
 * Told through DialogHostActivity.notifyListeners when the signed-in account may have changed.
 */
public interface ClearableCallback {

	public void onAccountChanged();
	
}

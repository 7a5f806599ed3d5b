package com.privatro.android.callback;

/**
 * Notified with one selected int value, passed as checkedId.
 */
public interface IntSelectionListener {

	public void onIndexSelected(int checkedId);

}

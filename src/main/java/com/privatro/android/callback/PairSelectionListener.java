package com.privatro.android.callback;

/**
 * Notified with two selected int values at once, in the given order.
 */
public interface PairSelectionListener {

	public void onPairSelected(int checkedId1, int checkedId2);

}

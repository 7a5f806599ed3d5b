package com.privatro.android.callback;

/**
 * Told the contact id and the postal address row id that AddContactFragment saved.
 */
public interface PairSelectionListener {

	public void onAddressSaved(int contactId, int addressId);

}

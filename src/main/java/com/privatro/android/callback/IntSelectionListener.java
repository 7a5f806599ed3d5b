package com.privatro.android.callback;

/**
 * Told the id of the contact whose add-new-address button was pressed.
 */
public interface IntSelectionListener {

	public void onAddNewAddress(int contactId);

}

/*
 * Receives a single PostalAddress through its only method, setAddress.
 */
package com.privatro.android.callback;

import com.privatro.android.model.PostalAddress;

public interface AddressSelectionCallback {
	
	public void setAddress(PostalAddress address);

}

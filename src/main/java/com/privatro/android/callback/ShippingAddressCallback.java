/*
 * Holds the shipping address and a draft of it; ShippingMethodFragment reads only the saved
 * address, both for display and for the order.
 */
package com.privatro.android.callback;

import com.privatro.android.model.PostalAddress;

public interface ShippingAddressCallback {

	public void setShippingAddress(PostalAddress address, boolean next);
	
	public void setDraftShippingAddress(PostalAddress address, boolean next);
	
	public PostalAddress getShippingAddress();

	public PostalAddress getDraftShippingAddress();

}

package com.privatro.android.callback;

import com.privatro.android.model.PostalAddress;

/**
 * ShippingMethodFragment sends only the primary address with the order.
 */
public interface AddressPairCallback {
	
	public PostalAddress getPrimaryAddress();
	
	public void setPrimaryAddress(PostalAddress address, boolean save);

	public void setSecondaryAddress(PostalAddress address, boolean save);

	public PostalAddress getSecondaryAddress();

}

package com.privatro.android.callback;

import com.privatro.android.model.PostalAddress;

/**
 * The return address and the editor's draft of it. ShippingMethodFragment sends only the return
 * address with the order. Each setter's next flag leaves the current page.
 */
public interface AddressPairCallback {
	
	public PostalAddress getReturnAddress();
	
	public void setReturnAddress(PostalAddress address, boolean next);

	public void setDraftReturnAddress(PostalAddress address, boolean next);

	public PostalAddress getDraftReturnAddress();

}

package com.privatro.android.callback;

import com.privatro.android.model.PostalAddress;

import java.util.List;

/**
 * Holds the addresses to print on envelopes, sent as the order's printAddresses.
 */
public interface ItemSelectionCallback {
	
	public List<PostalAddress> getPrintAddresses();

	public void setPrintAddresses(List<PostalAddress> addresses);

}

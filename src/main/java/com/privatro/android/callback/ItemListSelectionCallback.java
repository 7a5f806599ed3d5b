package com.privatro.android.callback;

import com.privatro.android.model.PostalAddress;

import java.util.List;

/**
 * Holds the recipient addresses, sent as the order's recipients.
 */
public interface ItemListSelectionCallback {
	
	public List<PostalAddress> getRecipients();

	public void setRecipients(List<PostalAddress> addresses);
	
}

package com.privatro.android.callback;

import com.privatro.android.model.PostalAddress;

import java.util.List;

/**
 * Holds the currently selected addresses as one list of PostalAddress objects.
 */
public interface ItemSelectionCallback {
	
	public List<PostalAddress> getSelectedItems();

	public void setSelectedItems(List<PostalAddress> ids);

}

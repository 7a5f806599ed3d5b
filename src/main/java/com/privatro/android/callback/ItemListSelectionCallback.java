package com.privatro.android.callback;

import com.privatro.android.model.PostalAddress;

import java.util.List;

/**
 * Supplies the address list used to build the order's envelope items.
 */
public interface ItemListSelectionCallback {
	
	public List<PostalAddress> getItemList();

	public void setItemListSelection(List<PostalAddress> items);
	
}

package com.privatro.android.callback;

import com.privatro.android.model.PostalAddress;

import java.util.List;

/**
 * Receives a whole list of addresses in one call; it has no getter.
 */
public interface ItemListCallback {

	public void setItemList(List<PostalAddress> items);

}

package com.privatro.android.callback;

import com.privatro.android.model.PostalAddress;

import java.util.List;

/**
 * Receives the addresses picked from the contacts in one call; it has no getter.
 */
public interface ItemListCallback {

	public void onAddressesPicked(List<PostalAddress> addresses);

}

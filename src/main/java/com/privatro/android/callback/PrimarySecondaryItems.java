package com.privatro.android.callback;

import com.privatro.android.model.PostalAddress;

/**
 * Holds a primary and a secondary address; each setter takes a save flag.
 */
public interface PrimarySecondaryItems {

	public PostalAddress getPrimaryItem();

	public void setPrimaryItem(PostalAddress address, boolean save);

	public PostalAddress getSecondaryItem();

	public void setSecondaryItem(PostalAddress address, boolean save);	

}

package com.privatro.android.callback;

import com.privatro.android.model.PostalAddress;

/**
 * Holds the recipient being edited and the editor's draft of it; each setter's next flag leaves
 * the current page.
 */
public interface PrimarySecondaryItems {

	public PostalAddress getRecipient();

	public void setRecipient(PostalAddress address, boolean next);

	public PostalAddress getDraftRecipient();

	public void setDraftRecipient(PostalAddress address, boolean next);	

}

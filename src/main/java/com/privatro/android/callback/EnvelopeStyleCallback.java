/*
 * Holds the mailing mode and share type; the mailing mode, possibly null, decides the envelope
 * count.
 */
package com.privatro.android.callback;

import com.privatro.android.Options;

public interface EnvelopeStyleCallback {
	
	public void setMailingOption(Options.MailMode option);

	public void setEnvelopeOption(Options.ShareType option);
	
	public Options.MailMode getMailingOption();

	public Options.ShareType getEnvelopeOption();

}

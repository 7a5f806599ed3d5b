/*
 * Holds the envelope count, which is read only for MAIL_TO_ME or SOME_OF_EACH orders.
 */
package com.privatro.android.callback;

public interface EnvelopeCountCallback {
	
	public void setEnvelopeCount(int count);
	
	public int getEnvelopeCount();

}

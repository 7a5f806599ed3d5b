/*
 * Holds the envelope color, which ShippingMethodFragment treats as a color resource id.
 */
package com.privatro.android.callback;

public interface EnvelopeColorCallback {
	
	public void setEnvelopeColor(int color);
	
	public int getEnvelopeColor();

}

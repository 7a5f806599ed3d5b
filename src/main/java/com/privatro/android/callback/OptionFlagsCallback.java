package com.privatro.android.callback;

/**
 * The three print options are set together; ShippingMethodFragment puts the recipient-address and
 * postage flags into OrderItem.
 */
public interface OptionFlagsCallback {

	public void setOptionFlags(boolean printReturnAddress, boolean printRecipientAddress, boolean includePostage);
	
	public boolean isPrintReturnAddress();
	
	public boolean isPrintRecipientAddress();
	
	public boolean isIncludePostage();
	
}

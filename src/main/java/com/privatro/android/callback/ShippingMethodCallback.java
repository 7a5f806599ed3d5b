/*
 * Holds the chosen ShippingOption; ShippingMethodFragment sets it to null when it leaves.
 */
package com.privatro.android.callback;

import com.privatro.android.model.ShippingOption;

public interface ShippingMethodCallback {

	public void setShippingMethod(ShippingOption option);
	
	public ShippingOption getShippingMethod();

}

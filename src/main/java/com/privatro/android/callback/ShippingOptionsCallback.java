/*
 * Supplies the shipping options that ShippingMethodFragment lists as checkboxes, in reverse order.
 */
package com.privatro.android.callback;

import com.privatro.android.model.ShippingOption;

import java.util.List;

public interface ShippingOptionsCallback {

	public void setShippingOptions(List<ShippingOption> shippingOptions);
	
	public List<ShippingOption> getShippingOptions();

}

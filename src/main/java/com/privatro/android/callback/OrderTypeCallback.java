/*
 * Supplies the order type; only ENVELOPE orders get an OrderItem.
 */
package com.privatro.android.callback;

import com.privatro.android.Options;

public interface OrderTypeCallback {
	
	public Options.EnvelopeType getOrderType();

}

/*
 * Holds the promo code that is sent with each estimate request.
 */
package com.privatro.android.callback;

import com.privatro.android.model.PromoCode;

public interface PromoCodeCallback {
	
	public PromoCode getPromoCode();
	
	public void setPromoCode(PromoCode promoCode);
	
}

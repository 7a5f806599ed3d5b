package com.privatro.android.task;

import com.privatro.android.model.PromoCode;

/**
 * Listener for handling the promo code being applied and removed.
 * 
 */

public interface PromoCodeListener {

    void onPromoApplied(PromoCode promoCode);

    /**
     * Receives the promo that was in effect before it was removed.
     */
    void onPromoRemoved(PromoCode oldPromo);
}

// Stand-in for the Stripe Android SDK's tokeniser. No payment server can be had here, so every card is
// declined unless a test's own call approves cards; then a valid card gets a fresh token.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {
    private static volatile boolean approvedForTesting;

    /** The key names the merchant account; the stand-in has none to check it against. */
    public Stripe(String publishableKey) {
    }

    /** For tests only. */
    public static void setApprovedForTesting(boolean approved) {
        approvedForTesting = approved;
    }

    /** Answers on the main thread. */
    public void createToken(Card card, final TokenCallback callback) {
        final boolean approved = approvedForTesting && card.validateCard();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (approved) {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
                } else {
                    callback.onError(new Exception("Your card was declined."));
                }
            }
        });
    }
}

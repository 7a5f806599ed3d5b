package com.privatro.android.repository;

import com.privatro.android.ServiceLocator;
import com.privatro.android.model.PromoCode;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.net.HttpResponse;
import com.privatro.android.net.HttpTransport;
import com.privatro.android.net.parse.PromoCodeParser;
import com.privatro.android.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A repository for a single promo code. This class wraps the remote REST API
 * that allows users to query the metadata associated with a promo code.
 */

public final class PromoCodeRepository {

    /**
     * Only static methods are used; instantiation is refused.
     */
    private PromoCodeRepository() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    private static final String tag = PromoCodeRepository.class.getSimpleName();

    /**
     * Get the promo code for a given code string.
     */
    public static PromoCode getPromoCode(String code, String apiToken) {
        // Stays null when the URL from ApiHelper fails to parse.
        PromoCode promoCode = null;

        // ApiHelper builds the URL; code and apiToken are passed to it unchanged.
        String urlStr = ApiHelper.promoCodeUrl(code, apiToken);
        try {
            URL url = new URL(urlStr);
            HttpTransport transport = (HttpTransport) ServiceLocator.getService("restClient");
            HttpResponse response = transport.get(url, new PromoCodeParser());
            // No status check is made. The result is whatever PromoCodeParser yields for the
            // response, and the cast assumes that result is a PromoCode.
            promoCode = (PromoCode) response.getBody();
        }
        catch (MalformedURLException e) {
            Logger.logException(tag, e);
        }

        return promoCode;
    }

}

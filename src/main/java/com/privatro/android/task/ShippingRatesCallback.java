/*
 * Receives the shipping options already parsed inside the HTTP response, and supplies a Context
 * through ContextProvider.
 */
package com.privatro.android.task;

import com.privatro.android.model.ShippingOption;
import com.privatro.android.net.HttpResponse;

import java.util.List;

public interface ShippingRatesCallback extends ContextProvider {

    void onShippingRatesLoaded(HttpResponse<List<ShippingOption>> response);
}

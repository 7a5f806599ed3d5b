package com.privatro.android.task;

import com.privatro.android.model.response.CheckoutInfo;
import com.privatro.android.net.HttpResponse;

/**
 * The only callback of OrderPostTask. It is called with whatever the post returned, null
 * included.
 */
public interface OrderListener extends ContextProvider {
    void onOrderResult(HttpResponse<CheckoutInfo> result);
}

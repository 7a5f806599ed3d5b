package com.privatro.android.task;

import com.privatro.android.model.response.CheckoutInfo;
import com.privatro.android.net.HttpResponse;

/**
 * The only callback of RecordFetchTask. It is called with whatever the post returned, null
 * included.
 */
public interface RecordListener extends ContextProvider {
    void onFailure(HttpResponse<CheckoutInfo> result);
}

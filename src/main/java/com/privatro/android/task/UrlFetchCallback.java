package com.privatro.android.task;

import com.privatro.android.net.HttpResponse;

public interface UrlFetchCallback extends ContextProvider {
    /**
     * response is null when the product URL was malformed.
     */
    void onUrlFetched(HttpResponse<String> response);
}

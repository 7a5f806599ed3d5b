package com.privatro.android.task;

import com.privatro.android.net.HttpResponse;

/**
 * Receives ItemFetchTask's string response, or null when the PUT did not complete.
 */
public interface ItemResultListener extends ContextProvider {
    void onResult(HttpResponse<String> result);
}

package com.privatro.android.task;

import com.privatro.android.net.HttpResponse;

/**
 * Receives the raw string response of ProgressFetchTask. Null means the post failed or was
 * skipped.
 */
public interface ResultListener extends ContextProvider {
    void onResult(HttpResponse<String> result);
}

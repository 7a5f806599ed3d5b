package com.privatro.android.task;

import com.privatro.android.net.HttpResponse;

/**
 * Receives EditNameTask's string response, or null when the PUT did not complete.
 */
public interface EditNameListener extends ContextProvider {
    void onResult(HttpResponse<String> result);
}

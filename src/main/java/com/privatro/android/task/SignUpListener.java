package com.privatro.android.task;

import com.privatro.android.net.HttpResponse;

/**
 * Receives the raw string response of SignUpTask. Null means the post failed or was
 * skipped.
 */
public interface SignUpListener extends ContextProvider {
    void onResult(HttpResponse<String> result);
}

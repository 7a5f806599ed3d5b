/*
 * Gets LoginTask's string response, null on failure, and supplies a Context.
 */
package com.privatro.android.task;

import com.privatro.android.net.HttpResponse;

public interface LoginListener extends ContextProvider {
    void onResult(HttpResponse<String> result);
}

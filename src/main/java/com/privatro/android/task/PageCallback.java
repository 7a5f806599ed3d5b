/*
 * Receives a raw text HTTP response and supplies a Context through ContextProvider.
 */
package com.privatro.android.task;

import com.privatro.android.net.HttpResponse;

public interface PageCallback extends ContextProvider {
    
    void onPageLoaded(HttpResponse<String> response);
}

package com.privatro.android.task;

import com.privatro.android.net.HttpResponse;

/**
 * Callback for receiving pages raw text data.
 * 
 */
public interface PageLoadCallback extends ContextProvider {
    
    /**
     * response is null when the request threw or was skipped.
     */
    void onPageLoaded(HttpResponse<String> response);
}

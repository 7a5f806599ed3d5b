/*
 * Gets the DocumentInfo response of a document post and supplies a Context.
 */
package com.privatro.android.task;

import com.privatro.android.model.response.DocumentInfo;
import com.privatro.android.net.HttpResponse;

public interface DocumentResultListener extends ContextProvider {
    void onResult(HttpResponse<DocumentInfo> result);
}

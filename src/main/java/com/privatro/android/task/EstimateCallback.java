/*
 * Receives the estimate response together with the refresh flag the fetch task was created with.
 */
package com.privatro.android.task;

import com.privatro.android.model.Estimate;
import com.privatro.android.net.HttpResponse;

public interface EstimateCallback extends ContextProvider {
    void onEstimateFetched(HttpResponse<Estimate> response, boolean refresh);
}

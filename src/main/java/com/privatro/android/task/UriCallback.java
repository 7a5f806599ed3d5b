/*
 * Receives a resolved Uri together with the position it was requested for, and supplies a Context.
 */
package com.privatro.android.task;

import android.net.Uri;

public interface UriCallback extends ContextProvider {
    
    void onUriResolved(Uri uri, int position);
}

/*
 * Receives the decoded bitmap, the uri to use for it, and any rotation still to apply.
 */
package com.privatro.android.task;

import android.graphics.Bitmap;
import android.net.Uri;

public interface ImageLoadCallback extends ContextProvider {
    void onImageLoaded(Bitmap bitmap, Uri outputUri, float rotation);
}

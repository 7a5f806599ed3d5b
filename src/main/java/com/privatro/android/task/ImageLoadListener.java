package com.privatro.android.task;

import android.widget.ImageView;

/**
 * Callback for handling image load progress.
 * 
 */

public interface ImageLoadListener {

    /**
     * Signals that loading has begun, before onImageReady hands over the view.
     */
    public void onLoadStart();

    public void onImageReady(ImageView imageView);
}

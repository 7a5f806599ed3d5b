package com.privatro.android.task;

import android.widget.ImageView;

/**
 * Callback for receiving the image and tag.
 * 
 */
public interface ImageCallback extends ContextProvider {

    /**
     * imageView is null when loading failed. tag is the value given to the task.
     */
    void onImageLoaded(ImageView imageView, String tag);
}

/*
 * Receives a map of loaded bitmaps under the keys of the request map, and supplies a Context
 * through ContextProvider.
 */
package com.privatro.android.task;

import android.graphics.Bitmap;

import java.util.HashMap;

public interface BitmapsCallback extends ContextProvider {
    
    void onBitmapsLoaded(HashMap<String, Bitmap> map);
}

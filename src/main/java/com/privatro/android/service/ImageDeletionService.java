/*
 * Deletes the files directly inside privatro/editor, a folder under the parent of the app's cache
 * directory, with each request handled in turn on the IntentService worker thread.
 */
package com.privatro.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.privatro.android.util.Logger;

import java.io.File;

public class ImageDeletionService extends IntentService {
    private static final String TAG = ImageDeletionService.class.getSimpleName();

    public ImageDeletionService() {
        super("ImageDeletionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File cacheDirectory = getCacheDir();
        String cacheDirectoryRoot = cacheDirectory.getParent();
        File tempImagesDirectory = new File(String.format("%s/privatro/editor", cacheDirectoryRoot));
        // listFiles returns null when the folder is missing, and then nothing is deleted. A
        // non-empty subfolder fails delete and is only logged.
        File[] files = tempImagesDirectory.listFiles();

        if (files != null) {
            for (File file : files) {
                boolean success = file.delete();
                if (!success) {
                    Logger.logInfo(TAG, String.format("Failed to delete %s", file.getName()));
                }
            }
        }
    }
}

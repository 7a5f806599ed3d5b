package com.privatro.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.privatro.android.PrivaTroApplication;
import com.privatro.android.R;
import com.privatro.android.net.ApiHelper;
import com.privatro.android.provider.CachedFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the in-memory image cache keyed by URL, and the helpers that decode, show and store
 * images.
 */
public final class ImageManager {
    private static final String TAG = ImageManager.class.getSimpleName();

    /**
     * Sized in bytes to an eighth of the heap; the least recently used images go first.
     */
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private ImageManager() {
        throw new UnsupportedOperationException("Cannot instantiate this class");
    }

    /**
     * Returns the cached image for url, or null when it is not cached.
     */
    public static Bitmap getBitmap(String url, Context context) {
        return url == null ? null : cache.get(url);
    }

    /**
     * Stores an image fetched from url, for ApiHelper's loaders.
     */
    public static void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    /**
     * Decodes an image from the assets, caching it under cacheKey when store is set. Null when
     * the asset is missing.
     */
    public static Bitmap loadAssetBitmap(String assetPath, String cacheKey, boolean store, Context context) {
        Bitmap bitmap = null;
        try {
            InputStream stream = context.getAssets().open(assetPath);
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (IOException e) {
            Logger.logException(TAG, e);
        }
        if (store && bitmap != null) {
            putBitmap(cacheKey, bitmap);
        }
        return bitmap;
    }

    /**
     * Shows the image at url in view, from the cache or else fetched off the main thread. The
     * view's stored_image_url tag records the URL, so a recycled view shows only its latest one.
     */
    public static void loadImage(final String url, final ImageView view) {
        view.setTag(R.id.stored_image_url, url);
        Bitmap cached = getBitmap(url, view.getContext());
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(null);
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                return ApiHelper.loadRemoteDrawable(url, view.getContext());
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                if (url.equals(view.getTag(R.id.stored_image_url))) {
                    view.setImageDrawable(drawable);
                }
            }
        }.execute();
    }

    /**
     * Decodes the drawable at 1 / inSampleSize of its size, e.g. 2 halves width and height.
     */
    public static void setImageResource(Context context, ImageView view, int resId, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        view.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), resId, options));
    }

    @SuppressWarnings("deprecation")
    public static void setBackgroundCompat(Drawable drawable, View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Writes the bitmap as a JPEG into the editor folder that ImageDeletionService empties.
     * Returns its file Uri, or null when bitmap is null or the write fails.
     */
    public static Uri saveTempBitmap(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            return null;
        }
        File folder = new File(context.getCacheDir().getParent(), "privatro/editor");
        try {
            folder.mkdirs();
            File file = File.createTempFile("image", ".jpg", folder);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return Uri.fromFile(file);
        } catch (IOException e) {
            Logger.logException(TAG, e);
            return null;
        }
    }

    /**
     * Writes the current card image to path.png in the external cache and returns the
     * CachedFileProvider Uri that serves it. Null with no card image or no external storage.
     */
    public static Uri createShareUri(String path, Context context) {
        Bitmap bitmap = PrivaTroApplication.getCachedBitmap();
        if (bitmap == null || !isExternalStorageMounted()) {
            return null;
        }
        String name = path + ".png";
        try {
            FileOutputStream out = new FileOutputStream(new File(context.getExternalCacheDir(), name));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Logger.logException(TAG, e);
            return null;
        }
        return Uri.parse(String.format("content://%s/%s", CachedFileProvider.AUTHORITY, name));
    }

    /**
     * Copies the image at uri into the MediaStore gallery, then deletes the source when
     * deleteSource is set. True when the gallery took it.
     */
    public static boolean addImageToGallery(Uri uri, boolean deleteSource, Context context) {
        ContentResolver resolver = context.getContentResolver();
        String saved = null;
        try {
            InputStream stream = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            saved = MediaStore.Images.Media.insertImage(resolver, bitmap, uri.getLastPathSegment(), null);
        } catch (IOException e) {
            Logger.logException(TAG, e);
        }
        if (saved != null && deleteSource) {
            resolver.delete(uri, null, null);
        }
        return saved != null;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

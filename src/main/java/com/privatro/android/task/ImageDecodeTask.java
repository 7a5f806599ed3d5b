/*
 * Turns an image uri into a bitmap decoded at half size in each dimension and rotated from its
 * EXIF orientation, then saved to a temporary file whose uri goes to the callback. For local or
 * non-content uris the file path comes from the uri itself. For content uris it comes from a
 * MediaStore lookup, and if no path decodes, the image is read from the content stream.
 * decodeImage stores outputUri and rotation in fields before returning, and deliverResult reads
 * them on the main thread.
 */
package com.privatro.android.task;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.privatro.android.util.ImageManager;
import com.privatro.android.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageDecodeTask extends AsyncTask<Uri, Void, Bitmap> {
    private static final String TAG = ImageDecodeTask.class.getSimpleName();

    private ImageLoadCallback callback;
    /**
     * When true, the uri's path is used directly as a file path with no content lookup.
     */
    private boolean local = false;
    /**
     * Rotation reported with the result; it is zeroed once a new temp file holding the rotated
     * bitmap is saved.
     */
    private float rotation = 0.0f;
    /**
     * Uri of the image the callback should use; this is the input uri unless a temp copy was
     * saved.
     */
    private Uri outputUri = null;

    public ImageDecodeTask(ImageLoadCallback callback, boolean local) {
        this.callback = callback;
        this.local = local;
    }

    protected Bitmap decodeImage(Uri... uris) {
        Bitmap bitmap = null;
        InputStream stream = null;
        // Only the first uri is read. A null uri yields a null bitmap and leaves outputUri and
        // rotation at their defaults.
        Uri uri = uris[0];
        if (uri != null) {
            String decodedPath = "";
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension, so a 4000x3000 image decodes as 2000x1500,
            // a quarter of the pixels.
            options.inSampleSize = 2;
            if (local) {
                decodedPath = uri.getPath();
            }
            else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                String[] projection = { MediaStore.Images.Media.DATA };
                // A document id is split on ":", and the part after the colon is looked up as a
                // MediaStore _ID to find the file path. An id with no colon, such as a download's,
                // takes the fallback below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(callback.getContext(), uri)
                        && DocumentsContract.getDocumentId(uri).contains(":")) {
                    String id = DocumentsContract.getDocumentId(uri);

                    String[] attrs = id.split(":");
                    Uri url = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    String selection = String.format("%s=?", MediaStore.Images.Media._ID);
                    // For an id such as image:42, attrs[1] is 42, the row id passed as the
                    // selection argument.
                    String[] selectionArgs = new String[] { attrs[1] };

                    Cursor cursor = callback.getContext().getContentResolver().query(url, projection, selection, selectionArgs, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIdx = cursor.getColumnIndex(projection[0]);
                        decodedPath = cursor.getString(columnIdx);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Runs when the document lookup was skipped or found nothing, querying the data
                // column of the uri itself.
                if (TextUtils.isEmpty(decodedPath)) {
                    Cursor cursor = callback.getContext().getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIdx = cursor.getColumnIndex(projection[0]);
                        decodedPath = cursor.getString(columnIdx);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            else {
                decodedPath = uri.getPath();
            }

            // The path column may hold null, hence this check. A path that fails to decode leaves
            // bitmap null, which sends control to the stream fallback.
            if (decodedPath != null) {
                try {
                    bitmap = BitmapFactory.decodeFile(decodedPath, options);
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                    bitmap = null;
                }
            }
            // This local shadows the field; the field is written only at the end.
            Uri outputUri = uri;
            boolean saved = false;
            // When no file path decoded, the image is read through the ContentResolver and copied
            // to a temp file, and saved records that outputUri already points at a copy. The copy
            // carries no EXIF data, so its orientation is read from the uri's stream below.
            if (bitmap == null) {
                try {
                    stream = callback.getContext().getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                } catch (FileNotFoundException e) {
                    Logger.logException(TAG, e);
                }
                finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            Logger.logException(TAG, e);
                        }
                    }
                }
                // A failed save leaves outputUri as the input uri and saved false.
                Uri tempUri = ImageManager.saveTempBitmap(bitmap, callback.getContext());
                if (tempUri != null) {
                    decodedPath = tempUri.getPath();
                    outputUri = tempUri;
                    saved = true;
                }
            }

            float rotation = 0.0f;
            int exifCode;
            try {
                ExifInterface exif;
                // ExifInterface can read a stream only from API 24 (N). On older versions the temp
                // copy's path is read instead.
                if (saved && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try (InputStream source = callback.getContext().getContentResolver().openInputStream(uri)) {
                        exif = new ExifInterface(source);
                    }
                } else {
                    exif = new ExifInterface(decodedPath);
                }
                exifCode = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception e) {
                Logger.logException(TAG, e);
                // Any failure while reading EXIF falls back to no rotation.
                exifCode = ExifInterface.ORIENTATION_NORMAL;
            }
            // Only the four pure rotations are mapped; flips and transposes count as normal. For
            // example, ORIENTATION_ROTATE_90 gives 90, and the matrix turns a 2000x1500 bitmap
            // into 1500x2000.
            switch (exifCode) {
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rotation = 0.0f;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90.0f;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180.0f;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270.0f;
                    break;
            }
            if (rotation != 0.0f && bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // Resetting saved forces the rotated bitmap into a new temp file, because any
                // earlier copy holds it unrotated.
                saved = false;
            }
            // Once the bitmap is stored in a temporary file, the rotation is already applied
            if (!saved) {
                Uri tempUri = ImageManager.saveTempBitmap(bitmap, callback.getContext());
                if (tempUri != null) {
                    // Rotation is zeroed only when this save succeeds. If it fails, the previous
                    // outputUri and the EXIF angle are reported, and both describe the unrotated
                    // image.
                    rotation = 0.0f;
                    outputUri = tempUri;
                }
            }
            // Both fields are written together, so the callback gets values matching the returned
            // bitmap.
            this.outputUri = outputUri;
            this.rotation = rotation;
        }

        return bitmap;
    }

    protected void deliverResult(Bitmap result) {
        if (callback != null) {
            callback.onImageLoaded(result, outputUri, rotation);
            // Clearing the callback limits delivery to one call.
            callback = null;
        }
    }
    protected void cancelDelivery(Bitmap result) {
        callback = null;
    }

    @Override
    protected Bitmap doInBackground(Uri[] uris) {

        return decodeImage(uris);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        deliverResult(result);
    }

    @Override
    protected void onCancelled(Bitmap result) {
        cancelDelivery(result);
    }
}

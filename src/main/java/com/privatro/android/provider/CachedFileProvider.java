/*
 * Serves single files from the app's external cache directory to other apps by content URI,
 * read-only and typed as PNG. Each entry point matches the URI against one path segment and
 * resolves that segment through getCacheFile. Every entry point does nothing when external storage
 * is not mounted. Inserts and updates are not supported.
 */
package com.privatro.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.privatro.android.util.ImageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CachedFileProvider extends ContentProvider {

    private static final String tag = CachedFileProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.privatro.android.provider.CachedFileProvider";
    public static final int MATCH_FILE = 1;

    private UriMatcher uriMatcher;

    /**
     * Returns the file only when its canonical path stays under cacheDir, and otherwise, or on an
     * I/O failure, returns null. The separator added to the base keeps a sibling directory such as
     * cache2 from passing the prefix test, and "." or "../x" resolve outside the directory and
     * give null.
     */
    private static File getCacheFile(File cacheDir, String name) {
        if (cacheDir == null || name == null) {
            return null;
        }
        File file = new File(cacheDir, name);
        try {
            String basePath = cacheDir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
        case MATCH_FILE:
            // When storage is not mounted, control falls through to default and 0 is returned.
            if (ImageManager.isExternalStorageMounted()) {
                File cacheDir = getContext().getExternalCacheDir();
                File outputFile = getCacheFile(cacheDir, uri.getLastPathSegment());
                // Gives 1 only if the name resolved and the file was actually removed; a missing
                // file gives 0.
                return outputFile != null && outputFile.delete() ? 1 : 0;
            }
        default:
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case MATCH_FILE:
            return "image/png";
        default:
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "*" matches exactly one path segment of any text, so deeper paths get NO_MATCH.
        uriMatcher.addURI(AUTHORITY, "*", MATCH_FILE);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        switch (uriMatcher.match(uri)) {
        case MATCH_FILE:
            if (ImageManager.isExternalStorageMounted()) {
                File cacheDir = getContext().getExternalCacheDir();
                File inputFile = getCacheFile(cacheDir, uri.getLastPathSegment());
                if (inputFile == null) {
                    throw new FileNotFoundException("Unsupported uri: " + uri.toString());
                }
                // The requested mode is not consulted and the file is always opened read-only. A
                // name that resolves to a file that does not exist makes open throw
                // FileNotFoundException.
                return ParcelFileDescriptor.open(inputFile, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            // When storage is unmounted this returns null rather than throwing.
            return null;
        default:
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
        case MATCH_FILE:
            if (ImageManager.isExternalStorageMounted()) {
                File cacheDir = getContext().getExternalCacheDir();
                File file = getCacheFile(cacheDir, uri.getLastPathSegment());
                if (file != null && file.exists()) {
                    // Only display name and size are offered; projection, selection and sort order
                    // are not consulted.
                    MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE });
                    c.addRow(new Object[] { uri.getLastPathSegment(), file.length() });
                    return c;
                }
            }
        // The matched case also falls through to here and returns null when storage is unmounted,
        // the name does not resolve, or the file does not exist.
        default:
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}

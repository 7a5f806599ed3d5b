/*
 * Names the one-column nav_category table and its temp_nav_category twin.
 * DatabaseHelper.createTempTables drops and recreates the twin, then swapTempTables renames it
 * over nav_category, so readers of CONTENT_URI see the new rows only after the swap.
 */
package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

public class NavCategoryContract implements BaseColumns {

    // Uri of the table
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.privatro.android.provider/nav_category");

    public static final Uri CONTENT_URI_PREFIX =
            Uri.parse("content://com.privatro.android.provider/nav_category/");

    public static final Uri TEMP_CONTENT_URI =
            Uri.parse("content://com.privatro.android.provider/temp_nav_category");

    /**
     * Same as TEMP_CONTENT_URI with a trailing slash added.
     */
    public static final Uri TEMP_CONTENT_URI_PREFIX =
            Uri.parse("content://com.privatro.android.provider/temp_nav_category/");

    // Name of the table columns
    public static final String[] COLUMNS = new String[] {
            NavCategoryContract.COLTITLE,
    };

    // Position of the columns
    public static final Hashtable<String, Integer> COLUMN_INDEXES = new Hashtable<String, Integer>();

    // Column names
    public static final String COLTITLE = "title";

    static {
        // The single column sits at index 0.
        COLUMN_INDEXES.put(COLTITLE, 0);
    }

}

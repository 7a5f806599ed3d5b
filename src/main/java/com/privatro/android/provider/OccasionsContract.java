/*
 * Names the occasions table and its temp_occasions staging copy, which
 * DatabaseHelper.createTempTables rebuilds and swapTempTables renames over occasions. Both columns
 * are TEXT.
 */
package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

/**
 * Informations about database occasions
 */
public class OccasionsContract implements BaseColumns {
    // Uri of the table
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.privatro.android.provider/occasions");

    public static final Uri CONTENT_URI_PREFIX =
            Uri.parse("content://com.privatro.android.provider/occasions/");

    public static final Uri TEMP_CONTENT_URI =
            Uri.parse("content://com.privatro.android.provider/temp_occasions");

    public static final Uri TEMP_CONTENT_URI_PREFIX =
            Uri.parse("content://com.privatro.android.provider/temp_occasions/");

    // Name of the table columns
    public static final String[] COLUMNS = new String[] {
            OccasionsContract.COLTITLE,
            OccasionsContract.COLNAVID
    };

    // Position of the columns
    public static final Hashtable<String, Integer> COLUMN_INDEXES = new Hashtable<String, Integer>();

    // Column names
    public static final String COLTITLE = "title";
    /**
     * Same string as the id column of the hidden_aliases and aliases tables.
     */
    public static final String COLNAVID = "nav_item_id";

    static {
        // COLUMNS puts title first, while the tables declare nav_item_id first, so these positions
        // apply only to a cursor projected with COLUMNS.
        COLUMN_INDEXES.put(COLTITLE, 0);
        COLUMN_INDEXES.put(COLNAVID, 1);
    }


}

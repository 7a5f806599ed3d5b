/*
 * Names the hidden_aliases table and its temp_hidden_aliases twin. DatabaseHelper.createTempTables
 * rebuilds the twin and swapTempTables renames it over the live table. COLUMNS lists title before
 * nav_item_id, the reverse of the order both tables declare, so COLUMN_INDEXES positions hold only
 * for a cursor projected with COLUMNS.
 */
package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

/**
 * Informations about database hidden aliases
 */
public class HiddenAliasesContract implements BaseColumns {
    // Uri of the table
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.privatro.android.provider/hidden_aliases");

    public static final Uri CONTENT_URI_PREFIX =
            Uri.parse("content://com.privatro.android.provider/hidden_aliases/");

    /**
     * The path segment matches the table name that createTempTables creates.
     */
    public static final Uri TEMP_CONTENT_URI =
            Uri.parse("content://com.privatro.android.provider/temp_hidden_aliases");

    public static final Uri TEMP_CONTENT_URI_PREFIX =
            Uri.parse("content://com.privatro.android.provider/temp_hidden_aliases/");

    // Name of the table columns
    public static final String[] COLUMNS = new String[] {
            HiddenAliasesContract.COLTITLE,
            HiddenAliasesContract.COLNAVID
    };

    // Position of the columns
    public static final Hashtable<String, Integer> COLUMN_INDEXES = new Hashtable<String, Integer>();

    // Column names
    public static final String COLTITLE = "title";
    public static final String COLNAVID = "nav_item_id";

    static {
        // Title is at 0 and the nav item id is at 1, as in COLUMNS.
        COLUMN_INDEXES.put(COLTITLE, 0);
        COLUMN_INDEXES.put(COLNAVID, 1);
    }


}

/*
 * Holds the names used to build and read the colors table: its content URI, its four column names,
 * and each name's position in COLUMNS, so a cursor projected with COLUMNS can be read by index.
 * DatabaseHelper.createTables declares the colors columns in this same order.
 */
package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

/**
 * Informations about database colors
 */
public final class ColorsContract implements BaseColumns {
    // Uri of the table
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.privatro.android.provider/colors");

    /**
     * Same path as CONTENT_URI with a trailing slash added.
     */
    public static final Uri CONTENT_URI_PREFIX =
            Uri.parse("content://com.privatro.android.provider/colors/");

    // Name of the table columns
    public static final String[] COLUMNS = new String[] {
            ColorsContract.COLID,
            ColorsContract.COLNAME,
            ColorsContract.COLHEX,
            ColorsContract.COLCOLORSCHEMEID,
    };

    // Position of the columns
    public static final Hashtable<String, Integer> COLUMN_INDEXES = new Hashtable<String, Integer>();

    // Column names
    public static final String COLID = "colorId";
    public static final String COLNAME = "name";
    public static final String COLHEX = "hex";
    public static final String COLCOLORSCHEMEID = "colorSchemeId";

    static {
        // Each index equals the name's position in COLUMNS. For example, hex is third there, so
        // get(COLHEX) returns 2.
        COLUMN_INDEXES.put(COLID, 0);
        COLUMN_INDEXES.put(COLNAME, 1);
        COLUMN_INDEXES.put(COLHEX, 2);
        COLUMN_INDEXES.put(COLCOLORSCHEMEID, 3);
    }
}

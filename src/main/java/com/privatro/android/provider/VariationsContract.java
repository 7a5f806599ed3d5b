/*
 * Names the variations table, which has five TEXT id columns: audience, color scheme, theme,
 * occasion and product. DatabaseHelper.createTables declares them in the order of COLUMNS, so
 * COLUMN_INDEXES positions match both a COLUMNS projection and a full row.
 */
package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

/**
 * Informations about database variations
 */
public final class VariationsContract implements BaseColumns {
    // Uri of the table
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.privatro.android.provider/variations");

    public static final Uri CONTENT_URI_PREFIX =
            Uri.parse("content://com.privatro.android.provider/variations/");

    // Name of the table columns
    public static final String[] COLUMNS = new String[] {
            VariationsContract.COLAUDIENCEID,
            VariationsContract.COLCOLORSCHEMEID,
            VariationsContract.COLTHEMEID,
            VariationsContract.COLOCCASIONID,
            VariationsContract.COLPRODUCTID
    };

    // Position of the columns
    public static final Hashtable<String, Integer> COLUMN_INDEXES = new Hashtable<String, Integer>();

    // Column names
    public static final String COLAUDIENCEID = "audienceId";
    /**
     * Same string as ColorsContract.COLCOLORSCHEMEID and the id column of color_schemes.
     */
    public static final String COLCOLORSCHEMEID = "colorSchemeId";
    public static final String COLTHEMEID = "themeId";
    public static final String COLOCCASIONID = "occasionId";
    public static final String COLPRODUCTID = "productId";

    static {
        // Hashtable rejects null keys, and every key here is a non-null constant. For example,
        // get(COLPRODUCTID) returns 4.
        COLUMN_INDEXES.put(COLAUDIENCEID, 0);
        COLUMN_INDEXES.put(COLCOLORSCHEMEID, 1);
        COLUMN_INDEXES.put(COLTHEMEID, 2);
        COLUMN_INDEXES.put(COLOCCASIONID, 3);
        COLUMN_INDEXES.put(COLPRODUCTID, 4);
    }
}

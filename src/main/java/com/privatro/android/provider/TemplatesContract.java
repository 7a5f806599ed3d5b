package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

/**
 * Informations about the database templates
 */
public final class TemplatesContract implements BaseColumns {
    // Uri of the table
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.privatro.android.provider/templates");

    public static final Uri CONTENT_URI_PREFIX =
            Uri.parse("content://com.privatro.android.provider/templates/");

    // Name of the table columns
    public static final String[] COLUMNS = new String[] {
            TemplatesContract.COLID,
    };

    // Position of the columns
    public static final Hashtable<String, Integer> COLUMN_INDEXES = new Hashtable<String, Integer>();

    // Column names
    public static final String COLID = "templateId";

    static {
        // The templates table is created with this single column, so index 0 covers the whole row.
        COLUMN_INDEXES.put(COLID, 0);
    }

}

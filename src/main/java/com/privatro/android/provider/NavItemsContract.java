/*
 * Names the nav_items table and its temp_nav_items staging copy, which
 * DatabaseHelper.createTempTables builds and swapTempTables renames over nav_items. COLUMNS orders
 * the seven columns differently from the CREATE TABLE statements, so COLUMN_INDEXES gives
 * positions in a cursor projected with COLUMNS, not in a SELECT * row.
 */
package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

public class NavItemsContract implements BaseColumns {
    // Uri of the table
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.privatro.android.provider/nav_items");

    public static final Uri CONTENT_URI_PREFIX =
            Uri.parse("content://com.privatro.android.provider/nav_items/");

    public static final Uri TEMP_CONTENT_URI =
            Uri.parse("content://com.privatro.android.provider/temp_nav_items");

    public static final Uri TEMP_CONTENT_URI_PREFIX =
            Uri.parse("content://com.privatro.android.provider/temp_nav_items/");

    // Name of the table columns
    public static final String[] COLUMNS = new String[] {
            NavItemsContract.COLID,
            NavItemsContract.COLTITLE,
            NavItemsContract.COLPRODUCTGROUP,
            NavItemsContract.COLHIDEPRODUCTGROUP,
            NavItemsContract.COLSEARCHTITLE,
            NavItemsContract.COLSEARCHQUERY,
            NavItemsContract.COLCATTITLE,
    };

    // Position of the columns
    public static final Hashtable<String, Integer> COLUMN_INDEXES = new Hashtable<String, Integer>();

    // Column names
    public static final String COLID = "item_id";
    public static final String COLTITLE = "title";
    public static final String COLPRODUCTGROUP = "product_group";
    /**
     * Stored as INTEGER DEFAULT 0 in both tables, so a row inserted without this column reads 0.
     */
    public static final String COLHIDEPRODUCTGROUP = "hide_product_group_in_search";
    /**
     * Also declared INTEGER DEFAULT 0 in both tables.
     */
    public static final String COLSEARCHTITLE = "search_title";
    public static final String COLSEARCHQUERY = "search_query";
    public static final String COLCATTITLE = "category_title";

    static {
        // Indexes follow COLUMNS. For example, product_group is third there, so it maps to 2,
        // though createTables declares it fifth.
        COLUMN_INDEXES.put(COLID, 0);
        COLUMN_INDEXES.put(COLTITLE, 1);
        COLUMN_INDEXES.put(COLPRODUCTGROUP, 2);
        COLUMN_INDEXES.put(COLHIDEPRODUCTGROUP, 3);
        COLUMN_INDEXES.put(COLSEARCHTITLE, 4);
        COLUMN_INDEXES.put(COLSEARCHQUERY, 5);
        COLUMN_INDEXES.put(COLCATTITLE, 6);
    }


}

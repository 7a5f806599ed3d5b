/*
 * Names the products table: its content URI, five column names and each name's position in
 * COLUMNS. DatabaseHelper.createTables builds products with the same columns in the same order,
 * with isActive and creationDate as INTEGER and the rest as TEXT.
 */
package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

/**
 * Informations about database products
 */
public final class ProductsContract implements BaseColumns {
    // Uri of the table
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.privatro.android.provider/products");

    /**
     * Same path as CONTENT_URI with a trailing slash added.
     */
    public static final Uri CONTENT_URI_PREFIX =
            Uri.parse("content://com.privatro.android.provider/products/");

    // Name of the table columns
    public static final String[] COLUMNS = new String[] {
            ProductsContract.COLID,
            ProductsContract.COLNAME,
            ProductsContract.COLTEMPLATEID,
            ProductsContract.COLISACTIVE,
            ProductsContract.COLCREATIONDATE
    };

    // Position of the columns
    public static final Hashtable<String, Integer> COLUMN_INDEXES = new Hashtable<String, Integer>();

    // Column names
    public static final String COLID = "productId";
    /**
     * These names are compile-time constants, so COLUMNS, declared above them, still holds the
     * strings rather than nulls.
     */
    public static final String COLNAME = "name";
    public static final String COLTEMPLATEID = "templateId";
    public static final String COLISACTIVE = "isActive";
    public static final String COLCREATIONDATE = "creationDate";

    static {
        COLUMN_INDEXES.put(COLID, 0);
        COLUMN_INDEXES.put(COLNAME, 1);
        COLUMN_INDEXES.put(COLTEMPLATEID, 2);
        COLUMN_INDEXES.put(COLISACTIVE, 3);
        COLUMN_INDEXES.put(COLCREATIONDATE, 4);
    }
}

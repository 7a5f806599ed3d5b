package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

/**
 * Informations about database product types
 */
public final class ProductTypesContract implements BaseColumns {
    // Uri of the table
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.privatro.android.provider/product_types");

    public static final Uri CONTENT_URI_PREFIX =
            Uri.parse("content://com.privatro.android.provider/product_types/");

    // Name of the table columns
    public static final String[] COLUMNS = new String[] {
            ProductTypesContract.COLID,
            ProductTypesContract.COLPRODUCTID
    };

    // Position of the columns
    public static final Hashtable<String, Integer> COLUMN_INDEXES = new Hashtable<String, Integer>();

    // Column names
    public static final String COLID = "productTypeId";
    /**
     * This is the same string as ProductsContract.COLID and VariationsContract.COLPRODUCTID.
     */
    public static final String COLPRODUCTID = "productId";

    static {
        // Keep in step with COLUMNS; here the order also matches the product_types table.
        COLUMN_INDEXES.put(COLID, 0);
        COLUMN_INDEXES.put(COLPRODUCTID, 1);
    }
}

/*
 * Names the collection_products table, whose rows pair a productId with a collectionId, for
 * Provider. It gives the content URI, the slash-ended base used to build row URIs on insert, and
 * the two columns with their array positions.
 */
package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

public final class CollectionProductsContract implements BaseColumns {

    public static final Uri contentUri = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/collection_products");
    public static final Uri contentUriBase = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/collection_products/");

    public static final String[] columns = new String[] { "productId", "collectionId" };

    public final static Hashtable<String, Integer> columnIndexes = new Hashtable<String, Integer>();
    static {
        columnIndexes.put("productId", 0);
        columnIndexes.put("collectionId", 1);
    }

}

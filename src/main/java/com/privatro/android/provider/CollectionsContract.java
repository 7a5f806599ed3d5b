/*
 * Names the collections table for Provider: its content URI, the slash-ended base used to build
 * row URIs on insert, and its ten columns. Provider turns columns into the identity projection map
 * for queries, and columnIndexes must keep each name at its array position, so a new column goes
 * into both at the same index.
 */
package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

public final class CollectionsContract implements BaseColumns {

    public static final Uri contentUri = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/collections");
    public static final Uri contentUriBase = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/collections/");

    public static final String[] columns = new String[] { "collectionId", "description", "name", "cost", "sortOrder", "twitterMessage", "instragramMessage", "private", "active", "creationDate" };

    public final static Hashtable<String, Integer> columnIndexes = new Hashtable<String, Integer>();
    static {
        columnIndexes.put("collectionId", 0);
        columnIndexes.put("description", 1);
        columnIndexes.put("name", 2);
        columnIndexes.put("cost", 3);
        columnIndexes.put("sortOrder", 4);
        columnIndexes.put("twitterMessage", 5);
        columnIndexes.put("instragramMessage", 6);
        columnIndexes.put("private", 7);
        columnIndexes.put("active", 8);
        columnIndexes.put("creationDate", 9);
    }

}

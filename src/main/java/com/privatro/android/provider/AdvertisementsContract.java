/*
 * Names the advertisements table for Provider: its content URI, the slash-ended base that
 * Provider.insert appends new row ids to, and its eleven columns. Provider builds its query
 * projection map from columns, so a column left out there cannot be named in a query.
 */
package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

public final class AdvertisementsContract implements BaseColumns {

    public static final Uri contentUri = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/advertisements");
    public static final Uri contentUriBase = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/advertisements/");

    /**
     * The order here must agree with columnIndexes, which maps each name to its position in this
     * array, for example "adImage" to 4.
     */
    public static final String[] columns = new String[] { "adId", "adTitle", "name", "adText", "adImage", "targetUrlWeb", "targetUrlApp", "buttonTitle", "toolbarText", "active", "collectionId" };

    public final static Hashtable<String, Integer> columnIndexes = new Hashtable<String, Integer>();
    static {
        columnIndexes.put("adId", 0);
        columnIndexes.put("adTitle", 1);
        columnIndexes.put("name", 2);
        columnIndexes.put("adText", 3);
        columnIndexes.put("adImage", 4);
        columnIndexes.put("targetUrlWeb", 5);
        columnIndexes.put("targetUrlApp", 6);
        columnIndexes.put("buttonTitle", 7);
        columnIndexes.put("toolbarText", 8);
        columnIndexes.put("active", 9);
        columnIndexes.put("collectionId", 10);
    }

}

/*
 * Names the card_templates table and its temp_card_templates counterpart for Provider, each as a
 * plain URI and a slash-ended base that Provider.insert appends the new row id to. Provider
 * inserts into the temp table but rejects its URI for query, update and delete. columnIndexes
 * holds each column's position in columns.
 */
package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

public class CardTemplatesContract implements BaseColumns {

    public static final Uri contentUri = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/card_templates");
    public static final Uri contentUriBase = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/card_templates/");
    
    public static final Uri tempContentUri = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/temp_card_templates");
    public static final Uri tempContentUriBase = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/temp_card_templates/");
    
    public static final String[] columns = new String[] {
            "template_id", 
            "nav_item_name"
    };
    
    public static final Hashtable<String, Integer> columnIndexes = new Hashtable<String, Integer>();
    static {
        columnIndexes.put("template_id", 0);
        columnIndexes.put("nav_item_name", 1);
    }

}

/*
 * Names the aliases table and its temp_aliases counterpart for Provider, each as a plain URI and a
 * slash-ended base used to build row URIs on insert. Provider accepts the temp URI only for
 * inserts, and columnIndexes gives each name its position in columns.
 */
package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

public class AliasesContract implements BaseColumns {
	
	public static final Uri contentUri = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/aliases");
	public static final Uri contentUriBase = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/aliases/");
	
    public static final Uri tempContentUri = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/temp_aliases");
    public static final Uri tempContentUriBase = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/temp_aliases/");
    
    public static final String[] columns = new String[] {
    	"title", 
    	"nav_item_id"
    };
    
    public static final Hashtable<String, Integer> columnIndexes = new Hashtable<String, Integer>();
    static {
    	columnIndexes.put("title", 0);
    	columnIndexes.put("nav_item_id", 1);
    }

}

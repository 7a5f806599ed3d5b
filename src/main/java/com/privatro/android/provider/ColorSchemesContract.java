/*
 * Names the color_schemes table for Provider: its content URI, the slash-ended base used to build
 * row URIs on insert, and its five columns. columnIndexes maps each name to its position in
 * columns, for example "templateId" to 3.
 */
package com.privatro.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Hashtable;

public final class ColorSchemesContract implements BaseColumns {

    public static final Uri contentUri = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/color_schemes");
    public static final Uri contentUriBase = Uri.parse(Provider.SCHEME + "://" + Provider.AUTHORITY + "/color_schemes/");

    public static final String[] columns = new String[] { "colorSchemeId", "name", "previewUrl", "templateId", "isDefault" };

    public final static Hashtable<String, Integer> columnIndexes = new Hashtable<String, Integer>();
    static {
        columnIndexes.put("colorSchemeId", 0);
        columnIndexes.put("name", 1);
        columnIndexes.put("previewUrl", 2);
        columnIndexes.put("templateId", 3);
        columnIndexes.put("isDefault", 4);
    }

}

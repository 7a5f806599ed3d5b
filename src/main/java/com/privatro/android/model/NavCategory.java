/*
 * Models a navigation category, a title and its nav items. The cursor constructor loads the items
 * by querying nav items whose category_title equals this title, and each NavItem then loads its
 * own children. The JSON constructor wraps each object as a new NavItem. toContentValues stores
 * only the title, because items carry the category title in their own rows.
 */
package com.privatro.android.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.privatro.android.provider.NavCategoryContract;
import com.privatro.android.provider.NavItemsContract;

public class NavCategory implements Data
{
    private static final String TAG = NavCategory.class.getSimpleName();

    private String title;

    /**
     * Starts empty so both constructors can append; the Parcel constructor replaces it.
     */
    private List<NavItem> items = new ArrayList<>();

    public NavCategory(Cursor cursor, Context context)
    {
        title = cursor.getString(NavCategoryContract.COLUMN_INDEXES.get("title"));

        // Load nav items that correspond with this category.
        ContentResolver resolver = context.getContentResolver();
        // Items are matched by title, so two categories with the same title would share the same
        // items.
        Cursor itemCursor = resolver.query(NavItemsContract.CONTENT_URI,
                NavItemsContract.COLUMNS,
                "category_title = ?",
                new String[] { title },
                null);

        if(itemCursor != null) {
            while(itemCursor.moveToNext()) {
                items.add(new NavItem(itemCursor, context));
            }
            itemCursor.close();
        }
    }

    public NavCategory(String currentTitle, List<JSONObject> newItems)
    {
        title = currentTitle;
        for(JSONObject data : newItems) {
            // Each item gets a fresh random id when it is built from JSON.
            NavItem item = new NavItem(data, title);
            items.add(item);
        }
    }

    // Maps "hello" to "stationery" and "popout" to "networking"; any other category is returned unchanged.
    public static String remapCategory(String category)
    {
        // A null category makes the string switch throw NullPointerException. Matching is exact
        // and case-sensitive, so "Hello" comes back unchanged.
        switch(category)
        {
            case "hello":
                category = "stationery";
                break;
            case "popout":
                category = "networking";
                break;
            default:
                break;
        }

        return category;
    }

    public String getTitle() {
        return title;
    }

    public List<NavItem> getItems() {
        return items;
    }

    protected NavCategory(Parcel in) {
        title = in.readString();
        // Must follow writeToParcel order: title, then items.
        items = in.createTypedArrayList(NavItem.CREATOR);
    }

    public static final Creator<NavCategory> CREATOR = new Creator<NavCategory>() {
        @Override
        public NavCategory createFromParcel(Parcel in) {
            return new NavCategory(in);
        }

        @Override
        public NavCategory[] newArray(int size) {
            return new NavCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public ContentValues toContentValues()
    {
        ContentValues contentValues = new ContentValues();
        // Items are not part of these values and have to be stored separately.
        contentValues.put("title", title);
        return contentValues;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeTypedList(items);
    }
}

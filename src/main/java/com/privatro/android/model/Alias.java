/*
 * Holds a search alias and moves it between a content provider cursor, ContentValues for writing
 * and a Parcel. Cursor column positions are looked up by name in AliasesContract.columnIndexes.
 * The parcel order, title then nav item id, must be the same in writeToParcel and the Parcel
 * constructor.
 */
package com.privatro.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.privatro.android.provider.AliasesContract;

/**
 * A search alias linked to a nav item through navItemId.
 */
public class Alias implements Data
{
    private String title;
    private String navItemId;

    public Alias(Cursor cursor)
    {
        this.title = cursor.getString(AliasesContract.columnIndexes.get("title"));
        this.navItemId = cursor.getString(AliasesContract.columnIndexes.get("nav_item_id"));
    }

    public Alias(String currentTitle, String currentNavItemId)
    {
        title = currentTitle;
        navItemId = currentNavItemId;
    }

    public ContentValues toContentValues()
    {
        ContentValues contentValues = new ContentValues();
        // The keys are the same column names that the cursor constructor reads, so a saved row
        // reads back into the same alias.
        contentValues.put("title", title);
        contentValues.put("nav_item_id", navItemId);
        return contentValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected Alias(Parcel in) {
        // Reads in the order writeToParcel writes: title, then nav item id.
        title = in.readString();
        navItemId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(navItemId);
    }

    public static final Creator<Alias> CREATOR = new Creator<Alias>() {
        @Override
        public Alias createFromParcel(Parcel in) {
            return new Alias(in);
        }

        @Override
        public Alias[] newArray(int size) {
            return new Alias[size];
        }
    };
}

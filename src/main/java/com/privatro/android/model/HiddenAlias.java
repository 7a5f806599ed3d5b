/*
 * Holds a hidden alias title and the nav item id it belongs to. It can be built from a cursor row,
 * from the two values, or from a Parcel, and toContentValues gives the two columns for storage.
 */
package com.privatro.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.privatro.android.provider.HiddenAliasesContract;

public class HiddenAlias implements Data
{
    private String title;
    private String navItemId;

    public HiddenAlias(Cursor cursor)
    {
        // The cursor must already be on a row; column indexes are looked up by name.
        this.title = cursor.getString(HiddenAliasesContract.COLUMN_INDEXES.get("title"));
        this.navItemId = cursor.getString(HiddenAliasesContract.COLUMN_INDEXES.get("nav_item_id"));
    }

    public HiddenAlias(String currentTitle, String currentNavItemId)
    {
        title = currentTitle;
        navItemId = currentNavItemId;
    }

    public ContentValues toContentValues()
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", title);
        contentValues.put("nav_item_id", navItemId);
        return contentValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes navItemId before title, and the Parcel constructor reads them back in that same
        // order.
        dest.writeString(navItemId);
        dest.writeString(title);
    }

    protected HiddenAlias(Parcel in) {
        navItemId = in.readString();
        title = in.readString();
    }

    public static final Creator<HiddenAlias> CREATOR = new Creator<HiddenAlias>() {
        @Override
        public HiddenAlias createFromParcel(Parcel in) {
            return new HiddenAlias(in);
        }

        @Override
        public HiddenAlias[] newArray(int size) {
            return new HiddenAlias[size];
        }
    };
}

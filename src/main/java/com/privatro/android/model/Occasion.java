/*
 * Holds an occasion tag title and the nav item id it belongs to. It can be built from a cursor
 * row, from the two values, or from a Parcel, and it becomes content values for storage. It is
 * parcelled title first, then navItemId.
 */
package com.privatro.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.privatro.android.provider.OccasionsContract;

public final class Occasion implements Data
{
    private String title;
    private String navItemId;

    public Occasion(Cursor cursor)
    {
        // The cursor must already be on a row; column indexes are looked up by name.
        this.title = cursor.getString(OccasionsContract.COLUMN_INDEXES.get("title"));
        this.navItemId = cursor.getString(OccasionsContract.COLUMN_INDEXES.get("nav_item_id"));
    }

    public Occasion(String currentTitle, String currentNavItemId)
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

    protected Occasion(Parcel in) {
        // Reads title before navItemId, matching the order in writeToParcel.
        title = in.readString();
        navItemId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(navItemId);
    }

    public static final Creator<Occasion> CREATOR = new Creator<Occasion>() {
        @Override
        public Occasion createFromParcel(Parcel in) {
            return new Occasion(in);
        }

        @Override
        public Occasion[] newArray(int size) {
            return new Occasion[size];
        }
    };
}

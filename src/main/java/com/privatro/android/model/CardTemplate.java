/*
 * Holds a card template id with its nav item id. It is read from a CardTemplatesContract cursor or
 * built directly, and written back as ContentValues or through a Parcel. The column names and the
 * parcel order of int, then string, must stay the same across the readers and the writers.
 */
package com.privatro.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.privatro.android.provider.CardTemplatesContract;

/**
 * A card template id linked to a nav item; the column nav_item_name holds the nav item's id.
 */
public class CardTemplate implements Data
{
    private int templateId;
    private String navItemId;

    public CardTemplate(Cursor cursor)
    {
        // The template id is read as an int, and the nav item id as a string from the
        // nav_item_name column.
        this.templateId = cursor.getInt(CardTemplatesContract.columnIndexes.get("template_id"));
        this.navItemId = cursor.getString(CardTemplatesContract.columnIndexes.get("nav_item_name"));
    }

    public CardTemplate(int currentTemplateId, String currentNavItemId)
    {
        templateId = currentTemplateId;
        navItemId = currentNavItemId;
    }

    public int getTemplateId() {
        return templateId;
    }

    public ContentValues toContentValues()
    {
        ContentValues contentValues = new ContentValues();
        // The keys match the column names read by the cursor constructor.
        contentValues.put("template_id", templateId);
        contentValues.put("nav_item_name", navItemId);
        return contentValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected CardTemplate(Parcel in) {
        // Reads the int first, then the string, mirroring writeToParcel.
        templateId = in.readInt();
        navItemId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(templateId);
        dest.writeString(navItemId);
    }

    /**
     * Lets the platform rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<CardTemplate> CREATOR = new Creator<CardTemplate>() {
        @Override
        public CardTemplate createFromParcel(Parcel in) {
            return new CardTemplate(in);
        }

        @Override
        public CardTemplate[] newArray(int size) {
            return new CardTemplate[size];
        }
    };
}

/*
 * Holds one color of a scheme and moves it between server JSON, a ColorsContract cursor, the
 * content provider and a Parcel; getSchemeJson renders it back as JSON text. saveColor upserts by
 * colorId after a lookup query. The parcel order of id, name, hex and scheme id must be the same
 * in writeToParcel and the Parcel constructor.
 */
package com.privatro.android.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.provider.ColorsContract;
import com.privatro.android.util.Logger;
import com.privatro.android.util.StringUtils;

/**
 * One color of a color scheme; colorSchemeId links it to the scheme.
 */
public class Color implements Data
{
    private static final String TAG = Color.class.getSimpleName();

    private String colorId;
    private String name;
    private String hex;
    private String colorSchemeId;

    /**
     * The default text color, black.
     */
    public Color()
    {
        hex = "#000000";
    }

    /**
     * Fields set before a missing key keep their values. The scheme id is assigned last, so it
     * stays null whenever any JSON key fails.
     */
    public Color(JSONObject colorObject, ColorScheme colorScheme)
    {
        try {
            colorId = colorObject.getString("id");
            name = colorObject.getString("name");
            hex = colorObject.getString("hex");
            colorSchemeId = colorScheme.getColorSchemeId();
        } catch (JSONException e) {
            Logger.logException(TAG, e);
        }
    }

    public Color(Cursor cursor)
    {
        // Column names come from the ColorsContract constants that toContentValues also writes, so
        // a stored color reads back the same.
        colorId = cursor.getString(ColorsContract.COLUMN_INDEXES.get(ColorsContract.COLID));
        name = cursor.getString(ColorsContract.COLUMN_INDEXES.get(ColorsContract.COLNAME));
        hex = cursor.getString(ColorsContract.COLUMN_INDEXES.get(ColorsContract.COLHEX));
        colorSchemeId = cursor.getString(ColorsContract.COLUMN_INDEXES.get(ColorsContract.COLCOLORSCHEMEID));
    }

    /**
     * Upsert keyed on colorId.
     */
    public static void saveColor(Context context, Color color)
    {
        ContentResolver resolver = context.getContentResolver();
        String[] args = new String[] { color.colorId };
        // A null cursor means nothing is saved. Otherwise an existing colorId row is updated and a
        // missing one inserted.
        Cursor cursor = resolver.query(ColorsContract.CONTENT_URI, ColorsContract.COLUMNS, "colorId = ?", args, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                resolver.update(ColorsContract.CONTENT_URI, color.toContentValues(), "colorId = ?", args);
            } else {
                resolver.insert(ColorsContract.CONTENT_URI, color.toContentValues());
            }
            cursor.close();
        }
    }

    public static void deleteColor(Context context, Color color)
    {
        // Deletes by colorId only; the scheme is left untouched.
        context.getContentResolver().delete(ColorsContract.CONTENT_URI, "colorId = ?", new String[] { color.colorId });
    }

    private ContentValues toContentValues()
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ColorsContract.COLID, colorId);
        contentValues.put(ColorsContract.COLNAME, name);
        contentValues.put(ColorsContract.COLHEX, hex);
        contentValues.put(ColorsContract.COLCOLORSCHEMEID, colorSchemeId);
        return contentValues;
    }

    public String getHex() {
        return hex;
    }

    /**
     * The color as a JSON object of id, name and hex.
     */
    public String getSchemeJson() {
        // Each value goes through StringUtils.escapeJson before it is placed between the quotes of
        // the fixed template, so the key order is always id, name, hex.
        return String.format("{\"id\": \"%s\", \"name\": \"%s\", \"hex\": \"%s\"}",
                StringUtils.escapeJson(colorId), StringUtils.escapeJson(name), StringUtils.escapeJson(hex));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected Color(Parcel in) {
        // Reads in the order writeToParcel writes: id, name, hex, scheme id.
        colorId = in.readString();
        name = in.readString();
        hex = in.readString();
        colorSchemeId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(colorId);
        dest.writeString(name);
        dest.writeString(hex);
        dest.writeString(colorSchemeId);
    }

    public static final Creator<Color> CREATOR = new Creator<Color>() {
        @Override
        public Color createFromParcel(Parcel in) {
            return new Color(in);
        }

        @Override
        public Color[] newArray(int size) {
            return new Color[size];
        }
    };
}

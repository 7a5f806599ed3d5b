/*
 * Models a color scheme: an id, a name, a default flag, a preview URL, the id of its template and
 * a list of colors. A scheme can be built from JSON that holds the colors inline, from JSON that
 * lists color ids to look up through the colors content provider, from a database row, or from a
 * Parcel. save writes or updates the scheme row by colorSchemeId and then saves each color, while
 * delete removes each color before the scheme row. equals and hashCode compare the five scalar
 * fields and ignore the colors.
 */
package com.privatro.android.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.provider.ColorSchemesContract;
import com.privatro.android.provider.ColorsContract;
import com.privatro.android.util.Logger;
import com.privatro.android.util.StringUtils;

public class ColorScheme implements Data
{
    private static final String TAG = ColorScheme.class.getSimpleName();

    private boolean isDefault = false;
    private String colorSchemeId;
    private String name;
    private String previewUrl;
    private String templateId;
    /**
     * Stays null if the first two constructors throw before the list is created, and getColors
     * then returns null.
     */
    private List<Color> colors;

    // Builds a color scheme from a json object that contains its colors
    public ColorScheme(JSONObject colorSchemeObject, Template template)
    {
        // A missing key or wrong type throws JSONException, which is only logged. Fields set
        // before the failure keep their values and later ones keep their defaults, so a partly
        // filled object is returned.
        try {
            colorSchemeId = colorSchemeObject.getString("id");
            this.name = colorSchemeObject.getString("name");
            this.isDefault = colorSchemeObject.getBoolean("default");
            this.previewUrl = colorSchemeObject.getString("preview_url");

            colors = new ArrayList<>();
            JSONArray colorsArray = colorSchemeObject.getJSONArray("colors");
            for(int i = 0; i < colorsArray.length(); i++) {
                // Each color is built with this scheme passed in, while templateId is still unset.
                colors.add(new Color(colorsArray.getJSONObject(i), this));
            }

            // Read after the colors, so templateId stays null if any color entry fails to parse.
            templateId = template.getTemplateId();

        } catch(JSONException e) {
            Logger.logException(TAG, e);
        }
    }

    // Builds a color scheme from a json object that only lists the ids of its colors
    public ColorScheme(JSONObject colorSchemeObject, Template template, Context context)
    {
        try {
            colorSchemeId = colorSchemeObject.getString("id");
            this.name = colorSchemeObject.getString("name");
            this.isDefault = colorSchemeObject.getBoolean("default");
            this.previewUrl = colorSchemeObject.getString("preview_url");

            colors = new ArrayList<>();
            // The colors are given by id and loaded from the database
            JSONArray colorIdArray = colorSchemeObject.getJSONArray("color_ids");

            // Runs one query per id. An id with no matching row is skipped without notice, so ids
            // [a, b, c] with b missing give a list of two colors.
            ContentResolver resolver = context.getContentResolver();
            for(int i = 0; i < colorIdArray.length(); i++) {
                Cursor cursor = resolver.query(ColorsContract.CONTENT_URI,
                                               ColorsContract.COLUMNS,
                                               "colorId = ?",
                                               new String[] { colorIdArray.getString(i) },
                                               null);
                if(cursor != null) {

                    // Only the first matching row is used, even if several rows share the id.
                    if(cursor.moveToFirst()) {
                        colors.add(new Color(cursor));
                    }

                    cursor.close();
                }
            }

            templateId = template.getTemplateId();

        } catch(JSONException e) {
            Logger.logException(TAG, e);
        }
    }

    // Reads a color scheme from the database; its colors are only loaded if loadColors is set.
    public ColorScheme(Cursor cursor, Context context, boolean loadColors)
    {
        // The cursor must already be on a row; columnIndexes maps each column name to its index.
        this.colorSchemeId = cursor.getString(ColorSchemesContract.columnIndexes.get("colorSchemeId"));
        this.name = cursor.getString(ColorSchemesContract.columnIndexes.get("name"));
        // convert 0 / 1 to bool
        this.isDefault = (cursor.getInt(ColorSchemesContract.columnIndexes.get("isDefault")) == 1);
        this.previewUrl = cursor.getString(ColorSchemesContract.columnIndexes.get("previewUrl"));
        this.templateId = cursor.getString(ColorSchemesContract.columnIndexes.get("templateId"));

        colors = new ArrayList<>();
        // When loadColors is false the list is left empty rather than null.
        if(loadColors)
        {
            ContentResolver resolver = context.getContentResolver();
            Cursor colorCursor = resolver.query(ColorsContract.CONTENT_URI,
                                           ColorsContract.COLUMNS,
                                           "colorSchemeId = ?",
                                           new String[] { colorSchemeId },
                                           null);
            if (colorCursor != null) {
                // A fresh query cursor starts before the first row, so moveToNext visits every
                // row, including the first.
                while (colorCursor.moveToNext()) {
                    colors.add(new Color(colorCursor));
                }

                colorCursor.close();
            }
        }
    }

    /**
     * Deletes each non-null color first and then the scheme row matched by colorSchemeId.
     */
    public static void delete(Context context, ColorScheme colorScheme)
    {
        ContentResolver resolver = context.getContentResolver();

        Logger.log(TAG, "Deleting color scheme " + colorScheme.getColorSchemeId());

        for (Color color : colorScheme.getColors()) {
            if(color != null) {
                Color.deleteColor(context, color);
            }
        }

        resolver.delete(ColorSchemesContract.contentUri,
                        "colorSchemeId = ?",
                        new String[]{colorScheme.getColorSchemeId() });
    }

    /**
     * Upserts by colorSchemeId: an existing row is updated, otherwise a new row is inserted. If
     * the query returns a null cursor, neither the scheme nor its colors are written.
     */
    public static void save(Context context, ColorScheme newColorScheme)
    {
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(ColorSchemesContract.contentUri,
                ColorSchemesContract.columns,
                "colorSchemeId = ?",
                new String[] { newColorScheme.getColorSchemeId() },
                null);

        if(cursor != null)
        {
            if(cursor.moveToFirst()) {
                Logger.log(TAG, "Updating color scheme " + newColorScheme.getColorSchemeId());
                resolver.update(ColorSchemesContract.contentUri,
                                newColorScheme.toContentValues(),
                                "colorSchemeId = ?",
                                new String[]{ newColorScheme.getColorSchemeId() });
            }
            else {
                Logger.log(TAG, "Adding color scheme " + newColorScheme.getColorSchemeId());
                resolver.insert(ColorSchemesContract.contentUri,
                                newColorScheme.toContentValues());
            }

            cursor.close();

            // Add colors to database
            for (Color color : newColorScheme.getColors()) {
                Color.saveColor(context, color);
            }
        }
    }

    // Essential for parcelable functionality
    protected ColorScheme(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them: list, byte, then four
        // strings.
        colors = in.createTypedArrayList(Color.CREATOR);
        isDefault = in.readByte() != 0;
        colorSchemeId = in.readString();
        name = in.readString();
        previewUrl = in.readString();
        templateId = in.readString();
    }

    public static final Creator<ColorScheme> CREATOR = new Creator<ColorScheme>() {
        @Override
        public ColorScheme createFromParcel(Parcel in) {
            return new ColorScheme(in);
        }

        @Override
        public ColorScheme[] newArray(int size) {
            return new ColorScheme[size];
        }
    };

    // Getters

    public List<Color> getColors() {
        // Returns the internal list itself, so changes to it change this scheme.
        return colors;
    }

    public boolean isDefault() { return isDefault; }
    public String getColorSchemeId() { return colorSchemeId; }
    public String getPreviewUrl() {  return previewUrl; }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the id and name go into the JSON, and both are escaped so quotes in a name keep the
     * string valid.
     */
    public String toJson() {
        String format = "{\"id\": \"%s\", \"name\": \"%s\"}";
        return String.format(format,
                StringUtils.escapeJson(colorSchemeId),
                StringUtils.escapeJson(name));
    }

    @Override
    public boolean equals(Object o) {
        // Colors are not compared, so two schemes with equal scalar fields but different colors
        // are equal.
        if (o instanceof ColorScheme) {
            ColorScheme other = (ColorScheme) o;

            return (other.isDefault == this.isDefault &&
                    Objects.equals(other.colorSchemeId, this.colorSchemeId) &&
                    Objects.equals(other.name, this.name) &&
                    Objects.equals(other.previewUrl, this.previewUrl) &&
                    Objects.equals(other.templateId, this.templateId));
        }

        return false;
    }

    public ContentValues toContentValues()
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("colorSchemeId", colorSchemeId);
        // Stored from a boolean; the cursor constructor reads it back as an int and treats only 1
        // as true.
        contentValues.put("isDefault", isDefault);
        contentValues.put("name", name);
        contentValues.put("previewUrl", previewUrl);
        contentValues.put("templateId", templateId);
        return contentValues;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal schemes get equal hashes.
        return Arrays.hashCode(new Object[] {isDefault, colorSchemeId, name, previewUrl, templateId});
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be mirrored in the Parcel constructor.
        dest.writeTypedList(colors);
        dest.writeByte((byte) (isDefault ? 1 : 0));
        dest.writeString(colorSchemeId);
        dest.writeString(name);
        dest.writeString(previewUrl);
        dest.writeString(templateId);
    }
}

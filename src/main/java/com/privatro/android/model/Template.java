/*
 * Models a template, identified by templateId, with its list of color schemes. It loads from a
 * Cursor row plus a query for its schemes, or from JSON, and travels as a Parcel. Static save and
 * delete write or remove the template row through a ContentResolver and pass each color scheme to
 * ColorScheme.save or ColorScheme.delete. Equality and hashing use only the id.
 */
package com.privatro.android.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.provider.ColorSchemesContract;
import com.privatro.android.provider.TemplatesContract;
import com.privatro.android.util.Logger;

public class Template implements Data
{
    private static final String TAG = Template.class.getSimpleName();

    private String templateId;
    private List<ColorScheme> colorSchemes = new ArrayList<ColorScheme>();

    /**
     * Reads the id from the current row, then queries the color schemes that carry that id,
     * passing cascadeLoad on to each ColorScheme unchanged. A null cursor leaves the list empty.
     */
    public Template(final Cursor cursor, final Context context, final boolean cascadeLoad)
    {
        templateId = cursor.getString(TemplatesContract.COLUMN_INDEXES.get("templateId"));

        Cursor colorSchemesCursor = context.getContentResolver().query(
            ColorSchemesContract.contentUri, ColorSchemesContract.columns,
            "templateId = ?", new String[]
            { templateId }, null);

        if (colorSchemesCursor != null)
        {
            while (colorSchemesCursor.moveToNext())
                colorSchemes.add(new ColorScheme(colorSchemesCursor, context, cascadeLoad));
            colorSchemesCursor.close();
        }
    }

    /**
     * Instantiates a new template.
     * 
     * @param obj
     * @param templateId
     */
    public Template(JSONObject obj, String templateId)
    {
        // The id comes from the caller and is set before the loop, so each ColorScheme built with
        // this template can read it. A JSONException is only logged, and the schemes parsed before
        // it are kept.
        try
        {
            this.templateId = templateId;

            JSONArray colorSchemes = obj.getJSONArray("color_schemes");

            for (int i = 0; i < colorSchemes.length(); i++)
                this.colorSchemes.add(new ColorScheme(colorSchemes.getJSONObject(i), this));
        }
        catch (JSONException e)
        {
            Logger.logException(TAG, e);
        }
    }

    /** The Constant CREATOR. */
    public static final Parcelable.Creator<Template> CREATOR = new Parcelable.Creator<Template>()
    {

        @Override
        public Template createFromParcel(Parcel source)
        {
            return new Template(source);
        }

        @Override
        public Template[] newArray(int size)
        {
            return new Template[size];
        }
    };

    /**
     * Instantiates a new template.
     * 
     * @param in
     */
    protected Template(Parcel in)
    {
        // Reads the fields in the same order writeToParcel writes them.
        templateId = in.readString();
        colorSchemes = in.createTypedArrayList(ColorScheme.CREATOR);
    }

    /**
     * Deletes a given template
     * 
     * @param context
     * @param templateToDelete
     */
    public static void delete(Context context, Template templateToDelete)
    {
        // Deletes each non-null color scheme before the template row. The schemes come from the
        // in-memory list, not from a query.
        ContentResolver contentResolver = context.getContentResolver();

        Logger.log(TAG, "Deleting template " + templateToDelete.getTemplateId());

        for (ColorScheme colorScheme : templateToDelete.getColorSchemes())
            if (colorScheme != null)
                ColorScheme.delete(context, colorScheme);

        /*
         * delete the template
         */
        contentResolver.delete(TemplatesContract.CONTENT_URI, "templateId = ?",
            new String[]
            { templateToDelete.getTemplateId() });
    }

    /**
     * Saves a given template in the database
     * 
     * @param context
     * @param template
     */
    public static void save(Context context, Template template)
    {
        // Updates the template row when one with this id exists and inserts it otherwise, then
        // calls ColorScheme.save for every scheme in either case. With a null cursor nothing is
        // written.
        ContentResolver contentResolver = context.getContentResolver();

        Cursor templateCursor = contentResolver.query(TemplatesContract.CONTENT_URI,
            TemplatesContract.COLUMNS, "templateId = ?",
            new String[]
            { template.getTemplateId() }, null);

        if (templateCursor != null)
        {
            if (templateCursor.moveToFirst())
            {
                Logger.log(TAG, "Updating template " + template.getTemplateId());

                contentResolver.update(TemplatesContract.CONTENT_URI,
                    template.toContentValues(), "templateId = ?",
                    new String[]
                    { template.getTemplateId() });
            }
            else
            {
                Logger.log(TAG, "Adding template " + template.getTemplateId());

                contentResolver.insert(TemplatesContract.CONTENT_URI,
                    template.toContentValues());
            }

            // Closed before the color scheme writes; the cursor was needed only to test whether
            // the row exists.
            templateCursor.close();

            for (ColorScheme colorScheme : template.getColorSchemes())
                ColorScheme.save(context, colorScheme);
        }
    }

    /**
     * Gets the template id.
     *
     * @return the template id
     */
    public String getTemplateId()
    {
        return templateId;
    }

    /**
     * Gets the color schemes.
     *
     * @return list of color schemes
     */
    public List<ColorScheme> getColorSchemes()
    {
        return colorSchemes;
    }

    public ContentValues toContentValues()
    {
        // The template row holds only its id, and the color schemes live in their own table keyed
        // by templateId.
        final ContentValues cv = new ContentValues();
        cv.put("templateId", templateId);
        return cv;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean equals = false;

        if (obj instanceof Template)
        {
            Template other = (Template) obj;
            // Compares ids alone, so templates with different schemes but the same id are equal,
            // and hashCode hashes the same id.
            equals = other.templateId.equals(templateId);
        }

        return equals;
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[]
        { templateId });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(templateId);
        dest.writeTypedList(colorSchemes);
    }
}

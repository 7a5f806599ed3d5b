/*
 * Models one variation of a product as four ids (audience, color scheme, theme, occasion) plus the
 * owning productId. It is read from a Cursor row, JSON or a Parcel, and written as a row through a
 * ContentResolver. The Cursor and JSON constructors copy productId from the Product passed in, not
 * from the row or the JSON, so that Product's id must already be set.
 */
package com.privatro.android.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.provider.VariationsContract;
import com.privatro.android.util.Logger;

public class Variation implements Data
{
    private static final String TAG = Variation.class.getSimpleName();

    private String audienceId;
    private String colorSchemeId;
    private String themeId;
    private String occasionId;
    private String productId;

    /**
     * Reads only the four id columns from the row. productId comes from the product, and the query
     * in Product already selected the rows by that id.
     */
    public Variation(final Cursor cursor, final Product product)
    {
        productId = product.getProductId();
        audienceId = cursor.getString(VariationsContract.COLUMN_INDEXES.get("audienceId"));
        colorSchemeId = cursor.getString(VariationsContract.COLUMN_INDEXES.get("colorSchemeId"));
        themeId = cursor.getString(VariationsContract.COLUMN_INDEXES.get("themeId"));
        occasionId = cursor.getString(VariationsContract.COLUMN_INDEXES.get("occasionId"));
    }

    /**
     * Instantiates a new variation.
     */
    protected Variation(Parcel in)
    {
        // Reads in writeToParcel's order, with theme before occasion; the different column order
        // in toContentValues does not matter.
        audienceId = in.readString();
        colorSchemeId = in.readString();
        themeId = in.readString();
        occasionId = in.readString();
        productId = in.readString();
    }

    /**
     * Instantiates a new variation.
     */
    public Variation(JSONObject obj, Product product)
    {
        // JSON keys are snake_case and columns are camelCase. A missing key is only logged and
        // leaves that field and later ones null, but productId is already set.
        try
        {
            productId = product.getProductId();
            audienceId = obj.getString("audience_id");
            colorSchemeId = obj.getString("color_scheme_id");
            themeId = obj.getString("theme_id");
            occasionId = obj.getString("occasion_id");
        }
        catch (JSONException e)
        {
            Logger.logException(TAG, e);
        }
    }

    /** The Constant CREATOR. */
    public static final Parcelable.Creator<Variation> CREATOR = new Parcelable.Creator<Variation>()
    {

        @Override
        public Variation createFromParcel(Parcel source)
        {
            return new Variation(source);
        }

        @Override
        public Variation[] newArray(int size)
        {
            return new Variation[size];
        }
    };

    /**
     * Always inserts without checking for an existing row. On update, Product.save deletes the
     * product's variation rows before calling this for each variation.
     */
    public static void save(final Context context, final Variation variation)
    {
        final ContentResolver contentResolver = context.getContentResolver();

        Logger.log(TAG, "Adding variation");

        contentResolver.insert(VariationsContract.CONTENT_URI,
            variation.toContentValues());
    }

    public ContentValues toContentValues()
    {
        final ContentValues cv = new ContentValues();
        cv.put("audienceId", audienceId);
        cv.put("colorSchemeId", colorSchemeId);
        cv.put("occasionId", occasionId);
        cv.put("productId", productId);
        cv.put("themeId", themeId);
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

        if (obj instanceof Variation)
        {
            Variation other = (Variation) obj;
            // Compares all five fields with null-safe Objects.equals, and hashCode hashes the same
            // five.
            equals = Objects.equals(other.audienceId, audienceId)
                && Objects.equals(other.colorSchemeId, colorSchemeId)
                && Objects.equals(other.occasionId, occasionId)
                && Objects.equals(other.productId, productId)
                && Objects.equals(other.themeId, themeId);
        }

        return equals;
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[]
        { audienceId, colorSchemeId, occasionId, productId, themeId });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(audienceId);
        dest.writeString(colorSchemeId);
        dest.writeString(themeId);
        dest.writeString(occasionId);
        dest.writeString(productId);
    }

}

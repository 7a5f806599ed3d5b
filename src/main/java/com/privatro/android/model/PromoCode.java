/*
 * Holds a promo code parsed from a JSON object, together with an optional error message, and
 * carries it between components as a Parcel.
 */
package com.privatro.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.util.Logger;

public class PromoCode implements Parcelable
{
    private static final String TAG = PromoCode.class.getSimpleName();

    private String activationDate;
    private String code;
    private String description;
    private String discountType;
    private int discountValue;
    private String expirationDate;
    private int id;
    private String name;
    private String extra;
    /**
     * Stays null unless the JSON has an "error" value, and hasError depends only on this.
     */
    private String error;

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    protected PromoCode(Parcel in)
    {
        activationDate = in.readString();
        code = in.readString();
        description = in.readString();
        discountType = in.readString();
        discountValue = in.readInt();
        expirationDate = in.readString();
        id = in.readInt();
        name = in.readString();
        extra = in.readString();
        error = in.readString();
    }

    public PromoCode(JSONObject promoCodeJson)
    {
        // The main fields share one try block: the first missing or mistyped key logs the JSON and
        // the exception, and that field and all fields after it keep their defaults, null or 0.
        try
        {
            activationDate = promoCodeJson.getString("activation_date");
            code = promoCodeJson.getString("code");
            description = promoCodeJson.getString("description");
            discountType = promoCodeJson.getString("discount_type");
            discountValue = promoCodeJson.getInt("discount_value");
            expirationDate = promoCodeJson.getString("expiration_date");
            id = promoCodeJson.getInt("id");
            name = promoCodeJson.getString("name");
        }
        catch (JSONException e)
        {
            Logger.logInfo(TAG, promoCodeJson.toString());
            Logger.logWithThrowable(TAG, "Unable to parse Promo Code JSON: ", e);
        }

        // Parsed in its own block, so an error message is still read when the main fields fail. A
        // missing "error" key only logs and leaves error null.
        try
        {
            error = promoCodeJson.getString("error");
        }
        catch (JSONException e)
        {
            Logger.logInfo(TAG, promoCodeJson.toString());
            Logger.logWithThrowable(TAG, "Unable to parse Promo Code JSON: ", e);
        }
    }

    public static final Creator<PromoCode> CREATOR = new Creator<PromoCode>()
    {
        @Override
        public PromoCode createFromParcel(Parcel in)
        {
            return new PromoCode(in);
        }

        @Override
        public PromoCode[] newArray(int size)
        {
            return new PromoCode[size];
        }
    };

    public int getId()
    {
        return id;
    }

    public String getError()
    {
        return error;
    }

    /**
     * True whenever the JSON carried an "error" value, even if every other field parsed.
     */
    public boolean hasError()
    {
        return error != null;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(activationDate);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeString(discountType);
        dest.writeInt(discountValue);
        dest.writeString(expirationDate);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(extra);
        dest.writeString(error);
    }
}

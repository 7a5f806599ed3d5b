/*
 * Models a product with its variations, product type ids and template, and converts it between
 * three forms: rows reached through a ContentResolver, JSON objects and Parcels. The Cursor
 * constructor reads the product row, then queries the variation, template and product-type tables
 * by the product's ids. save writes the product row before its dependent rows, and delete removes
 * the template and dependent rows before the product row. Variations are built with a reference to
 * this product and copy its productId, so the id must be set before they are created. Equality,
 * hashing and ordering use only scalar fields and the name, never the lists or the template.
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
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.provider.ProductTypesContract;
import com.privatro.android.provider.ProductsContract;
import com.privatro.android.provider.TemplatesContract;
import com.privatro.android.provider.VariationsContract;
import com.privatro.android.util.DateUtils;
import com.privatro.android.util.Logger;

public class Product implements Data, Comparable
{
    private static final String TAG = Product.class.getSimpleName();

    private String productId;
    private String name;
    private String templateId;
    private Date creationDate;
    private boolean active;

    /**
     * Filled by the Cursor and JSON constructors; the parcel constructor replaces it with the list
     * read back from the parcel.
     */
    private List<String> productTypeIds = new ArrayList<String>();
    /**
     * Set only by the Cursor constructor, setTemplate and the parcel constructor; both JSON
     * constructors leave it null.
     */
    private Template template;
    /**
     * Each element holds a copy of this product's id, taken when the Variation was built.
     */
    private List<Variation> variations = new ArrayList<Variation>();

    /**
     * Instantiates a new product.
     *
     * @param cursor
     */
    public Product(final Cursor cursor, final Context context, final boolean cascadeLoad)
    {
        // Only the value 1 reads as active, so 0 or any other number gives false, matching the 1/0
        // that toContentValues writes.
        active = cursor.getInt(ProductsContract.COLUMN_INDEXES.get("isActive")) == 1;
        // productId must be read before the variation and product-type queries, which filter on
        // it, and before each Variation copies it from this object.
        productId = cursor.getString(ProductsContract.COLUMN_INDEXES.get("productId"));
        name = cursor.getString(ProductsContract.COLUMN_INDEXES.get("name"));
        templateId = cursor.getString(ProductsContract.COLUMN_INDEXES.get("templateId"));
        creationDate = DateUtils.toDate(cursor.getLong(ProductsContract.COLUMN_INDEXES
            .get("creationDate")));

        final ContentResolver contentResolver = context.getContentResolver();
        Cursor variationsCursor = contentResolver.query(
            VariationsContract.CONTENT_URI, VariationsContract.COLUMNS,
            "productId = ?", new String[]
            { productId }, null);

        // A null cursor from the provider is skipped, leaving the variation list empty.
        if (variationsCursor != null)
        {
            while (variationsCursor.moveToNext())
                variations.add(new Variation(variationsCursor, this));
            variationsCursor.close();
        }

        Cursor templateCursor = contentResolver.query(TemplatesContract.CONTENT_URI,
            TemplatesContract.COLUMNS, "templateId = ?",
            new String[]
            { templateId }, null);

        if (templateCursor != null)
        {
            // Only the first matching row becomes the template, and with no match it stays null.
            // cascadeLoad is passed only to the Template; this constructor always loads its own
            // variations and type ids.
            if (templateCursor.moveToFirst())
                template = new Template(templateCursor, context, cascadeLoad);
            templateCursor.close();
        }

        Cursor productTypesCursor = contentResolver.query(
            ProductTypesContract.CONTENT_URI, ProductTypesContract.COLUMNS,
            "productId = ?", new String[]
            { productId }, null);

        if (productTypesCursor != null)
        {
            // The product-type table holds one row per product/type pair, so each row adds one id.
            while (productTypesCursor.moveToNext())
                productTypeIds.add(productTypesCursor.getString(ProductTypesContract.COLUMN_INDEXES
                    .get("productTypeId")));
            productTypesCursor.close();
        }
    }

    /**
     * Instantiates a new product.
     * 
     * @param obj
     */
    public Product(JSONObject obj)
    {
        try
        {
            // Defaults to true, so JSON without an "active" key still yields an active product.
            active = true;

            if (obj.has("active"))
                active = obj.getBoolean("active");

            // A missing key or wrong type throws JSONException, which is only logged. Fields and
            // lists not yet filled keep their defaults, so with no "template_id" the product keeps
            // a null productId and empty lists.
            templateId = obj.getString("template_id");
            productId = obj.getString("id");
            name = obj.getString("name");
            creationDate = DateUtils.toDate(obj.getLong("created_at_epoch"));

            JSONArray productTypeIds = obj.getJSONArray("product_type_ids");

            for (int i = 0; i < productTypeIds.length(); i++)
                this.productTypeIds.add(productTypeIds.getString(i));

            JSONArray variations = obj.getJSONArray("variations");

            // Each Variation reads productId from this object, which is why the id is assigned
            // above this loop.
            for (int i = 0; i < variations.length(); i++)
                this.variations.add(new Variation(variations.getJSONObject(i), this));
        }
        catch (JSONException e)
        {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Instantiates a new product.
     * 
     * @param obj
     * @param productId
     */
    public Product(JSONObject obj, final String productId)
    {
        try
        {
            active = true;

            if (obj.has("active"))
                active = obj.getBoolean("active");

            templateId = obj.getString("template_id");
            // The id comes from the caller instead of an "id" key, and it is set before the
            // variations loop so they copy it.
            this.productId = productId;
            name = obj.getString("name");
            creationDate = DateUtils.toDate(obj.getLong("created_at_epoch"));

            JSONArray productTypeIds = obj.getJSONArray("product_type_ids");

            for (int i = 0; i < productTypeIds.length(); i++)
                this.productTypeIds.add(productTypeIds.getString(i));

            JSONArray variations = obj.getJSONArray("variations");

            for (int i = 0; i < variations.length(); i++)
                this.variations.add(new Variation(variations.getJSONObject(i), this));
        }
        catch (JSONException e)
        {
            Logger.logException(TAG, e);
        }
    }

    /** The Constant CREATOR. */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>()
    {

        @Override
        public Product createFromParcel(Parcel source)
        {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size)
        {
            return new Product[size];
        }
    };

    /**
     * Instantiates a new product.
     * 
     * @param in
     */
    protected Product(Parcel in)
    {
        // Fields are read in exactly the order writeToParcel writes them, so changing only one
        // side misreads the parcel.
        active = in.readByte() != 0;
        productId = in.readString();
        name = in.readString();
        productTypeIds = in.createStringArrayList();
        templateId = in.readString();
        variations = in.createTypedArrayList(Variation.CREATOR);
        long tmpCreationDate = in.readLong();
        // -1 is the marker writeToParcel uses for a null date.
        creationDate = tmpCreationDate == -1 ? null : new Date(tmpCreationDate);
        template = in.readParcelable(Template.class.getClassLoader());
    }

    /**
     * Removes the template through Template.delete, which also removes its color schemes, then the
     * variation and product-type rows, then the product row, each matched by productId. The
     * template comes from memory, so a product built from JSON without setTemplate deletes no
     * template row.
     */
    public static void delete(final Context context, final Product productToDelete)
    {
        final ContentResolver contentResolver = context.getContentResolver();

        Logger.log(TAG, "Deleting product " + productToDelete.getProductId());

        Template template2Delete = productToDelete.getTemplate();

        if (template2Delete != null)
            Template.delete(context, template2Delete);

        /*
         * delete the product's dependencies
         */
        contentResolver.delete(VariationsContract.CONTENT_URI,
            "productId = ?", new String[]
            { productToDelete.getProductId() });

        contentResolver.delete(ProductTypesContract.CONTENT_URI,
            "productId = ?", new String[]
            { productToDelete.getProductId() });

        /*
         * delete the product
         */
        contentResolver.delete(ProductsContract.CONTENT_URI, "productId = ?",
            new String[]
            { productToDelete.getProductId() });
    }

    /**
     * Upserts the product: a query by productId decides between update and insert. On update the
     * old variation and product-type rows are deleted first, so re-inserting them below leaves no
     * duplicates. If the query returns null, nothing is written, and the template is not written
     * here.
     */
    public static void save(final Context context, final Product product)
    {
        final ContentResolver contentResolver = context.getContentResolver();

        final Cursor productCursor = contentResolver.query(ProductsContract.CONTENT_URI,
            ProductsContract.COLUMNS, "productId = ?",
            new String[]
            { product.getProductId() }, null);

        if (productCursor != null)
        {
            if (productCursor.moveToFirst())
            {
                Logger.log(TAG, "Updating product " + product.getProductId());

                contentResolver.update(ProductsContract.CONTENT_URI,
                    product.toContentValues(), "productId = ?", new String[]
                    { product.getProductId() });
                contentResolver.delete(VariationsContract.CONTENT_URI, "productId = ?",
                    new String[] { product.getProductId() });
                contentResolver.delete(ProductTypesContract.CONTENT_URI, "productId = ?",
                    new String[] { product.getProductId() });
            }
            else
            {
                Logger.log(TAG, "Adding product " + product.getProductId());

                contentResolver.insert(ProductsContract.CONTENT_URI,
                    product.toContentValues());
            }

            // The cursor is closed before the dependent writes. Those writes only insert; an update
            // first removes the existing rows for this productId.
            productCursor.close();

            /*
             * insert product variations
             */
            for (Variation variation : product.getVariations())
                Variation.save(context, variation);

            /*
             * insert product-product type relations
             */
            for (String productTypeId : product.getProductTypeIds())
            {
                // Each type id becomes one link row that pairs it with this product's id.
                ContentValues cv = new ContentValues();
                cv.put("productTypeId", productTypeId);
                cv.put("productId", product.getProductId());
                contentResolver.insert(ProductTypesContract.CONTENT_URI, cv);
            }
        }
    }

    /**
     * Uses String.compareTo, so ordering is case-sensitive by UTF-16 code unit: "Zeta" sorts
     * before "alpha" because 'Z' (90) is less than 'a' (97).
     */
    public int compareByName(Product another)
    {
        return name.compareTo(another.getName());
    }

    /**
     * Sets a template
     * 
     * @param template
     *            the new template
     */
    public void setTemplate(Template template)
    {
        this.template = template;
    }

    /**
     * Checks if is active.
     *
     * @return true, if is active
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Gets the product id.
     *
     * @return the product id
     */
    public String getProductId()
    {
        return productId;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    @Override
    public int compareTo(Object o)
    {
        // Comparable is raw here, so the argument is cast, and a non-Product argument throws
        // ClassCastException.
        return compareByName((Product) o);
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

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Gets the template.
     *
     * @return the template
     */
    public Template getTemplate()
    {
        return template;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean equals = false;

        if (obj instanceof Product)
        {
            Product other = (Product) obj;
            // Compares only active, creationDate, productId, name and templateId. Variations, type
            // ids and the template are ignored, and hashCode hashes the same five fields.
            equals = other.active == active
                && Objects.equals(other.creationDate, creationDate)
                && Objects.equals(other.productId, productId) && Objects.equals(other.name, name)
                && Objects.equals(other.templateId, templateId);
        }

        return equals;
    }

    /**
     * Gets the variations.
     *
     * @return list of variations
     */
    public List<Variation> getVariations()
    {
        // Returns the field itself, so changes made by a caller show up in this product and in
        // what save writes.
        return variations;
    }

    /**
     * Gets the product type ids.
     *
     * @return list of product type ids
     */
    public List<String> getProductTypeIds()
    {
        return productTypeIds;
    }

    public ContentValues toContentValues()
    {
        final ContentValues cv = new ContentValues();
        // The keys match the column names the Cursor constructor reads back.
        cv.put("productId", productId);
        cv.put("isActive", active ? 1 : 0);
        cv.put("name", name);
        cv.put("templateId", templateId);
        // It is stored as epoch milliseconds, or null without a date.
        cv.put("creationDate", creationDate != null ? creationDate.getTime() : null);
        return cv;
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[]
        { active, creationDate, productId, name, templateId });
    }

    @Override
    public String toString()
    {
        // Returns only the name, so the result is null when no name was set.
        return this.name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte(active ? (byte) 1 : (byte) 0);
        dest.writeString(productId);
        dest.writeString(name);
        dest.writeStringList(productTypeIds);
        dest.writeString(templateId);
        dest.writeTypedList(variations);
        // A null date is written as -1, which the parcel constructor turns back into null.
        dest.writeLong(creationDate != null ? creationDate.getTime() : -1);
        // The template may be null, and readParcelable in the parcel constructor reads it back as
        // null.
        dest.writeParcelable(template, flags);
    }
}

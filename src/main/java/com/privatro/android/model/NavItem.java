/*
 * Models a navigation entry with a title, a category title, search settings, and lists of
 * occasions, card templates, aliases and hidden aliases. The cursor constructor reads the base
 * columns and then runs four queries keyed on the item id to fill those lists. The JSON
 * constructor gives each item a new random UUID and builds every child with it, so parsing the
 * same JSON twice yields different ids. toContentValues covers only the scalar columns. The Parcel
 * write and read sides share one fixed field order.
 */
package com.privatro.android.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.provider.AliasesContract;
import com.privatro.android.provider.CardTemplatesContract;
import com.privatro.android.provider.HiddenAliasesContract;
import com.privatro.android.provider.NavItemsContract;
import com.privatro.android.provider.OccasionsContract;
import com.privatro.android.util.Logger;

public class NavItem implements Data
{
    private static final String TAG = NavItem.class.getSimpleName();

    /**
     * Links children to this item: occasions, aliases and hidden aliases match on nav_item_id, and
     * card templates match on nav_item_name.
     */
    private String itemId;
    private String title;
    private String categoryTitle;

    private List<Occasion> occasions = new ArrayList<>();
    private List<CardTemplate> cardTemplates = new ArrayList<>();
    private List<Alias> aliases = new ArrayList<>();
    private List<HiddenAlias> hiddenAliases = new ArrayList<>();

    private String productGroup;
    private boolean hideProductGroupInSearch;
    private boolean searchTitle;
    private String searchQuery;

    public NavItem(Cursor cursor, Context context)
    {
        // Load all base data.
        itemId = cursor.getString(NavItemsContract.COLUMN_INDEXES.get("item_id"));
        categoryTitle = cursor.getString(NavItemsContract.COLUMN_INDEXES.get("category_title"));
        title = cursor.getString(NavItemsContract.COLUMN_INDEXES.get("title"));
        searchQuery = cursor.getString(NavItemsContract.COLUMN_INDEXES.get("search_query"));
        // Any positive stored value counts as true, so 1 gives true and 0 gives false.
        searchTitle = cursor.getInt(NavItemsContract.COLUMN_INDEXES.get("search_title")) > 0;
        hideProductGroupInSearch = cursor.getInt(NavItemsContract.COLUMN_INDEXES.get("hide_product_group_in_search")) > 0;
        productGroup = cursor.getString(NavItemsContract.COLUMN_INDEXES.get("product_group"));

        ContentResolver resolver = context.getContentResolver();

        // A null cursor from any of the four queries leaves that list empty instead of failing.
        Cursor occasionCursor = resolver.query(OccasionsContract.CONTENT_URI,
                OccasionsContract.COLUMNS,
                "nav_item_id = ?",
                new String[] { itemId },
                null);

        if(occasionCursor != null) {
            while (occasionCursor.moveToNext()) {
                occasions.add(new Occasion(occasionCursor));
            }
            occasionCursor.close();
        }

        Cursor aliasCursor = resolver.query(AliasesContract.contentUri,
                                            AliasesContract.columns,
                                            "nav_item_id = ?",
                                            new String[] { itemId },
                                            null);

        if(aliasCursor != null) {
            while (aliasCursor.moveToNext()) {
                aliases.add(new Alias(aliasCursor));
            }

            aliasCursor.close();
        }

        Cursor hiddenAliasCursor = resolver.query(HiddenAliasesContract.CONTENT_URI,
                                                  HiddenAliasesContract.COLUMNS,
                                                  "nav_item_id = ?",
                                                  new String[]{itemId},
                                                  null);

        if(hiddenAliasCursor != null) {
            while (hiddenAliasCursor.moveToNext()) {
                hiddenAliases.add(new HiddenAlias(hiddenAliasCursor));
            }

            hiddenAliasCursor.close();
        }

        // Card templates use the nav_item_name column, but it is still compared with the item id.
        Cursor cardTemplateCursor = resolver.query(CardTemplatesContract.contentUri,
                                                   CardTemplatesContract.columns,
                                                   "nav_item_name = ?",
                                                   new String[] { itemId },
                                                   null);

        if(cardTemplateCursor != null) {
            while (cardTemplateCursor.moveToNext()) {
                cardTemplates.add(new CardTemplate(cardTemplateCursor));
            }
            cardTemplateCursor.close();
        }
    }

    public NavItem(JSONObject navItemObject, String navItemCategory)
    {
        categoryTitle = navItemCategory;

        // A new UUID each time; every child built below gets this id.
        itemId = UUID.randomUUID().toString();

        // Load the titles and objects
        try {

            // When a title is present, occasion tags still become occasions but do not change the
            // title.
            if(navItemObject.has("title")) {
                title = navItemObject.getString("title");

                if(navItemObject.has("occasion_tags")) {
                    JSONArray tags = navItemObject.getJSONArray("occasion_tags");

                    for(int i = 0; i < tags.length(); i++) {
                        occasions.add(new Occasion(tags.getString(i), itemId));
                    }
                }
            }
            // The title does not exist, so instead, we must infer the title from the occasion_tags.
            // The first tag listed gets set here.
            else if(navItemObject.has("occasion_tags")) {
                JSONArray tags = navItemObject.getJSONArray("occasion_tags");
                // Tags ["birthday", "party"] give the title "birthday" and two occasions. An empty
                // tags array makes getString(0) throw, so the catch is reached with the title and
                // every later field left unset.
                title = tags.getString(0);

                for(int i = 0; i < tags.length(); i++) {
                    occasions.add(new Occasion(tags.getString(i), itemId));
                }
            }
            // Nothing was found for the title.
            else {
                // Falls back to an empty title when neither a title nor tags exist.
                title = "";
            }

            if(navItemObject.has("card_templates")) {
                JSONArray cardTemps = navItemObject.getJSONArray("card_templates");

                for(int i = 0; i < cardTemps.length(); i++) {
                    // Card templates are given as integer entries, each tied to this item id.
                    cardTemplates.add(new CardTemplate(cardTemps.getInt(i), itemId));
                }
            }

            if(navItemObject.has("product_group")) {
                productGroup = navItemObject.getString("product_group");
            }
            else {
                // A missing product group becomes an empty string; missing boolean flags below
                // keep false.
                productGroup = "";
            }

            if(navItemObject.has("hide_product_group_in_search")) {
                hideProductGroupInSearch = navItemObject.getBoolean("hide_product_group_in_search");
            }

            if(navItemObject.has("search_title")) {
                searchTitle = navItemObject.getBoolean("search_title");
            }

            if(navItemObject.has("search_query")) {
                searchQuery = navItemObject.getString("search_query");
            }
            else {
                searchQuery = "";
            }

            if (navItemObject.has("aliases")) {
                JSONArray aliasesArray = navItemObject.getJSONArray("aliases");

                for(int i = 0; i < aliasesArray.length(); i++) {
                    aliases.add(new Alias(aliasesArray.getString(i), itemId));
                }
            }

            if (navItemObject.has("hidden_aliases")) {
                JSONArray aliasesArray = navItemObject.getJSONArray("hidden_aliases");

                for (int i = 0; i < aliasesArray.length(); i++) {
                    hiddenAliases.add(new HiddenAlias(aliasesArray.getString(i), itemId));
                }
            }
        } catch(JSONException e) {
            Logger.logException(TAG, e);
        }



    }

    /**
     * Reads in exactly the order writeToParcel writes: three strings, two lists, a string, two
     * bytes, two lists, then searchQuery.
     */
    protected NavItem(Parcel in) {
        itemId = in.readString();
        title = in.readString();
        categoryTitle = in.readString();
        occasions = in.createTypedArrayList(Occasion.CREATOR);
        cardTemplates = in.createTypedArrayList(CardTemplate.CREATOR);
        productGroup = in.readString();
            // Unfortunate need to use the int 1/0 as a pseudo bool.
        hideProductGroupInSearch = in.readByte() != 0;
        searchTitle = in.readByte() != 0;
        aliases = in.createTypedArrayList(Alias.CREATOR);
        hiddenAliases = in.createTypedArrayList(HiddenAlias.CREATOR);
        searchQuery = in.readString();
    }

    public String getTitle() {
        return title;
    }
    public List<CardTemplate> getCardTemplates() {
        return cardTemplates;
    }
    public List<HiddenAlias> getHiddenAliases() {
        return hiddenAliases;
    }
    public List<Alias> getAliases() {
        return aliases;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NavItem> CREATOR = new Creator<NavItem>() {
        @Override
        public NavItem createFromParcel(Parcel in) {
            return new NavItem(in);
        }

        @Override
        public NavItem[] newArray(int size) {
            return new NavItem[size];
        }
    };

    public List<Occasion> getOccasions() {
        return occasions;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    /**
     * The four child lists are not included; each child is stored through its own values.
     */
    public ContentValues toContentValues()
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("item_id", itemId);
        contentValues.put("title", title);
        contentValues.put("product_group", productGroup);
        // Booleans stored here are read back by the cursor constructor with a greater-than-zero
        // test.
        contentValues.put("hide_product_group_in_search", hideProductGroupInSearch);
        contentValues.put("search_title", searchTitle);
        contentValues.put("search_query", searchQuery);
        contentValues.put("category_title", categoryTitle);
        return contentValues;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be mirrored in the Parcel constructor.
        dest.writeString(itemId);
        dest.writeString(title);
        dest.writeString(categoryTitle);
        dest.writeTypedList(occasions);
        dest.writeTypedList(cardTemplates);
        dest.writeString(productGroup);
        dest.writeByte((byte) (hideProductGroupInSearch ? 1 : 0));
        dest.writeByte((byte) (searchTitle ? 1 : 0));
        dest.writeTypedList(aliases);
        dest.writeTypedList(hiddenAliases);
        dest.writeString(searchQuery);
    }
}

/*
 * Exposes the app's SQLite tables under one content authority, with uriMatcher turning each URI
 * path into a table name. Queries go through SQLiteQueryBuilder with a per-table identity
 * projection map built from the contract column lists. Inserts, updates and deletes each run in
 * their own transaction and commit only when a row was touched, then notify the content resolver.
 * Query, insert, update and delete all hold the static lock. The operations accept different sets
 * of tables: temp tables are accepted only by insert, and update and getType cover fewer tables
 * than query.
 */
package com.privatro.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.privatro.android.R;
import com.privatro.android.util.Logger;

import java.util.HashMap;

public class Provider extends ContentProvider {
    
    private static final String tag = Provider.class.getSimpleName();
    
    /**
     * Because it is static, every Provider instance in the process shares it and the database work
     * of query, insert, update and delete runs one call at a time.
     */
    private static final Object lock = new Object();
    
    /**
     * The contract classes build their URIs from this and SCHEME, so changing either changes every
     * contract URI as well.
     */
    public static final String AUTHORITY = "com.privatro.android.provider";
    public static final String SCHEME = "content";
    
    /**
     * These codes only need to differ from each other and from UriMatcher.NO_MATCH; each switch
     * below maps them back to table names.
     */
    private static final int MATCH_PRODUCT = 100;
    private static final int MATCH_TEMPLATE = 200;
    private static final int MATCH_COLOR_SCHEME = 300;
    private static final int MATCH_COLOR = 400;
    private static final int MATCH_VARIATION = 600;
    private static final int MATCH_PRODUCT_TYPE = 700;
    private static final int MATCH_COLLECTION = 800;
    private static final int MATCH_ADVERTISEMENT = 900;
    private static final int MATCH_COLLECTION_PRODUCT_LINK = 1100;
    private static final int MATCH_NAV_CATEGORY = 1300;
    private static final int MATCH_TEMP_NAV_CATEGORY = 1350;
    private static final int MATCH_NAV_ITEMS = 1400;
    private static final int MATCH_TEMP_NAV_ITEMS = 1450;
    private static final int MATCH_OCCASIONS = 1500;
    private static final int MATCH_TEMP_OCCASIONS = 1550;
    private static final int MATCH_ALIASES = 1600;
    private static final int MATCH_TEMP_ALIASES = 1650;
    private static final int MATCH_HIDDEN_ALIASES = 1700;
    private static final int MATCH_TEMP_HIDDEN_ALIASES = 1750;
    private static final int MATCH_CARD_TEMPLATES = 1800;
    private static final int MATCH_TEMP_CARD_TEMPLATES = 1850;
    
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(AUTHORITY, "products", MATCH_PRODUCT);
        uriMatcher.addURI(AUTHORITY, "templates", MATCH_TEMPLATE);
        uriMatcher.addURI(AUTHORITY, "color_schemes", MATCH_COLOR_SCHEME);
        uriMatcher.addURI(AUTHORITY, "colors", MATCH_COLOR);
        uriMatcher.addURI(AUTHORITY, "variations", MATCH_VARIATION);
        uriMatcher.addURI(AUTHORITY, "product_types", MATCH_PRODUCT_TYPE);
        uriMatcher.addURI(AUTHORITY, "collections", MATCH_COLLECTION);
        uriMatcher.addURI(AUTHORITY, "advertisements", MATCH_ADVERTISEMENT);
        uriMatcher.addURI(AUTHORITY, "collection_products", MATCH_COLLECTION_PRODUCT_LINK);
        uriMatcher.addURI(AUTHORITY, "nav_category", MATCH_NAV_CATEGORY);
        uriMatcher.addURI(AUTHORITY, "temp_nav_category", MATCH_TEMP_NAV_CATEGORY);
        uriMatcher.addURI(AUTHORITY, "nav_items", MATCH_NAV_ITEMS);
        uriMatcher.addURI(AUTHORITY, "temp_nav_items", MATCH_TEMP_NAV_ITEMS);
        uriMatcher.addURI(AUTHORITY, "occasions", MATCH_OCCASIONS);
        uriMatcher.addURI(AUTHORITY, "temp_occasions", MATCH_TEMP_OCCASIONS);
        uriMatcher.addURI(AUTHORITY, "aliases", MATCH_ALIASES);
        uriMatcher.addURI(AUTHORITY, "temp_aliases", MATCH_TEMP_ALIASES);
        uriMatcher.addURI(AUTHORITY, "hidden_aliases", MATCH_HIDDEN_ALIASES);
        uriMatcher.addURI(AUTHORITY, "temp_hidden_aliases", MATCH_TEMP_HIDDEN_ALIASES);
        uriMatcher.addURI(AUTHORITY, "card_templates", MATCH_CARD_TEMPLATES);
        // The temp patterns are registered so that insert can match them; query, update, delete
        // and getType all send those codes to their default branch.
        uriMatcher.addURI(AUTHORITY, "temp_card_templates", MATCH_TEMP_CARD_TEMPLATES);
    }

    /**
     * Each map sends a column name to itself. With a projection map set, SQLiteQueryBuilder
     * rejects any requested column missing from the map and expands a null projection to every
     * mapped column. With a null projection, the columns come back in HashMap iteration order
     * rather than the contract's array order, so positions from a contract's columnIndexes hold
     * only when that same array is passed as the projection.
     */
    private static HashMap<String, String> productsProjection;
    private static HashMap<String, String> templatesProjection;
    private static HashMap<String, String> colorSchemesProjection;
    private static HashMap<String, String> colorsProjection;
    private static HashMap<String, String> variationsProjection;
    private static HashMap<String, String> productTypesProjection;
    private static HashMap<String, String> collectionsProjection;
    private static HashMap<String, String> advertisementsProjection;
    private static HashMap<String, String> collectionProductsProjection;
    private static HashMap<String, String> navCategoryProjection;
    private static HashMap<String, String> navItemsProjection;
    private static HashMap<String, String> occasionsProjection;
    private static HashMap<String, String> cardTemplatesProjection;
    private static HashMap<String, String> aliasesProjection;
    private static HashMap<String, String> hiddenAliasesProjection;
    static {
        // There is no map for any temp table, which fits query refusing temp URIs.
        productsProjection = new HashMap<String, String>();
        for (String column : ProductsContract.COLUMNS) {
            productsProjection.put(column, column);
        }

        templatesProjection = new HashMap<String, String>();
        for (String column : TemplatesContract.COLUMNS) {
            templatesProjection.put(column, column);
        }

        colorSchemesProjection = new HashMap<String, String>();
        for (String column : ColorSchemesContract.columns) {
            colorSchemesProjection.put(column, column);
        }

        colorsProjection = new HashMap<String, String>();
        for (String column : ColorsContract.COLUMNS) {
            colorsProjection.put(column, column);
        }

        variationsProjection = new HashMap<String, String>();
        for (String column : VariationsContract.COLUMNS) {
            variationsProjection.put(column, column);
        }

        productTypesProjection = new HashMap<String, String>();
        for (String column : ProductTypesContract.COLUMNS) {
            productTypesProjection.put(column, column);
        }

        collectionsProjection = new HashMap<String, String>();
        for (String column : CollectionsContract.columns) {
            collectionsProjection.put(column, column);
        }

        advertisementsProjection = new HashMap<String, String>();
        for (String column : AdvertisementsContract.columns) {
            advertisementsProjection.put(column, column);
        }

        collectionProductsProjection = new HashMap<String, String>();
        for (String column : CollectionProductsContract.columns) {
            collectionProductsProjection.put(column, column);
        }
        
        navCategoryProjection = new HashMap<String, String>();
        for (String column : NavCategoryContract.COLUMNS) {
            navCategoryProjection.put(column, column);
        }
        
        navItemsProjection = new HashMap<String, String>();
        for (String column : NavItemsContract.COLUMNS) {
            navItemsProjection.put(column, column);
        }
        
        occasionsProjection = new HashMap<String, String>();
        for (String column : OccasionsContract.COLUMNS) {
            occasionsProjection.put(column, column);
        }
        
        cardTemplatesProjection = new HashMap<String, String>();
        for (String column : CardTemplatesContract.columns) {
            cardTemplatesProjection.put(column, column);
        }
        
        aliasesProjection = new HashMap<String, String>();
        for (String column: AliasesContract.columns) {
        	aliasesProjection.put(column, column);
        }
        
        hiddenAliasesProjection = new HashMap<String, String>();
        for (String column: HiddenAliasesContract.COLUMNS) {
        	hiddenAliasesProjection.put(column, column);
        }
    }

    /**
     * Created in onCreate, which Android runs before dispatching any other call, and read by every
     * operation below.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Called on each operation right after the database is fetched and before that call begins its
     * transaction. SQLiteDatabase refuses to turn on write-ahead logging while a transaction is in
     * progress.
     */
    private void configureDatabase(SQLiteDatabase database) {
        // Write-ahead logging stays off when the database is configured to be reset
        if (getContext() != null && !getContext().getResources().getBoolean(R.bool.resetDb)) {
            database.enableWriteAheadLogging();
        }
    }
    
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        configureDatabase(database);
        String table = null;
        int count = 0;
        synchronized (lock) {
            // Nothing is kept unless setTransactionSuccessful runs before endTransaction in
            // finally.
            database.beginTransaction();
            try {
                // Accepts the same fifteen tables as query, with no temp tables.
                switch (uriMatcher.match(uri)) {
                    case MATCH_PRODUCT:
                        table = "products";
                        break;
                    case MATCH_TEMPLATE:
                        table = "templates";
                        break;
                    case MATCH_COLOR_SCHEME:
                        table = "color_schemes";
                        break;
                    case MATCH_COLOR:
                        table = "colors";
                        break;
                    case MATCH_VARIATION:
                        table = "variations";
                        break;
                    case MATCH_PRODUCT_TYPE:
                        table = "product_types";
                        break;
                    case MATCH_COLLECTION:
                        table = "collections";
                        break;
                    case MATCH_ADVERTISEMENT:
                        table = "advertisements";
                        break;
                    case MATCH_COLLECTION_PRODUCT_LINK:
                        table = "collection_products";
                        break;
                    case MATCH_NAV_CATEGORY:
                        table = "nav_category"; 
                        break;
                    case MATCH_NAV_ITEMS:
                        table = "nav_items";
                        break;
                    case MATCH_OCCASIONS:
                        table = "occasions";
                        break;
                    case MATCH_ALIASES:
                    	table = "aliases";
                    	break;
                    case MATCH_HIDDEN_ALIASES:
                    	table = "hidden_aliases";
                    	break;
                    case MATCH_CARD_TEMPLATES: 
                        table = "card_templates"; 
                        break;
                    default:
                        // IllegalArgumentException is not a SQLiteException, so it escapes the
                        // catch below; finally still ends the transaction uncommitted.
                        throw new IllegalArgumentException("Unknown URI " + uri);
                }
    
                // "1" matches every row as a null clause would, while making delete report how
                // many rows were removed.
                if (where == null) {
                    where = "1";
                }
    
                count = database.delete(table, where, whereArgs);
                // The change is committed and observers are notified only when rows were removed.
                // A delete that matches nothing ends uncommitted and sends no notification.
                if (count > 0) {
                    database.setTransactionSuccessful();
                    if (getContext() != null) {
                        // Notifies on the URI as given, the same table URI that query ties its
                        // cursors to, so their owners learn the rows changed.
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                }
    
            } catch (SQLiteException e) {
                // The error is only logged. count keeps its earlier value, 0 if the delete itself
                // failed, and the transaction ends without commit.
                Logger.logException(tag, e);
            } finally {
                // Runs on every path, including the throw from default, so no transaction stays
                // open after this method.
                database.endTransaction();
            }
            return count;
        }
    }

    /**
     * Only nine tables have a type here; each is a cursor.dir type describing a set of rows.
     */
    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)) {
        case MATCH_PRODUCT:
            type = "vnd.android.cursor.dir/vnd.privatro.products";
            break;
        case MATCH_TEMPLATE:
            type = "vnd.android.cursor.dir/vnd.privatro.templates";
            break;
        case MATCH_COLOR_SCHEME:
            type = "vnd.android.cursor.dir/vnd.privatro.colorschemes";
            break;
        case MATCH_COLOR:
            type = "vnd.android.cursor.dir/vnd.privatro.colors";
            break;
        case MATCH_VARIATION:
            type = "vnd.android.cursor.dir/vnd.privatro.variations";
            break;
        case MATCH_PRODUCT_TYPE:
            type = "vnd.android.cursor.dir/vnd.privatro.producttypes";
            break;
        case MATCH_COLLECTION:
            type = "vnd.android.cursor.dir/vnd.privatro.collections";
            break;
        case MATCH_ADVERTISEMENT:
            type = "vnd.android.cursor.dir/vnd.privatro.advertisements";
            break;
        case MATCH_COLLECTION_PRODUCT_LINK:
            type = "vnd.android.cursor.dir/vnd.privatro.collectionproducts";
            break;
        default:
            // nav_category, nav_items, occasions, aliases, hidden_aliases, card_templates and
            // every temp URI land here and throw, even though query accepts several of them.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = null;
        Uri contentUriBase = null;
        // Checked before the lock and transaction are taken, so a null row costs no database work.
        // SQLException here is unchecked and goes straight to the caller.
        if (values == null) {
            throw new SQLException("Attempting to insert null row");
        }
        synchronized (lock) {
            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            configureDatabase(database);
            database.beginTransaction();
            try {
    
                // Insert accepts all twenty-one registered paths, temp tables included, and pairs
                // each table with the contract base URI used to name the new row.
                switch (uriMatcher.match(uri)) {
                    case MATCH_PRODUCT:
                        table = "products";
                        contentUriBase = ProductsContract.CONTENT_URI_PREFIX;
                        break;
                    case MATCH_TEMPLATE:
                        table = "templates";
                        contentUriBase = TemplatesContract.CONTENT_URI_PREFIX;
                        break;
                    case MATCH_COLOR_SCHEME:
                        table = "color_schemes";
                        contentUriBase = ColorSchemesContract.contentUriBase;
                        break;
                    case MATCH_COLOR:
                        table = "colors";
                        contentUriBase = ColorsContract.CONTENT_URI_PREFIX;
                        break;
                    case MATCH_VARIATION:
                        table = "variations";
                        contentUriBase = VariationsContract.CONTENT_URI_PREFIX;
                        break;
                    case MATCH_PRODUCT_TYPE:
                        table = "product_types";
                        contentUriBase = ProductTypesContract.CONTENT_URI_PREFIX;
                        break;
                    case MATCH_COLLECTION:
                        table = "collections";
                        contentUriBase = CollectionsContract.contentUriBase;
                        break;
                    case MATCH_ADVERTISEMENT:
                        table = "advertisements";
                        contentUriBase = AdvertisementsContract.contentUriBase;
                        break;
                    case MATCH_COLLECTION_PRODUCT_LINK:
                        table = "collection_products";
                        contentUriBase = CollectionProductsContract.contentUriBase;
                        break;
                    case MATCH_NAV_CATEGORY: 
                        table = "nav_category";
                        contentUriBase = NavCategoryContract.CONTENT_URI_PREFIX;
                        break;
                    case MATCH_TEMP_NAV_CATEGORY: 
                        table = "temp_nav_category";
                        contentUriBase = NavCategoryContract.TEMP_CONTENT_URI_PREFIX;
                        break;
                    case MATCH_NAV_ITEMS: 
                        table = "nav_items";
                        contentUriBase = NavItemsContract.CONTENT_URI_PREFIX;
                        break;
                    case MATCH_TEMP_NAV_ITEMS: 
                        table = "temp_nav_items";
                        contentUriBase = NavItemsContract.TEMP_CONTENT_URI_PREFIX;
                        break;
                    case MATCH_OCCASIONS: 
                    	table = "occasions";
                    	contentUriBase = OccasionsContract.CONTENT_URI_PREFIX;
                    	break;
                    case MATCH_TEMP_OCCASIONS:
                        table = "temp_occasions";
                        contentUriBase = OccasionsContract.TEMP_CONTENT_URI_PREFIX;
                        break;
                    case MATCH_ALIASES:
                    	table = "aliases";
                    	contentUriBase = AliasesContract.contentUriBase;
                    	break;
                    case MATCH_TEMP_ALIASES:
                    	table = "temp_aliases";
                    	contentUriBase = AliasesContract.tempContentUriBase;
                    	break;
                    case MATCH_HIDDEN_ALIASES:
                    	table = "hidden_aliases";
                    	contentUriBase = HiddenAliasesContract.CONTENT_URI_PREFIX;
                    	break;
                    case MATCH_TEMP_HIDDEN_ALIASES:
                    	table = "temp_hidden_aliases";
                    	contentUriBase = HiddenAliasesContract.TEMP_CONTENT_URI_PREFIX;
                    	break;
                    case MATCH_CARD_TEMPLATES:
                        table = "card_templates";
                        contentUriBase = CardTemplatesContract.contentUriBase;
                        break;
                    case MATCH_TEMP_CARD_TEMPLATES:
                        table = "temp_card_templates";
                        contentUriBase = CardTemplatesContract.tempContentUriBase;
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI " + uri);
                }
    
                // SQLiteDatabase.insert returns -1 on failure, so only a positive id commits. For
                // example, row id 42 in products gives ProductsContract.CONTENT_URI_PREFIX with 42
                // appended; that row URI, not the table URI, is passed to notifyChange and
                // returned.
                long rowId = database.insert(table, null, values);
                if (rowId > 0) {
                    database.setTransactionSuccessful();
                    Uri newUri = ContentUris.withAppendedId(contentUriBase, rowId);
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(newUri, null);
                    }
                    return newUri;
                }
                // Reached only when the insert failed; finally then ends the transaction
                // uncommitted before the exception leaves.
                throw new SQLException("Failed to insert row into " + uri);
            } finally {
                database.endTransaction();
            }
        }
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded; every later call depends on
        // databaseHelper being set here.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        synchronized (lock) {
            // With DISTINCT, rows identical in every selected column come back once.
            qb.setDistinct(true);
            // Temp tables fall to default and throw, so rows inserted there cannot be read back
            // through query.
            switch (uriMatcher.match(uri)) {
            case MATCH_PRODUCT:
                qb.setTables("products");
                qb.setProjectionMap(productsProjection);
                break;
            case MATCH_TEMPLATE:
                qb.setTables("templates");
                qb.setProjectionMap(templatesProjection);
                break;
            case MATCH_COLOR_SCHEME:
                qb.setTables("color_schemes");
                qb.setProjectionMap(colorSchemesProjection);
                break;
            case MATCH_COLOR:
                qb.setTables("colors");
                qb.setProjectionMap(colorsProjection);
                break;
            case MATCH_VARIATION:
                qb.setTables("variations");
                qb.setProjectionMap(variationsProjection);
                break;
            case MATCH_PRODUCT_TYPE:
                qb.setTables("product_types");
                qb.setProjectionMap(productTypesProjection);
                break;
            case MATCH_COLLECTION:
                qb.setTables("collections");
                qb.setProjectionMap(collectionsProjection);
                break;
            case MATCH_ADVERTISEMENT:
                qb.setTables("advertisements");
                qb.setProjectionMap(advertisementsProjection);
                break;
            case MATCH_COLLECTION_PRODUCT_LINK:
                qb.setTables("collection_products");
                qb.setProjectionMap(collectionProductsProjection);
                break;
            case MATCH_NAV_CATEGORY: 
                qb.setTables("nav_category");
                qb.setProjectionMap(navCategoryProjection);
                break;
            case MATCH_NAV_ITEMS: 
                qb.setTables("nav_items"); 
                qb.setProjectionMap(navItemsProjection);
                break;
            case MATCH_OCCASIONS:
                qb.setTables("occasions");
                qb.setProjectionMap(occasionsProjection);
                break;
            case MATCH_ALIASES:
            	qb.setTables("aliases");
            	qb.setProjectionMap(aliasesProjection);
            	break;
            case MATCH_HIDDEN_ALIASES:
            	qb.setTables("hidden_aliases");
            	qb.setProjectionMap(hiddenAliasesProjection);
            	break;
            case MATCH_CARD_TEMPLATES: 
                qb.setTables("card_templates"); 
                qb.setProjectionMap(cardTemplatesProjection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            configureDatabase(database);
            // No grouping or having clause is used. The projection is checked against the map set
            // above, and selection and sortOrder are passed through as given.
            Cursor cursor = qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            if (getContext() != null) {
                // Ties the cursor to the request URI, so a notifyChange on that same URI from
                // delete or update marks the cursor's data as changed.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
            return cursor;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        String table = null;
        synchronized (lock) {
            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            configureDatabase(database);
            database.beginTransaction();
            // count is assigned on every path that reaches the return, because the default branch
            // throws before the update runs.
            int count;
            try {
    
                // Only ten tables can be updated. nav_items, occasions, aliases, hidden_aliases,
                // card_templates and the temp URIs throw IllegalArgumentException even though
                // delete or insert accept them.
                switch (uriMatcher.match(uri)) {
                    case MATCH_PRODUCT:
                        table = "products";
                        break;
                    case MATCH_TEMPLATE:
                        table = "templates";
                        break;
                    case MATCH_COLOR_SCHEME:
                        table = "color_schemes";
                        break;
                    case MATCH_COLOR:
                        table = "colors";
                        break;
                    case MATCH_VARIATION:
                        table = "variations";
                        break;
                    case MATCH_PRODUCT_TYPE:
                        table = "product_types";
                        break;
                    case MATCH_COLLECTION:
                        table = "collections";
                        break;
                    case MATCH_ADVERTISEMENT:
                        table = "advertisements";
                        break;
                    case MATCH_COLLECTION_PRODUCT_LINK:
                        table = "collection_products";
                        break;
                    case MATCH_NAV_CATEGORY:
                        table = "nav_category";
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI " + uri);
                }
                // A null where updates every row. With no catch here, a SQLiteException reaches
                // the caller after finally ends the transaction uncommitted.
                count = database.update(table, values, where, whereArgs);
    
                // As in delete, the commit and the change notification happen only when at least
                // one row changed.
                if (count > 0) {
                    database.setTransactionSuccessful();
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                }
            } finally {
                database.endTransaction();
            }
            return count;
        }
    }

}

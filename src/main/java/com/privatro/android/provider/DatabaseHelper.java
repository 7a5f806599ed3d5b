package com.privatro.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privatro.android.R;
import com.privatro.android.util.Logger;
import com.privatro.android.util.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Database Helper class
 * The prepackaged database is copied from the app assets; its asset name
 * has to be the same as the one defined in the final string
 * (for example privatro.db)
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	/**
	 * The context is kept for asset access, resources and preferences after construction.
	 */
	private Context context;

    // Database name
    private static final String DATABASE_NAME = "privatro.db";

    // Database schema version
    private static final int DATABASE_VERSION = 47;

    // Database path
    private static String databasePath = "";

    // Constructor
	public DatabaseHelper(Context context) {
		// SQLiteOpenHelper compares DATABASE_VERSION with the file's user_version to choose
		// onCreate or onUpgrade. ensureDatabase compares it with the stored "lastDB". Raising it
		// triggers both.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;

        // databasePath is static, so the most recently constructed helper sets it for every
        // instance.
        try {
            // This must be the directory SQLiteOpenHelper opens DATABASE_NAME from, because the
            // asset copy writes here. For example, dataDir "/data/data/app" gives
            // "/data/data/app/databases/privatro.db".
            databasePath = context.getApplicationInfo().dataDir + "/databases/";
        } catch (UnsupportedOperationException e) {
            // The path then stays "", so databaseExists checks a relative "privatro.db".
            Logger.log(TAG, "Cannot get application info. This is normal during testing.");
        }
	}

    // Check if the database already exists
    private boolean databaseExists() {
        // Only existence is checked; an empty or partly written file counts as present.
        File file = new File(databasePath + DATABASE_NAME);
        return file.exists();
    }

    // Copy the SQLite database stored in the assets to the
    // app internal folder
    private void copyDatabaseFromAssets() throws IOException {
        // This throws if no asset named DATABASE_NAME is packaged. FileOutputStream truncates, so
        // the file on disk is replaced whole.
        // Both streams are closed also when a write fails.
        String outFileName = databasePath + DATABASE_NAME;
        try (InputStream inputStream = context.getAssets().open(DATABASE_NAME);
             OutputStream outputStream = new FileOutputStream(outFileName)) {

            // We copy the entire file stored in assets
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream. A 3000-byte asset needs at least three passes: 1024,
            // 1024 and 952 bytes.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
        }
    }

    // Create database tables
    private void createTables(SQLiteDatabase database) {
        // Create one table for the products
        String sqlProducts = "CREATE TABLE IF NOT EXISTS products (";
        // Every statement here uses IF NOT EXISTS. After the asset copy, only tables missing from
        // the asset are added, and existing tables keep their columns even if these definitions
        // change.
        sqlProducts += ProductsContract.COLID+" TEXT, ";
        sqlProducts += ProductsContract.COLNAME+" TEXT, ";
        sqlProducts += ProductsContract.COLTEMPLATEID+" TEXT, ";
        sqlProducts += ProductsContract.COLISACTIVE+" INTEGER, ";
        sqlProducts += ProductsContract.COLCREATIONDATE+" INTEGER";
        sqlProducts += ");";
        database.execSQL(sqlProducts);

        // Create one table for the template
        String sqlTemplates = "CREATE TABLE IF NOT EXISTS templates (";
        sqlTemplates += TemplatesContract.COLID+" TEXT";
        sqlTemplates += ");";
        database.execSQL(sqlTemplates);

        // Create a table for color schemes
        String sqlColorSchemes = "CREATE TABLE IF NOT EXISTS color_schemes (";
        sqlColorSchemes += "colorSchemeId TEXT, ";
        sqlColorSchemes += "name TEXT, ";
        sqlColorSchemes += "previewUrl TEXT, ";
        sqlColorSchemes += "templateId TEXT, ";
        sqlColorSchemes += "isDefault INTEGER";
        sqlColorSchemes += ");";
        database.execSQL(sqlColorSchemes);

        // Create a table for colors
        String sqlColors = "CREATE TABLE IF NOT EXISTS colors (";
        sqlColors += ColorsContract.COLID+" TEXT, ";
        sqlColors += ColorsContract.COLNAME+" TEXT, ";
        sqlColors += ColorsContract.COLHEX+" TEXT, ";
        sqlColors += ColorsContract.COLCOLORSCHEMEID+" TEXT";
        sqlColors += ");";
        database.execSQL(sqlColors);

        // Create a table for variations
        String sqlVariations = "CREATE TABLE IF NOT EXISTS variations (";
        sqlVariations += VariationsContract.COLAUDIENCEID+" TEXT, ";
        sqlVariations += VariationsContract.COLCOLORSCHEMEID+" TEXT, ";
        sqlVariations += VariationsContract.COLTHEMEID+" TEXT, ";
        sqlVariations += VariationsContract.COLOCCASIONID+" TEXT, ";
        sqlVariations += VariationsContract.COLPRODUCTID+" TEXT";
        sqlVariations += ");";
        database.execSQL(sqlVariations);

        // Create a table for products types
        String sqlProductTypes = "CREATE TABLE IF NOT EXISTS product_types (";
        sqlProductTypes += ProductTypesContract.COLID+" TEXT, ";
        sqlProductTypes += ProductTypesContract.COLPRODUCTID+" TEXT";
        sqlProductTypes += ");";
        database.execSQL(sqlProductTypes);

        // Create a table for ad's
        String sqlAdvertisements = "CREATE TABLE IF NOT EXISTS advertisements (";
        sqlAdvertisements += "adId TEXT, ";
        sqlAdvertisements += "adTitle TEXT, ";
        sqlAdvertisements += "name TEXT, ";
        sqlAdvertisements += "adText TEXT, ";
        sqlAdvertisements += "adImage TEXT, ";
        sqlAdvertisements += "targetUrlWeb TEXT, ";
        sqlAdvertisements += "targetUrlApp TEXT, ";
        sqlAdvertisements += "buttonTitle TEXT, ";
        sqlAdvertisements += "toolbarText TEXT, ";
        sqlAdvertisements += "active INTEGER, ";
        sqlAdvertisements += "collectionId TEXT";
        sqlAdvertisements += ");";
        database.execSQL(sqlAdvertisements);

        // Create a table for collections
        String sqlCollections = "CREATE TABLE IF NOT EXISTS collections (";
        sqlCollections += "collectionId TEXT, ";
        sqlCollections += "description TEXT, ";
        sqlCollections += "name TEXT, ";
        sqlCollections += "cost NUMERIC, ";
        sqlCollections += "sortOrder INTEGER, ";
        sqlCollections += "twitterMessage TEXT, ";
        sqlCollections += "instragramMessage TEXT, ";
        sqlCollections += "private INTEGER, ";
        sqlCollections += "active INTEGER ,";
        sqlCollections += "creationDate INTEGER";
        sqlCollections += ");";
        database.execSQL(sqlCollections);

        // Create a table for collection products
        String sqlCollectionProds = "CREATE TABLE IF NOT EXISTS collection_products (";
        sqlCollectionProds += "productId TEXT, ";
        sqlCollectionProds += "collectionId TEXT";
        sqlCollectionProds += ");";
        database.execSQL(sqlCollectionProds);

        // Create a table for nav category
        String nav_category = "CREATE TABLE IF NOT EXISTS nav_category (";
        nav_category += NavCategoryContract.COLTITLE+" TEXT ";
        nav_category += ");";
        database.execSQL(nav_category);

        // Create a table for nav items
        String nav_items = "CREATE TABLE IF NOT EXISTS nav_items (";
        nav_items += NavItemsContract.COLID+" TEXT, ";
        nav_items += NavItemsContract.COLTITLE+" TEXT, ";
        // The column order differs from NavItemsContract.COLUMNS. Keep it identical to
        // temp_nav_items in createTempTables, because swapTempTables renames one over the other.
        nav_items += NavItemsContract.COLHIDEPRODUCTGROUP+" INTEGER DEFAULT 0, ";
        nav_items += NavItemsContract.COLCATTITLE+" TEXT, ";
        nav_items += NavItemsContract.COLPRODUCTGROUP+" TEXT, ";
        nav_items += NavItemsContract.COLSEARCHQUERY+" TEXT, ";
        nav_items += NavItemsContract.COLSEARCHTITLE+" INTEGER DEFAULT 0 ";
        nav_items += ");";
        database.execSQL(nav_items);

        // Create a table for occasions
        String occasions = "CREATE TABLE IF NOT EXISTS occasions (";
        occasions += OccasionsContract.COLNAVID+" TEXT, ";
        occasions += OccasionsContract.COLTITLE+" TEXT ";
        occasions += ");";
        database.execSQL(occasions);

        // Create a table for aliases
        String aliases = "CREATE TABLE IF NOT EXISTS aliases (";
        // These literal names equal the COLNAVID and COLTITLE strings of the occasions and hidden
        // aliases contracts. Renaming those constants would not change this table.
        aliases += "nav_item_id TEXT, ";
        aliases += "title TEXT ";
        aliases += ");";
        database.execSQL(aliases);

        // Create a table for hidden aliases
        String hiddenAliases = "CREATE TABLE IF NOT EXISTS hidden_aliases (";
        hiddenAliases += HiddenAliasesContract.COLNAVID+" TEXT, ";
        hiddenAliases += HiddenAliasesContract.COLTITLE+" TEXT ";
        hiddenAliases += ");";
        database.execSQL(hiddenAliases);

        // Create a table for card templates
        String templates = "CREATE TABLE IF NOT EXISTS card_templates (";
        templates += "nav_item_name TEXT, ";
        templates += "template_id INTEGER ";
        templates += ");";
        database.execSQL(templates);
    }

    /**
     * Call this before first database use. When the file is absent or the stored version is older,
     * the asset copy replaces the file, discarding anything written to the old one.
     */
    public void ensureDatabase() throws IOException {
        boolean initialized = databaseExists();
        long lastDatabaseVersion = PreferenceStore.getLong("lastDB", context);

        // Opening first creates the databases directory and an empty file; without it
        // FileOutputStream would throw. close() drops the handle so the next open reads the copied
        // file.
        if (lastDatabaseVersion < DATABASE_VERSION || !initialized) {
            // Empty database
            getReadableDatabase();
            close();

            // Copy versioned database
            copyDatabaseFromAssets();

            // Set up tables
            SQLiteDatabase database = getWritableDatabase();
            // If the copied file's user_version is below DATABASE_VERSION, this open runs onCreate
            // (for version 0) or onUpgrade first. With resetDb true, tables may then be dropped
            // and rebuilt before createTables runs.
            createTables(database);

            // The version is stored only after the copy and table setup succeed. An IOException
            // leaves the old value, so the next call copies again.
            PreferenceStore.setLong("lastDB", DATABASE_VERSION, context);
        }
    }

    /**
     * Each temp table is dropped first because these CREATE TABLE statements lack IF NOT EXISTS
     * and would fail on leftovers from an earlier run. Definitions must match createTables, since
     * swapTempTables renames them into place.
     */
    public void createTempTables(SQLiteDatabase database) {
        // Create a table for nav category
        database.execSQL("DROP TABLE IF EXISTS temp_nav_category;");
        String nav_category = "CREATE TABLE temp_nav_category (";
        nav_category += NavCategoryContract.COLTITLE+" TEXT ";
        nav_category += ");";
        database.execSQL(nav_category);

        // Create a table for nav items
        database.execSQL("DROP TABLE IF EXISTS temp_nav_items;");
        String nav_items = "CREATE TABLE temp_nav_items (";
        nav_items += NavItemsContract.COLID+" TEXT, ";
        nav_items += NavItemsContract.COLTITLE+" TEXT, ";
        nav_items += NavItemsContract.COLHIDEPRODUCTGROUP + " INTEGER DEFAULT 0, ";
        nav_items += NavItemsContract.COLCATTITLE+" TEXT, ";
        nav_items += NavItemsContract.COLPRODUCTGROUP + " TEXT, ";
        nav_items += NavItemsContract.COLSEARCHQUERY+" TEXT, ";
        nav_items += NavItemsContract.COLSEARCHTITLE + " INTEGER DEFAULT 0 ";
        nav_items += ");";
        database.execSQL(nav_items);

        // Create a table for occasions
        database.execSQL("DROP TABLE IF EXISTS temp_occasions;");
        String occasions = "CREATE TABLE temp_occasions (";
        occasions += OccasionsContract.COLNAVID+" TEXT, ";
        occasions += OccasionsContract.COLTITLE+" TEXT ";
        occasions += ");";
        database.execSQL(occasions);

        // Create a table for aliases
        database.execSQL("DROP TABLE IF EXISTS temp_aliases;");
        String aliases = "CREATE TABLE temp_aliases (";
        aliases += "nav_item_id TEXT, ";
        aliases += "title TEXT ";
        aliases += ");";
        database.execSQL(aliases);

        // Create a table for hidden aliases
        database.execSQL("DROP TABLE IF EXISTS temp_hidden_aliases;");
        String hiddenAliases = "CREATE TABLE temp_hidden_aliases (";
        hiddenAliases += HiddenAliasesContract.COLNAVID+" TEXT, ";
        hiddenAliases += HiddenAliasesContract.COLTITLE+" TEXT ";
        hiddenAliases += ");";
        database.execSQL(hiddenAliases);

        // Create a table for templates
        database.execSQL("DROP TABLE IF EXISTS temp_card_templates;");
        String templates = "CREATE TABLE temp_card_templates (";
        templates += "nav_item_name TEXT, ";
        templates += "template_id INTEGER ";
        templates += ");";
        database.execSQL(templates);
    }

    /**
     * Precondition: createTempTables has run on this database. Each live table is dropped before
     * its temp table is renamed, so a missing temp table makes the ALTER throw with the live table
     * already gone. Afterwards no temp_ table exists.
     */
    public void swapTempTables(SQLiteDatabase database) {
        // Swap category
        database.execSQL("DROP TABLE IF EXISTS nav_category;");
        database.execSQL("ALTER TABLE temp_nav_category RENAME TO nav_category;");

        // Swap items
        database.execSQL("DROP TABLE IF EXISTS nav_items;");
        database.execSQL("ALTER TABLE temp_nav_items RENAME TO nav_items;");

        // Swap occations
        database.execSQL("DROP TABLE IF EXISTS occasions;");
        database.execSQL("ALTER TABLE temp_occasions RENAME TO occasions;");

        // Swap aliases
        database.execSQL("DROP TABLE IF EXISTS aliases;");
        database.execSQL("ALTER TABLE temp_aliases RENAME TO aliases;");

        // Swap hidden aliases
        database.execSQL("DROP TABLE IF EXISTS hidden_aliases;");
        database.execSQL("ALTER TABLE temp_hidden_aliases RENAME TO hidden_aliases;");

        // Swap templates
        database.execSQL("DROP TABLE IF EXISTS card_templates;");
        database.execSQL("ALTER TABLE temp_card_templates RENAME TO card_templates;");
    }

	 @Override
	 public void onCreate(SQLiteDatabase database) {
         // With resetDb false, a fresh file gets no tables here; they come from the asset copy and
         // from createTables in ensureDatabase.
         if (context.getResources().getBoolean(R.bool.resetDb)) {
             Logger.log(TAG, "Resetting the database");
             createTables(database);
         }
	 }

     @Override
     public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
         // With resetDb false, a version change leaves every table as it is. The drop list covers
         // the same 15 tables createTables builds. temp_ tables are not dropped.
         if (context.getResources().getBoolean(R.bool.resetDb)) {
             Logger.log(TAG, "Upgrading the database");

             // Products
             database.execSQL("DROP TABLE IF EXISTS products;");

             // Templates
             database.execSQL("DROP TABLE IF EXISTS templates;");

             // Color schemes
             database.execSQL("DROP TABLE IF EXISTS color_schemes;");

             // Colors
             database.execSQL("DROP TABLE IF EXISTS colors;");

             // Variations
             database.execSQL("DROP TABLE IF EXISTS variations;");

             // Product types
             database.execSQL("DROP TABLE IF EXISTS product_types;");

             // Ad's
             database.execSQL("DROP TABLE IF EXISTS advertisements;");

             // Collections
             database.execSQL("DROP TABLE IF EXISTS collections;");

             // collection products
             database.execSQL("DROP TABLE IF EXISTS collection_products;");

             // nav category
             database.execSQL("DROP TABLE IF EXISTS nav_category;");

             // nav items
             database.execSQL("DROP TABLE IF EXISTS nav_items;");

             // Occasions
             database.execSQL("DROP TABLE IF EXISTS occasions;");

             // Aliases
             database.execSQL("DROP TABLE IF EXISTS aliases;");

             // Hidden Aliases
             database.execSQL("DROP TABLE IF EXISTS hidden_aliases;");

             // Template IDs
             database.execSQL("DROP TABLE IF EXISTS card_templates;");

             // Create all tables
             createTables(database);
         }
     }
}

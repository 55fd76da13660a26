/*
 * Keeps a local SQLite cache of shop data (products, curated lists, user lists, searches,
 * categories, reviews and links) and serves it through a content provider whose URIs a static
 * UriMatcher turns into integer codes. Lists and searches hold products only through rows in
 * mappings, whose relation column is 0 for curated lists, 1 for searches and 2 for user lists.
 * Triggers keep products.reference_count in step with the mappings that point at each product, and
 * cascade some deletes from a parent row to its dependents. query, insert, update and delete each
 * switch on the matched code, narrow the caller's selection with addFilter using the URI's last
 * segment, and then notify the URI. Most insert paths go through helpers that update an existing
 * row by its key and insert only when none is found, so repeated data overwrites rows instead of
 * duplicating them. The nested helper creates or upgrades the schema and can drop and rebuild it,
 * which the resetdb URI also triggers.
 */
package com.bn.nook.shop.common.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.bn.nook.constants.ShopItems;
import com.bn.nook.platform.PlatformIface;

/**
 * Each instance holds one database helper, created in onCreate, and every operation opens the
 * database through it.
 */
public class ShopProvider extends ContentProvider {
    private static final String TAG = ShopProvider.class.getSimpleName();

    private static final String DATABASE_NAME = "shop.db";
    /**
     * Raising this makes onUpgrade run, and its switch falls through from the stored version; a
     * change for version 74 goes in a new case 73 placed before default.
     */
    private static final int DATABASE_VERSION = 73;

    /**
     * _id holds the product's EAN, supplied by callers or by the products/# URI rather than
     * generated; reference_count is kept by the mapping triggers and seeded by insertProduct.
     */
    private static final String CREATE_TABLE_PRODUCTS = "CREATE TABLE products ("
            + "_id INTEGER PRIMARY KEY, "
            + "producttype INTEGER, "
            + "title TEXT, "
            + "seriestitle TEXT, "
            + "author TEXT, "
            + "avgrating REAL, "
            + "ratings INTEGER, "
            + "soldby TEXT, "
            + "publisher TEXT, "
            + "publishdate INTEGER, "
            + "file_size INTEGER, "
            + "onlineprice REAL, "
            + "listprice REAL, "
            + "salesrank INTEGER, "
            + "productcode TEXT, "
            + "formatcode TEXT, "
            + "pagecount INTEGER, "
            + "shortsynopsis TEXT, "
            + "editorial_reviews INTEGER, "
            + "customer_reviews INTEGER, "
            + "isfree INTEGER, "
            + "islendable INTEGER, "
            + "isrecent INTEGER, "
            + "iscoming INTEGER, "
            + "isbrowsable INTEGER, "
            + "browseable_minutes INTEGER, "
            + "available INTEGER, "
            + "sampleean INTEGER, "
            + "currentissuedate TEXT, "
            + "issueean INTEGER, "
            + "issueprice REAL, "
            + "subscription_ean INTEGER, "
            + "subscription_price REAL, "
            + "deliveryfrequency INTEGER, "
            + "deliveryfrequencystring TEXT, "
            + "subauthdisc_value REAL, "
            + "subauthdisc_type TEXT, "
            + "imgthumburl TEXT, "
            + "imgcoverurl TEXT, "
            + "age_range TEXT, "
            + "extra_version_code INTEGER, "
            + "extra_version_name TEXT, "
            + "extra_version_date INTEGER, "
            + "extra_screenshot_urls TEXT, "
            + "extra_supported_versions TEXT, "
            + "extra_requires_connectivity INTEGER, "
            + "extra_support_email TEXT, "
            + "extra_support_phone TEXT, "
            + "extra_support_url TEXT, "
            + "extra_footprint INTEGER, "
            + "timestamp INTEGER, "
            + "long_synopsis TEXT, "
            + "reference_count INTEGER,"
            + "is_compatible INTEGER NOT NULL DEFAULT 1, "
            + "pottermore_url TEXT)";

    /**
     * Each row links a parent to a product EAN in child_id; parent_id is TEXT because it holds a
     * curated list id, a search hash_id or a user list name depending on relation, and extra holds
     * the integer that insertListOrSearchProduct passes as position.
     */
    private static final String CREATE_TABLE_MAPPINGS = "CREATE TABLE mappings ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "relation INTEGER, "
            + "parent_id TEXT, "
            + "child_id TEXT, "
            + "extra INTEGER, "
            + "time_updated INTEGER)";

    private static final String CREATE_TABLE_CURATED_LISTS = "CREATE TABLE curated_lists ("
            + "_id INTEGER PRIMARY KEY, "
            + "name TEXT, "
            + "description TEXT, "
            + "root_id INTEGER, "
            + "result_count INTEGER, "
            + "position INTEGER, "
            + "expiration_date INTEGER, "
            + "do_not_delete INTEGER, "
            + "image_url TEXT, "
            + "department INTEGER, "
            + "display_type INTEGER)";

    /**
     * Parents of relation 2 mappings; the join matches parent_id against name, so the name acts as
     * the list's key.
     */
    private static final String CREATE_TABLE_USER_LISTS = "CREATE TABLE user_lists ("
            + "_id INTEGER PRIMARY KEY, "
            + "name TEXT, "
            + "category TEXT, "
            + "sync_with_cloud INTEGER)";

    /**
     * hash_id, not _id, identifies a search: inserts go through insertOrUpdate on hash_id and
     * relation 1 mappings point at it.
     */
    private static final String CREATE_TABLE_SEARCHES = "CREATE TABLE searches ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "hash_id TEXT, "
            + "timestamp INTEGER, "
            + "keyword TEXT, "
            + "query_type INTEGER, "
            + "sort_type INTEGER, "
            + "save_query INTEGER, "
            + "auto_search INTEGER, "
            + "expiration_date INTEGER, "
            + "result_count INTEGER )";

    /**
     * parent_category_id refers to another row of this same table, so categories form a tree that
     * delete_category prunes.
     */
    private static final String CREATE_TABLE_CATEGORIES = "CREATE TABLE categories ("
            + "_id INTEGER PRIMARY KEY, "
            + "name TEXT, "
            + "type INTEGER, "
            + "parent_category_id INTEGER,"
            + "child_count INTEGER, "
            + "expiration_date INTEGER,  "
            + "category_type INTEGER, "
            + "image_url TEXT, "
            + "rank INTEGER)";

    /**
     * ean ties a review to a product's _id; _id autoincrements, so duplicates are avoided only by
     * the content check in insertProductReview.
     */
    private static final String CREATE_TABLE_PRODUCT_REVIEWS = "CREATE TABLE reviews ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "review_id INTEGER, "
            + "ean INTEGER, "
            + "type INTEGER, "
            + "review TEXT, "
            + "header TEXT, "
            + "date INTEGER, "
            + "author TEXT, "
            + "rating INTEGER,"
            + "is_nook_friend INTEGER,"
            + "image_url TEXT,"
            + "account_id INTEGER)";

    /**
     * insertLink finds rows by url plus in_store, not by _id.
     */
    private static final String CREATE_TABLE_LINKS = "CREATE TABLE links ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "type INTEGER, "
            + "url STRING, "
            + "in_store INTEGER)";

    /**
     * Removing a curated list removes its relation 0 mappings, and each of those deletes fires
     * delete_product_mapping, which lowers the reference counts of the listed products.
     */
    private static final String CREATE_TRIGGER_DELETE_LIST = "CREATE TRIGGER delete_list DELETE ON curated_lists " 
            + "FOR EACH ROW BEGIN DELETE FROM mappings"
            + " WHERE relation=0"
            + " AND parent_id=OLD._id; END";

    /**
     * Same as delete_list for searches, but matched on hash_id because that is what relation 1
     * mappings store as parent_id.
     */
    private static final String CREATE_TRIGGER_DELETE_SEARCH = "CREATE TRIGGER delete_search DELETE ON searches " 
            + "FOR EACH ROW BEGIN DELETE FROM mappings"
            + " WHERE relation=1"
            + " AND parent_id=OLD.hash_id; END";

    /**
     * The product row itself stays even when its count reaches zero; only the counter changes.
     */
    private static final String CREATE_TRIGGER_DELETE_PRODUCT_MAPPING = "CREATE TRIGGER delete_product_mapping DELETE ON mappings " 
            + "FOR EACH ROW BEGIN UPDATE products"
            + " SET reference_count=(reference_count-1)"
            + " WHERE _id=OLD.child_id; END";

    /**
     * Fires on insert only, so updating a mapping does not change any count. If the product row
     * does not exist yet the UPDATE matches nothing, which is why insertProduct counts existing
     * mappings when it first inserts a product.
     */
    private static final String CREATE_TRIGGER_INSERT_MAPPING = "CREATE TRIGGER insert_mapping INSERT ON mappings " 
            + "FOR EACH ROW BEGIN UPDATE products"
            + " SET reference_count=(reference_count+1)"
            + " WHERE _id=NEW.child_id; END";

    /**
     * Deletes the rows whose parent_category_id equals the removed category's _id.
     */
    private static final String CREATE_TRIGGER_DELETE_CATEGORY = "CREATE TRIGGER delete_category DELETE ON categories " 
            + "FOR EACH ROW BEGIN DELETE FROM categories"
            + " WHERE OLD._id=parent_category_id; END";

    /**
     * Deleting a product deletes every review stored under its EAN.
     */
    private static final String CREATE_TRIGGER_DELETE_REVIEWS = "CREATE TRIGGER delete_reviews DELETE ON products " 
            + "FOR EACH ROW BEGIN DELETE FROM reviews"
            + " WHERE ean=OLD._id; END";

    /**
     * Prefixes only; the table or trigger name is appended at each use.
     */
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS ";
    private static final String DROP_TRIGGER = "DROP TRIGGER IF EXISTS ";

    /**
     * Trigger names used by dropTables.
     */
    private static final String TRIGGER_DELETE_LIST = "delete_list";
    private static final String TRIGGER_DELETE_SEARCH = "delete_search";
    private static final String TRIGGER_DELETE_REVIEWS = "delete_reviews";
    private static final String TRIGGER_DELETE_PRODUCT_MAPPING = "delete_product_mapping";
    private static final String TRIGGER_INSERT_MAPPING = "insert_mapping";
    private static final String TRIGGER_DELETE_CATEGORY = "delete_category";

    /**
     * LEFT OUTER JOIN keeps a mapping row even when its product or list row is missing, with those
     * columns reading as null; a bare _id in a projection or selection is ambiguous here because
     * all three tables have one.
     */
    private static final String TABLE_MAPPINGS_JOIN_CURATEDLISTS_PRODUCTS = "mappings LEFT OUTER JOIN " +
            "products ON child_id=products._id LEFT OUTER JOIN " +
            "curated_lists ON parent_id=curated_lists._id";

    /**
     * User lists join on name, matched as text against parent_id.
     */
    private static final String TABLE_MAPPINGS_JOIN_USERLISTS_PRODUCTS = "mappings LEFT OUTER JOIN " + 
            "products ON child_id=products._id LEFT OUTER JOIN " +
            "user_lists ON parent_id=name";

    /**
     * Searches join on hash_id rather than on their numeric _id.
     */
    private static final String TABLE_MAPPINGS_JOIN_SEARCHES_PRODUCTS = "mappings LEFT OUTER JOIN " + 
            "products ON child_id=products._id LEFT OUTER JOIN " +
            "searches ON parent_id=hash_id";

    /**
     * bulkInsert notifies whenever the row index is a multiple of this, so at rows 0, 10, 20 and
     * so on, and once more after the commit.
     */
    private static final int NOTIFY_INTERVAL = 10; // about every x rows, send notify to UI

    /**
     * Codes returned by sUriMatcher; every switch below compares exact values.
     */
    private static final int PRODUCTS = 50;
    private static final int PRODUCTS_WITH_EAN = 51;
    private static final int CURATED_LISTS = 10;
    private static final int CURATED_LISTS_WITH_ID = 11;
    private static final int CURATED_LIST_PRODUCTS = 12;
    private static final int CURATED_LIST_PRODUCTS_WITH_ID = 13;
    private static final int USER_LISTS = 20;
    private static final int USER_LIST_PRODUCTS = 22;
    private static final int SEARCHES = 30;
    private static final int SEARCH_PRODUCTS = 31;
    private static final int SEARCH_PRODUCTS_WITH_ID = 32;
    private static final int CATEGORIES = 40;
    private static final int CATEGORIES_WITH_ID = 41;
    private static final int PRODUCT_REVIEWS = 60;
    private static final int PRODUCT_REVIEWS_WITH_EAN = 61;
    private static final int LINKS = 70;
    private static final int MAPPINGS = 80;
    private static final int RESETDB = 100;

    /**
     * Filled in the static block at the end; an unmatched URI gives NO_MATCH, which reaches each
     * switch's default and throws IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * Set in onCreate and shared by every operation on this instance.
     */
    private ShopProviderDatabaseHelper mDBHelper;

    /**
     * Opens shop.db at DATABASE_VERSION and routes to onCreate or onUpgrade based on the version
     * stored in the file.
     */
    private static class ShopProviderDatabaseHelper extends SQLiteOpenHelper {
        public ShopProviderDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only for a database with no stored version; builds the full current schema and
            // seeds the two preloaded user lists.
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
            // Each case applies the change from its version to the next and falls through, so a
            // database at 63 runs every step from 63 to 72. A stored version below 61 matches no
            // case and reaches default, leaving the schema as it is; currentVersion is not read.
            try {
                switch (oldVersion) {
                case 61:
                    db.execSQL(DROP_TABLE + "links");
                    db.execSQL(CREATE_TABLE_LINKS);
                case 62:
                    db.execSQL("ALTER TABLE products ADD COLUMN deliveryfrequencystring TEXT");
                case 63:
                    db.execSQL("ALTER TABLE reviews ADD COLUMN header TEXT");
                    db.execSQL("ALTER TABLE reviews ADD COLUMN date INTEGER");
                    db.execSQL("ALTER TABLE reviews ADD COLUMN rating INTEGER");
                    db.execSQL("ALTER TABLE reviews ADD COLUMN author TEXT");
                    db.execSQL(CREATE_TRIGGER_DELETE_REVIEWS);
                case 64:
                    // Adds the extra_* columns for databases starting at 64; for a start at 65
                    // only the GOSSAMER branch below adds them.
                    addExtraColumns(db);
                case 65:
                    // The extra_* columns are added at this step only on GOSSAMER builds, and only
                    // when step 64 has not just added them.
                    if (PlatformIface.GOSSAMER && oldVersion == 65) {
                        addExtraColumns(db);
                    }
                    // Runs for every start at 65 or below, whichever branch the extra_* columns
                    // came from.
                    db.execSQL("ALTER TABLE products ADD COLUMN extra_version_date INTEGER");

                    db.execSQL("ALTER TABLE products ADD COLUMN age_range TEXT");
                case 66:
                    // A NOT NULL column can only be added with a non-null default, so existing
                    // rows get is_compatible 1.
                    if (!PlatformIface.GOSSAMER) {
                        db.execSQL("ALTER TABLE products ADD COLUMN is_compatible"
                                   + " INTEGER NOT NULL DEFAULT 1");
                    }
                case 67:
                    db.execSQL("ALTER TABLE products ADD COLUMN pottermore_url TEXT");
                case 68:
                case 69:
                    // Dropping and recreating discards every stored category and curated list,
                    // and the triggers on those tables, which are created again.
                    db.execSQL(DROP_TABLE + "categories");
                    db.execSQL(CREATE_TABLE_CATEGORIES);
                    db.execSQL(CREATE_TRIGGER_DELETE_CATEGORY);
                    db.execSQL(DROP_TABLE + "curated_lists");
                    db.execSQL(CREATE_TABLE_CURATED_LISTS);
                    db.execSQL(CREATE_TRIGGER_DELETE_LIST);
                case 70:
                case 71:
                    // The reviews table is rebuilt empty; delete_reviews is attached to products,
                    // so it is not dropped with reviews and keeps pointing at the new table.
                    db.execSQL(DROP_TABLE + "reviews");
                    db.execSQL(CREATE_TABLE_PRODUCT_REVIEWS);
                case 72:
                    // Last step; a database at 72 runs only this before default.
                    db.execSQL("ALTER TABLE products ADD COLUMN subauthdisc_value REAL");
                    db.execSQL("ALTER TABLE products ADD COLUMN subauthdisc_type TEXT");
                default:
                    break;
                }
            } catch (SQLiteException sqle) {
                // The exception is logged rather than rethrown, so opening the database still
                // succeeds after the rebuild.
                Log.e(TAG, "Error upgrading database: ", sqle);
                // A half-upgraded schema is not kept: the cache starts again at DATABASE_VERSION.
                dropTables(db);
                createTables(db);
            }
        }

        /**
         * Used by the 64 step and by the GOSSAMER branch at 65; running it twice on one database
         * would fail on a duplicate column and send onUpgrade to its rebuild path, which is why
         * the 65 branch checks oldVersion.
         */
        private static void addExtraColumns(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE products ADD COLUMN extra_version_code INTEGER");
            db.execSQL("ALTER TABLE products ADD COLUMN extra_version_name TEXT");
            db.execSQL("ALTER TABLE products ADD COLUMN extra_screenshot_urls TEXT");
            db.execSQL("ALTER TABLE products ADD COLUMN extra_supported_versions TEXT");
            db.execSQL("ALTER TABLE products ADD COLUMN extra_requires_connectivity INTEGER");
            db.execSQL("ALTER TABLE products ADD COLUMN extra_support_phone TEXT");
            db.execSQL("ALTER TABLE products ADD COLUMN extra_support_email TEXT");
            db.execSQL("ALTER TABLE products ADD COLUMN extra_support_url TEXT");
            db.execSQL("ALTER TABLE products ADD COLUMN extra_footprint INTEGER");
        }

        /**
         * Every table is created before any trigger, since each trigger is attached to one of
         * them, and the preloaded lists come last because they need user_lists.
         */
        public static void createTables(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_PRODUCTS);
            db.execSQL(CREATE_TABLE_MAPPINGS);
            db.execSQL(CREATE_TABLE_CURATED_LISTS);
            db.execSQL(CREATE_TABLE_USER_LISTS);
            db.execSQL(CREATE_TABLE_SEARCHES);
            db.execSQL(CREATE_TABLE_CATEGORIES);
            db.execSQL(CREATE_TABLE_PRODUCT_REVIEWS);
            db.execSQL(CREATE_TABLE_LINKS);
            db.execSQL(CREATE_TRIGGER_DELETE_LIST);
            db.execSQL(CREATE_TRIGGER_DELETE_SEARCH);
            db.execSQL(CREATE_TRIGGER_DELETE_PRODUCT_MAPPING);
            db.execSQL(CREATE_TRIGGER_INSERT_MAPPING);
            db.execSQL(CREATE_TRIGGER_DELETE_CATEGORY);
            db.execSQL(CREATE_TRIGGER_DELETE_REVIEWS);
            ShopProvider.insertPreloadedLists(db);
        }

        /**
         * Dropping a table also drops the triggers attached to it, so the DROP TRIGGER lines
         * usually find nothing; IF EXISTS keeps them from failing.
         */
        public static void dropTables(SQLiteDatabase db) {
            db.execSQL(DROP_TABLE + "products");
            db.execSQL(DROP_TABLE + "mappings");
            db.execSQL(DROP_TABLE + "curated_lists");
            db.execSQL(DROP_TABLE + "user_lists");
            db.execSQL(DROP_TABLE + "searches");
            db.execSQL(DROP_TABLE + "categories");
            db.execSQL(DROP_TABLE + "reviews");
            db.execSQL(DROP_TABLE + "links");
            db.execSQL(DROP_TRIGGER + TRIGGER_DELETE_LIST);
            db.execSQL(DROP_TRIGGER + TRIGGER_DELETE_SEARCH);
            db.execSQL(DROP_TRIGGER + TRIGGER_DELETE_PRODUCT_MAPPING);
            db.execSQL(DROP_TRIGGER + TRIGGER_INSERT_MAPPING);
            db.execSQL(DROP_TRIGGER + TRIGGER_DELETE_CATEGORY);
        }
    }

    /**
     * Seeds two user lists whose names act as their mapping keys, the first with sync_with_cloud 0
     * and the second with 1; a new ContentValues is built for the second so no key carries over.
     */
    private static void insertPreloadedLists(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("name", "Recently Viewed");
        values.put("category", "USERLIST");
        values.put("sync_with_cloud", Integer.valueOf(0));
        db.insert("user_lists", null, values);
        
        values = new ContentValues();
        values.put("name", "My Wishlist");
        values.put("category", "WISHLIST");
        values.put("sync_with_cloud", Integer.valueOf(1));
        db.insert("user_lists", null, values);      
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the file lazily, so schema creation or upgrade happens on the
        // first query or write, not here.
        mDBHelper = new ShopProviderDatabaseHelper(getContext());
        return true;
    }

    /**
     * Gives callers the same helper so they can open the database directly, without URI matching
     * or change notifications.
     */
    public SQLiteOpenHelper getDbHelper() {
        return mDBHelper;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI; no MIME types are declared.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Chooses the table or join for the URI, ANDs any id from the last path segment onto the
        // caller's selection, and ties the cursor to the URI for change notifications.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase readDb = mDBHelper.getReadableDatabase();
        String id;
        Cursor c = null;

        switch (sUriMatcher.match(uri)) {
        case CURATED_LISTS:
            qb.setTables("curated_lists");
            break;
        case CURATED_LISTS_WITH_ID:
            // The matcher's # accepts digits only, so parseLong fails only when the number is
            // beyond long range.
            long listId = Long.parseLong(uri.getLastPathSegment());
            selection = addFilter(selection, "_id", listId);
            qb.setTables("curated_lists");
            break;
        case CURATED_LIST_PRODUCTS:
            // Relation 0 keeps only curated-list mappings; without it the join would also return
            // search and user-list rows.
            selection = addFilter(selection, "relation", 0);
            qb.setTables(TABLE_MAPPINGS_JOIN_CURATEDLISTS_PRODUCTS);
            break;
        case CURATED_LIST_PRODUCTS_WITH_ID:
            listId = Long.parseLong(uri.getLastPathSegment());
            // parent_id is TEXT, and the long overload writes the id quoted, so list 42 gives
            // parent_id='42', compared as text.
            selection = addFilter(selection, "parent_id", listId);
            selection = addFilter(selection, "relation", 0);
            qb.setTables(TABLE_MAPPINGS_JOIN_CURATEDLISTS_PRODUCTS);
            break;
        case USER_LISTS:
            qb.setTables("user_lists");
            break;
        case USER_LIST_PRODUCTS:
            // There is no per-list URI for user lists; callers pick a list by putting parent_id in
            // their own selection.
            selection = addFilter(selection, "relation", 2);
            qb.setTables(TABLE_MAPPINGS_JOIN_USERLISTS_PRODUCTS);
            break;
        case SEARCHES:
            qb.setTables("searches");
            break;
        case SEARCH_PRODUCTS_WITH_ID:
            id = uri.getLastPathSegment();
            selection = addFilter(selection, "parent_id", id);
            selection = addFilter(selection, "relation", 1);
            qb.setTables(TABLE_MAPPINGS_JOIN_SEARCHES_PRODUCTS);
            break;
        case SEARCH_PRODUCTS:
            selection = addFilter(selection, "relation", 1);
            qb.setTables(TABLE_MAPPINGS_JOIN_SEARCHES_PRODUCTS);
            break;
        case PRODUCTS:
            qb.setTables("products");
            break;
        case PRODUCTS_WITH_EAN:
            selection = addFilter(selection, "_id", Long.parseLong(uri.getLastPathSegment()));
            qb.setTables("products");
            break;
        case PRODUCT_REVIEWS:
            qb.setTables("reviews");
            break;
        case PRODUCT_REVIEWS_WITH_EAN:
            selection = addFilter(selection, "ean", Long.parseLong(uri.getLastPathSegment()));
            qb.setTables("reviews");
            break;
        case MAPPINGS:
            qb.setTables("mappings");
            break;
        case CATEGORIES:
            qb.setTables("categories");
            break;
        case CATEGORIES_WITH_ID:
            long categoryId = Long.parseLong(uri.getLastPathSegment());
            selection = addFilter(selection, "_id", categoryId);
            qb.setTables("categories");
            break;
        case LINKS:
            qb.setTables("links");
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The added filters are inlined literals, so the caller's selectionArgs bind only the
        // placeholders in the caller's own selection.
        c = qb.query(readDb, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to this URI, so the notifyChange calls in insert, update, delete and
        // bulkInsert mark its data as changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        long rowId;
        Uri ret = null;
        String id;

        // Works on a copy, so the keys added and removed below never touch the caller's object; a
        // null argument becomes an empty set that the helpers then reject.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase writeDb = mDBHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
        case CURATED_LISTS:
            rowId = insertCuratedList(writeDb, values);
            // The helper returns either the new row id or, when it updated an existing list, that
            // list's _id.
            ret = ContentUris.withAppendedId(ShopItems.CuratedLists.CONTENT_URI, rowId);
            break;
        case CURATED_LISTS_WITH_ID:
            id = uri.getLastPathSegment();
            // The id from the URI overrides any _id already in the values.
            values.put("_id", Long.parseLong(id));
            rowId = insertCuratedList(writeDb, values);
            ret = ContentUris.withAppendedId(ShopItems.CuratedLists.CONTENT_URI, rowId);
            break;
        case CURATED_LIST_PRODUCTS:
            // rowId here is the mappings row id returned by insertListOrSearchProduct, appended to
            // the products content URI.
            rowId = insertListOrSearchProduct(writeDb, values, 0);
            ret = ContentUris.withAppendedId(ShopItems.Products.CONTENT_URI, rowId);
            break;
        case CURATED_LIST_PRODUCTS_WITH_ID:
            if (!values.containsKey("child_id")) {
                throw new IllegalArgumentException("List Product must contain EAN (ListProduct.EAN)");
            }
            // parent_id from the URI replaces any parent_id in the values.
            values.put("parent_id", Long.parseLong(uri.getLastPathSegment()));
            rowId = insertListOrSearchProduct(writeDb, values, 0);
            ret = ContentUris.withAppendedId(ShopItems.Products.CONTENT_URI, rowId);
            break;
        case USER_LISTS:
            rowId = insertUserList(writeDb, values);
            ret = ContentUris.withAppendedId(ShopItems.UserLists.CONTENT_URI, rowId);
            break;
        case USER_LIST_PRODUCTS:
            rowId = insertListOrSearchProduct(writeDb, values, 2);
            ret = ContentUris.withAppendedId(ShopItems.Products.CONTENT_URI, rowId);
            break;
        case SEARCHES:
            if (!values.containsKey("hash_id")) {
                throw new IllegalArgumentException("Search must contain HASH_ID (Searches.HASH_ID)");
            }
            // An existing search with this hash_id is updated in place and keeps its _id.
            rowId = insertOrUpdate(writeDb, "searches", values, new String[] { "hash_id" });
            ret = ContentUris.withAppendedId(ShopItems.Searches.CONTENT_URI, rowId);
            break;
        case SEARCH_PRODUCTS:
            rowId = insertListOrSearchProduct(writeDb, values, 1);
            ret = ContentUris.withAppendedId(ShopItems.Products.CONTENT_URI, rowId);
            break;
        case SEARCH_PRODUCTS_WITH_ID:
            if (!values.containsKey("child_id")) {
                throw new IllegalArgumentException("Search Product must contain EAN (SearchProduct.EAN)");
            }
            values.put("parent_id", uri.getLastPathSegment());
            rowId = insertListOrSearchProduct(writeDb, values, 1);
            ret = ContentUris.withAppendedId(ShopItems.Products.CONTENT_URI, rowId);
            break;
        case CATEGORIES:
            rowId = insertCategory(writeDb, values);
            ret = ContentUris.withAppendedId(ShopItems.Categories.CONTENT_URI, rowId);
            break;
        case CATEGORIES_WITH_ID:
            // The id in this URI is not written into the values, so _id must still be present for
            // insertCategory.
            if (!values.containsKey("parent_category_id")) {
                throw new IllegalArgumentException("Category must contain parent category id (Categories.PARENT_CATEGORY_ID).  Use Categories.ID_ROOT for root-level categories");
            }
            rowId = insertCategory(writeDb, values);
            ret = ContentUris.withAppendedId(ShopItems.Categories.CONTENT_URI, rowId);
            break;
        case PRODUCTS:
            rowId = insertProduct(writeDb, values);
            ret = ContentUris.withAppendedId(ShopItems.Products.CONTENT_URI, rowId);
            break;
        case PRODUCTS_WITH_EAN:
            id = uri.getLastPathSegment();
            values.put("_id", Long.parseLong(id));
            rowId = insertProduct(writeDb, values);
            ret = ContentUris.withAppendedId(ShopItems.Products.CONTENT_URI, rowId);
            break;
        case PRODUCT_REVIEWS:
            rowId = insertProductReview(writeDb, values);
            ret = ContentUris.withAppendedId(ShopItems.ProductReviews.CONTENT_URI, rowId);
            break;
        case PRODUCT_REVIEWS_WITH_EAN:
            // Reviews posted to a product URI skip insertProductReview, so no duplicate check
            // runs; the ean comes from the URI and overrides any in the values.
            if (!values.containsKey("type")) {
                throw new IllegalArgumentException("ProductReview must contain type (ProductReviews.TYPE)--customer or editorial");
            }
            if (!values.containsKey("review")) {
                throw new IllegalArgumentException("ProductReview must contain the review (ProductReviews.REVIEW)");
            }

            id = uri.getLastPathSegment();
            values.put("ean", Long.parseLong(id));

            rowId = writeDb.insert("reviews", null, values);
            ret = ContentUris.withAppendedId(ShopItems.ProductReviews.CONTENT_URI, rowId);
            break;
        case MAPPINGS:
            rowId = insertMapping(writeDb, values);
            ret = ContentUris.withAppendedId(ShopItems.Mappings.CONTENT_URI, rowId);
            break;
        case LINKS:
            rowId = insertLink(writeDb, values);
            ret = ContentUris.withAppendedId(ShopItems.Links.CONTENT_URI, rowId);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Only the requested URI is notified.
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Codes without a case here (the list and search product codes and resetdb) reach default
        // and throw; mapping rows are changed through the mappings URI instead.
        SQLiteDatabase writeDb = mDBHelper.getWritableDatabase();
        int ret = 0;

        switch (sUriMatcher.match(uri)) {
        case CURATED_LISTS:
            ret = writeDb.update("curated_lists", values, selection, selectionArgs);
            break;
        case CURATED_LISTS_WITH_ID:
            selection = addFilter(selection, "_id", Long.parseLong(uri.getLastPathSegment()));
            ret = writeDb.update("curated_lists", values, selection, selectionArgs);
            break;
        case USER_LISTS:
            ret = writeDb.update("user_lists", values, selection, selectionArgs);
            break;
        case SEARCHES:
            ret = writeDb.update("searches", values, selection, selectionArgs);
            break;
        case PRODUCTS:
            ret = writeDb.update("products", values, selection, selectionArgs);
            break;
        case PRODUCTS_WITH_EAN:
            selection = addFilter(selection, "_id", Long.parseLong(uri.getLastPathSegment()));
            ret = writeDb.update("products", values, selection, selectionArgs);
            break;
        case MAPPINGS:
            ret = writeDb.update("mappings", values, selection, selectionArgs);
            // Changing mappings changes what the three joined product views return, so their base
            // URIs are notified as well.
            getContext().getContentResolver().notifyChange(ShopItems.CuratedListProducts.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(ShopItems.UserListProducts.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(ShopItems.SearchProducts.CONTENT_URI, null);
            break;
        case CATEGORIES:
            ret = writeDb.update("categories", values, selection, selectionArgs);
            break;
        case CATEGORIES_WITH_ID:
            selection = addFilter(selection, "_id", Long.parseLong(uri.getLastPathSegment()));
            ret = writeDb.update("categories", values, selection, selectionArgs);
            break;
        case PRODUCT_REVIEWS:
            ret = writeDb.update("reviews", values, selection, selectionArgs);
            break;
        case PRODUCT_REVIEWS_WITH_EAN:
            selection = addFilter(selection, "ean", Long.parseLong(uri.getLastPathSegment()));
            ret = writeDb.update("reviews", values, selection, selectionArgs);
            break;
        case LINKS:
            ret = writeDb.update("links", values, selection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase writeDb = mDBHelper.getWritableDatabase();

        long id;
        // Starts at -1, but every matched case assigns it before returning.
        int ret = -1;

        switch (sUriMatcher.match(uri)) {
        case CURATED_LISTS:
            ret = writeDb.delete("curated_lists", selection, selectionArgs);
            break;
        case CURATED_LISTS_WITH_ID:
            id = Long.parseLong(uri.getLastPathSegment());
            selection = addFilter(selection, "_id", id);

            // Also deletes the list's relation 0 mappings directly, while the delete_list trigger
            // does the same for each list row removed.
            ret = writeDb.delete("curated_lists", selection, selectionArgs);
            writeDb.delete("mappings",
                    "parent_id=" + id + " AND relation=0", null);
            break;
        case CURATED_LIST_PRODUCTS:
            selection = addFilter(selection, "relation", 0);
            // Deletes mapping rows only; the products remain and their reference_count falls
            // through delete_product_mapping.
            ret = writeDb.delete("mappings", selection, selectionArgs);
            break;
        case CURATED_LIST_PRODUCTS_WITH_ID:
            selection = addFilter(selection, "relation", 0);
            selection = addFilter(selection, "parent_id", Long.parseLong(uri.getLastPathSegment()));
            ret = writeDb.delete("mappings", selection, selectionArgs);
            break;
        case USER_LISTS:
            ret = writeDb.delete("user_lists", selection, selectionArgs);
            break;
        case USER_LIST_PRODUCTS:
            selection = addFilter(selection, "relation", 2);
            ret = writeDb.delete("mappings", selection, selectionArgs);
            break;
        case SEARCHES:
            ret = writeDb.delete("searches", selection, selectionArgs);
            break;
        case SEARCH_PRODUCTS_WITH_ID:
            selection = addFilter(selection, "relation", 1);
            selection = addFilter(selection, "parent_id", uri.getLastPathSegment());
            ret = writeDb.delete("mappings", selection, selectionArgs);
            break;
        case SEARCH_PRODUCTS:
            selection = addFilter(selection, "relation", 1);
            ret = writeDb.delete("mappings", selection, selectionArgs);
            break;
        case PRODUCTS:
            ret = writeDb.delete("products", selection, selectionArgs);
            break;
        case PRODUCTS_WITH_EAN:
            selection = addFilter(selection, "_id", Long.parseLong(uri.getLastPathSegment()));
            ret = writeDb.delete("products", selection, selectionArgs);
            break;
        case MAPPINGS:
            ret = writeDb.delete("mappings", selection, selectionArgs);
            getContext().getContentResolver().notifyChange(ShopItems.CuratedListProducts.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(ShopItems.UserListProducts.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(ShopItems.SearchProducts.CONTENT_URI, null);
            break;
        case CATEGORIES:
            ret = writeDb.delete("categories", selection, selectionArgs);
            break;
        case CATEGORIES_WITH_ID:
            selection = addFilter(selection, "_id", Long.parseLong(uri.getLastPathSegment()));
            ret = writeDb.delete("categories", selection, selectionArgs);
            break;
        case PRODUCT_REVIEWS:
            ret = writeDb.delete("reviews", selection, selectionArgs);
            break;
        case PRODUCT_REVIEWS_WITH_EAN:
            selection = addFilter(selection, "ean", Long.parseLong(uri.getLastPathSegment()));
            ret = writeDb.delete("reviews", selection, selectionArgs);
            break;
        case LINKS:
            ret = writeDb.delete("links", selection, selectionArgs);
            break;
        case RESETDB:
            // Rebuilds an empty schema with the two preloaded user lists and reports 1 however
            // many rows were removed.
            ShopProviderDatabaseHelper.dropTables(writeDb);
            ShopProviderDatabaseHelper.createTables(writeDb);
            Log.i(TAG, "Reset Database");
            ret = 1;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;
    }

    /**
     * Appends column=value with AND, or returns the condition alone when the selection is null or
     * empty; for id abc and an empty selection this gives parent_id='abc'.
     */
    private static String addFilter(String selection, String column, String value) {
        String ret = selection;
        // value is quoted and escaped so it can't break out of the literal
        String escaped = DatabaseUtils.sqlEscapeString(String.valueOf(value));
        if (ret != null && ret.length() > 0) {
            ret = selection + " AND " + column + "=" + escaped;
        } else {
            ret = column + "=" + escaped;
        }
        return ret;
    }

    /**
     * Writes the number as a quoted literal, so 42 gives _id='42'; SQLite's type affinity compares
     * it as a number against INTEGER columns and as text against the TEXT parent_id.
     */
    private static String addFilter(String selection, String column, long value) {
        String ret = selection;
        if (ret != null && ret.length() > 0) {
            ret = selection + " AND " + column + "='" + value + "'";
        } else {
            ret = column + "='" + value + "'";
        }
        return ret;
    }

    /**
     * Builds k1=? AND k2=? from lookupIds with arguments from values, updates every matching row
     * and returns the first match's _id, or inserts and returns the new row id (-1 if the insert
     * fails). A missing key becomes the string null through String.valueOf.
     */
    private static long insertOrUpdate(SQLiteDatabase db, String table, ContentValues values, String[] lookupIds) {
        Cursor c = null;
        try {
            StringBuilder wf = new StringBuilder();
            String[] whereArgs = new String[lookupIds.length];
            for (int i = 0; i < lookupIds.length; i++) {
                String lookup = lookupIds[i];
                wf.append(lookup).append("=?");
                whereArgs[i] = String.valueOf(values.get(lookupIds[i]));
                if (i < lookupIds.length - 1) {
                    wf.append(" AND ");
                }
            }
            String where = wf.toString();

            c = db.query(table, new String[] { "_id" }, where, whereArgs, null, null, null);

            long id;
            // No match means this is a new key, so the values are inserted whole.
            if (c == null || c.getCount() <= 0) {
                id = db.insert(table, null, values);
            } else {
                db.update(table, values, where, whereArgs);
                c.moveToFirst();
                id = c.getLong(0);
            }
            return id;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public int bulkInsert(Uri url, ContentValues[] values) {
        SQLiteDatabase writeDb;

        int match = sUriMatcher.match(url);

        // Only the four codes bulkInsertCompatible accepts take this path; the rest use
        // ContentProvider's default, which calls insert once per row.
        if (!bulkInsertCompatible(match)) {
            return super.bulkInsert(url, values);
        }

        writeDb = mDBHelper.getWritableDatabase();
        try {
            writeDb.beginTransaction();
            // values[i] is passed without copying, so insertListOrSearchProduct removes parent_id,
            // child_id and extra from the caller's objects.
            for (int i = 0; i < values.length; i++) {
                switch (match) {
                case CURATED_LIST_PRODUCTS:
                    insertListOrSearchProduct(writeDb, values[i], 0);
                    break;
                case CURATED_LISTS:
                    insertCuratedList(writeDb, values[i]);
                    break;
                case SEARCH_PRODUCTS:
                    insertListOrSearchProduct(writeDb, values[i], 1);
                    break;
                case PRODUCT_REVIEWS:
                    insertProductReview(writeDb, values[i]);
                    break;
                case CATEGORIES:
                    insertCategory(writeDb, values[i]);
                    break;
                case MAPPINGS:
                    insertMapping(writeDb, values[i]);
                    break;
                default:
                    break;
                }

                if (i % NOTIFY_INTERVAL == 0) {
                    getContext().getContentResolver().notifyChange(url, null);
                }
            }
            writeDb.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(url, null);
        } finally {
            writeDb.endTransaction();
        }

        // Reports the input length even when helpers updated existing rows instead of inserting.
        return values.length;
    }

    /**
     * Checks ean, type and review, then either inserts directly or first looks for an identical
     * review and returns its id.
     */
    private static long insertProductReview(SQLiteDatabase db, ContentValues values) {
        long ret;

        if (!values.containsKey("ean")) {
            throw new IllegalArgumentException("ProductReview must contain ean (ProductReviews.EAN)");
        }
        if (!values.containsKey("type")) {
            throw new IllegalArgumentException("ProductReview must contain type (ProductReviews.TYPE)--customer or editorial");
        }
        if (!values.containsKey("review")) {
            throw new IllegalArgumentException("ProductReview must contain the review (ProductReviews.REVIEW)");
        }

        int type = values.getAsInteger("type");
        // Reviews of this type, and reviews without an author or header, which can't be bound to
        // the duplicate check, are always inserted without it.
        if (type == 1 || values.getAsString("author") == null || values.getAsString("header") == null) {
            // reviews of this type, and reviews without an author or header, which can't be bound
            // to the duplicate check, are always inserted without it
            ret = db.insert("reviews", null, values);
        } else {
            // type and date are inlined rather than bound; a missing date gives date=null, which
            // matches no row in SQL, so such a review is always inserted.
            String where = "ean=? AND type=" + type + " AND author=? AND date=" + values.getAsLong("date")
                    + " AND review=? AND header=?";
            String[] whereArgs = new String[] {
                values.getAsString("ean"),
                values.getAsString("author"),
                values.getAsString("review"),
                values.getAsString("header")
            };

            Cursor c = db.query("reviews", new String[] { "_id" }, where, whereArgs, null, null, null);
            try {
                // An identical stored review returns its existing row id instead of a second copy.
                if (!c.moveToFirst()) {
                    ret = db.insert("reviews", null, values);
                } else {
                    ret = c.getLong(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return ret;
    }

    /**
     * Decides which codes bulkInsert handles in its own transaction.
     */
    private static boolean bulkInsertCompatible(int match) {
        return match == CURATED_LIST_PRODUCTS || match == SEARCH_PRODUCTS || match == CATEGORIES || match == CURATED_LISTS;
    }

    /**
     * Requires name because it is the key that relation 2 mappings use; sync_with_cloud defaults
     * to 0 and category to USERLIST. There is no name lookup, so a repeated name inserts another
     * row.
     */
    private static long insertUserList(SQLiteDatabase db, ContentValues values) {
        if (!values.containsKey("name")) {
            throw new IllegalArgumentException("Product must contain ean (Products.EAN)");
        }

        if (!values.containsKey("sync_with_cloud")) {
            values.put("sync_with_cloud", Integer.valueOf(0));
        }
        
        if (!values.containsKey("category")) {
            values.put("category", "USERLIST");
        }
        
        return db.insert("user_lists", null, values);
    }

    /**
     * Upsert by _id: updates first and inserts only when no row changed. do_not_delete defaults to
     * 0 only on insert, so an update without it leaves the stored flag as it was.
     */
    private static long insertCuratedList(SQLiteDatabase db, ContentValues values) {
        long ret;

        if (!values.containsKey("_id")) {
            throw new IllegalArgumentException("List must contain ID (Lists.LIST_ID)");
        }

        // first try update:
        String where = "_id=" + values.getAsInteger("_id");
        int updatedRows = db.update("curated_lists", values, where, null);

        if (updatedRows > 0) {
            // updated existing item
            ret = values.getAsLong("_id");
        } else {
            // didn't update existing item, so insert
            if (!values.containsKey("do_not_delete")) {
                values.put("do_not_delete", Integer.valueOf(0));
            }

            ret = db.insert("curated_lists", null, values);
        }
        return ret;
    }

    /**
     * Upsert by _id, which holds the EAN, and requires a title too. On first insert,
     * reference_count is set to the number of mappings already pointing at the EAN, because
     * insert_mapping could not raise the count of a row that did not exist yet.
     */
    private static long insertProduct(SQLiteDatabase db, ContentValues values) {
        long ret;

        if (!values.containsKey("_id")) {
            throw new IllegalArgumentException("Product must contain ean (Products.EAN)");
        }
        if (!values.containsKey("title")) {
            throw new IllegalArgumentException("Product must contain title (Products.TITLE)");
        }

        // first try update:
        String where = "_id=?";
        String[] whereArgs = new String[] { String.valueOf(values.getAsString("_id")) };
        int updatedRows = db.update("products", values, where, whereArgs);

        if (updatedRows > 0) {
            // updated existing item
            ret = values.getAsLong("_id");
        } else {
            // didn't update existing item, so insert with the current number of mappings
            Cursor refCountCursor = db.query("mappings", new String[] { "_id" }, "child_id=?", whereArgs, null, null, null);
            // moveToFirst is false only for zero rows, so either branch stores the mapping count;
            // one earlier search mapping gives reference_count 1.
            if (refCountCursor.moveToFirst()) {
                values.put("reference_count", refCountCursor.getCount());
            } else {
                values.put("reference_count", 0);
            }
            refCountCursor.close();
            ret = db.insert("products", null, values);
        }

        return ret;
    }

    /**
     * Requires type, url and in_store, and treats url plus in_store as the key; an update returns
     * -1 instead of a row id, so the URI built from it in insert ends in -1.
     */
    private static long insertLink(SQLiteDatabase db, ContentValues values) {
        long ret;

        if (!values.containsKey("type")) {
            throw new RuntimeException("Link must contain TYPE (Links.TYPE)");
        }

        if (!values.containsKey("url")) {
            throw new RuntimeException("Link must contain URL (Links.URL)");
        }

        if (!values.containsKey("in_store")) {
            throw new RuntimeException("Link must contain IN_STORE flag (Links.IN_STORE)");
        }

        // first try update:
        String where = "url=" + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString("url")));
        where += " AND in_store=" + values.getAsInteger("in_store");
        int updatedRows = db.update("links", values, where, null);

        if (updatedRows > 0) {
            // updated existing item
            ret = -1;
        } else {
            ret = db.insert("links", null, values);
        }

        return ret;
    }

    /**
     * Requires _id, parent_category_id and type; looks the _id up first, then updates or inserts
     * and returns the _id for an existing row.
     */
    private static long insertCategory(SQLiteDatabase db, ContentValues values) {
        long ret;

        if (!values.containsKey("_id")) {
            throw new IllegalArgumentException("Category must contain id (Categories._ID).");
        }

        if (!values.containsKey("parent_category_id")) {
            throw new IllegalArgumentException("Category must contain parent category id (Categories.PARENT_CATEGORY_ID).  Use Categories.ID_ROOT for root-level categories");
        }

        if (!values.containsKey("type")) {
            throw new IllegalArgumentException("Category must contain type (Categories.TYPE), e.g. Product.TYPE_EBOOK");
        }

        String where = "_id=" + values.getAsInteger("_id");
        Cursor c = db.query("categories", new String[] { "_id" }, where, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                // update existing item
                db.update("categories", values, where, null);
                ret = values.getAsLong("_id");
            } else {
                ret = db.insert("categories", null, values);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ret;
    }

    /**
     * Writes the mapping first and then the product from what remains of the values, which must
     * carry the product's _id and title or insertProduct throws; outside bulkInsert's transaction
     * the mapping already written stays.
     */
    private static long insertListOrSearchProduct(SQLiteDatabase db, ContentValues values, int relation) {
        if (!values.containsKey("parent_id")) {
            throw new IllegalArgumentException("List/Search Product must contain list id (ListProduct.LIST_ID");
        }
        if (!values.containsKey("child_id")) {
            throw new IllegalArgumentException("List/Search Product must contain EAN (ListProduct.EAN)");
        }
        // A missing extra is passed as null and stored as null.
        long id = insertMapping(db, relation, values.getAsString("parent_id"),
                values.getAsString("child_id"), values.getAsInteger("extra"));

        // remove the mapping keys so only product columns remain
        values.remove("extra");
        values.remove("parent_id");
        values.remove("child_id");

        // Copies the remaining values so insertProduct's reference_count key stays off the
        // caller's object.
        ContentValues productValues = new ContentValues(values);
        insertProduct(db, productValues);

        return id;
    }

    /**
     * Upsert keyed by child_id, parent_id and relation, so through this path a product appears at
     * most once per list or search; an update refreshes extra and time_updated without firing
     * insert_mapping, so the count stays correct.
     */
    private static long insertMapping(SQLiteDatabase db, ContentValues mappingCV) {
        if (!mappingCV.containsKey("parent_id")) {
            throw new IllegalArgumentException("Mapping must contain parent id (Mappings.PARENT_ID)");
        }
        if (!mappingCV.containsKey("child_id")) {
            throw new IllegalArgumentException("Mapping must contain child id (Mappings.CHILD_ID)");
        }
        if (!mappingCV.containsKey("relation")) {
            throw new IllegalArgumentException("Mapping must contain relation (Mappings.RELATION)");
        }

        String parentId = mappingCV.getAsString("parent_id");
        String childId = mappingCV.getAsString("child_id");
        int relation = mappingCV.getAsInteger("relation");

        long ret = -1;

        String where = "child_id=?";
        where += " AND parent_id=?";
        where += " AND relation=" + relation;
        String[] whereArgs = new String[] { String.valueOf(childId), String.valueOf(parentId) };

        Cursor c = db.query("mappings", null, where, whereArgs, null, null, null);
        try {
            // Defaults to the current time in milliseconds, set on updates as well as inserts.
            if (!mappingCV.containsKey("time_updated")) {
                mappingCV.put("time_updated", System.currentTimeMillis());
            }

            if (c.moveToFirst()) {
                db.update("mappings", mappingCV, where, whereArgs);
                // Column 0 is _id because the query selects every column and mappings defines _id
                // first.
                ret = c.getLong(0); // _id
            } else {
                ret = db.insert("mappings", null, mappingCV);
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ret;
    }

    /**
     * Builds the mapping values for insertListOrSearchProduct; position becomes the extra column.
     */
    private static long insertMapping(SQLiteDatabase db, int relation, String parentId, String childId, Integer position) {
        ContentValues cv = new ContentValues();
        cv.put("parent_id", parentId);
        cv.put("child_id", childId);
        cv.put("extra", position);
        cv.put("relation", relation);
        return insertMapping(db, cv);
    }

    static {
        // # accepts only digits and * any text, which is why search_products/ takes hash strings
        // while lists, categories, reviews and products take numeric ids.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.bn.nook.shop", "curated_lists", CURATED_LISTS);
        sUriMatcher.addURI("com.bn.nook.shop", "curated_lists/#", CURATED_LISTS_WITH_ID);
        sUriMatcher.addURI("com.bn.nook.shop", "curated_list_products", CURATED_LIST_PRODUCTS);
        sUriMatcher.addURI("com.bn.nook.shop", "curated_list_products/#", CURATED_LIST_PRODUCTS_WITH_ID);
        sUriMatcher.addURI("com.bn.nook.shop", "user_lists", USER_LISTS);
        sUriMatcher.addURI("com.bn.nook.shop", "user_list_products", USER_LIST_PRODUCTS);
        // The path search, not searches, maps to SEARCHES.
        sUriMatcher.addURI("com.bn.nook.shop", "search", SEARCHES);
        sUriMatcher.addURI("com.bn.nook.shop", "search_products", SEARCH_PRODUCTS);
        sUriMatcher.addURI("com.bn.nook.shop", "search_products/*", SEARCH_PRODUCTS_WITH_ID);
        sUriMatcher.addURI("com.bn.nook.shop", "categories", CATEGORIES);
        sUriMatcher.addURI("com.bn.nook.shop", "categories/#", CATEGORIES_WITH_ID);
        sUriMatcher.addURI("com.bn.nook.shop", "product_reviews", PRODUCT_REVIEWS);
        sUriMatcher.addURI("com.bn.nook.shop", "product_reviews/#", PRODUCT_REVIEWS_WITH_EAN);
        sUriMatcher.addURI("com.bn.nook.shop", "products", PRODUCTS);
        sUriMatcher.addURI("com.bn.nook.shop", "products/#", PRODUCTS_WITH_EAN);
        sUriMatcher.addURI("com.bn.nook.shop", "mappings", MAPPINGS);
        sUriMatcher.addURI("com.bn.nook.shop", "links", LINKS);
        sUriMatcher.addURI("com.bn.nook.shop", "resetdb", RESETDB);
    }
}

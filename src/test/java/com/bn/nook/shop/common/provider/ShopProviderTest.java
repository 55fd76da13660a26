/*
 * Checks ShopProvider's tables and triggers, both through a ContentResolver and through a provider
 * set up directly. The first test writes a search and its products, reads them back through the
 * search's own path with the search's result_count joined in, and checks that product reference
 * counts rise with each mapping and fall to zero once the search is deleted. The second rewrites
 * the database into the shape version 69 left and reopens it so that the upgrade runs, then checks
 * that deleting a parent category or curated list still removes its children. The third covers the
 * wishlist's category column and a review stored without an author.
 */
package com.bn.nook.shop.common.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bn.nook.constants.ShopItems;
import com.bn.nook.shop.common.cloud.WishListHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShopProviderTest {

    /**
     * Builds one mapping row: parent_id is the owner (a search hash, or a curated list id in the
     * upgrade test), child_id and _id are both the EAN, and title feeds the product row.
     */
    private static ContentValues searchProduct(String hash, String ean, String title) {
        ContentValues cv = new ContentValues();
        cv.put("parent_id", hash);
        cv.put("child_id", ean);
        cv.put("extra", 0);
        cv.put("_id", ean);
        cv.put("title", title);
        return cv;
    }

    /**
     * Returns the row count and closes the cursor, so the cursors made inside assertions are not
     * left open.
     */
    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void searchProductsAreReadBackAndGoWithTheirSearch() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

        ContentValues search = new ContentValues();
        search.put("hash_id", "h1");
        search.put("keyword", "dragons");
        search.put("result_count", 2);
        cr.insert(ShopItems.Searches.CONTENT_URI, search);
        cr.bulkInsert(ShopItems.SearchProducts.CONTENT_URI, new ContentValues[] {
                searchProduct("h1", "9780000000011", "Dragon One"),
                searchProduct("h1", "9780000000028", "Dragon Two") });

        // Appending the hash id limits queries on this path to that one search's products.
        Uri products = Uri.withAppendedPath(ShopItems.SearchProducts.CONTENT_URI, "h1");
        // Sorting by title puts Dragon One first; result_count comes from the search row and is 2.
        Cursor c = cr.query(products, new String[] { "child_id", "title", "result_count" }, null, null, "title");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("9780000000011", c.getString(0));
        assertEquals("Dragon One", c.getString(1));
        assertEquals(2, c.getInt(2));
        c.close();

        Cursor refs = cr.query(ShopItems.Products.CONTENT_URI, new String[] { "reference_count" }, null, null, null);
        refs.moveToFirst();
        // The product in the first row shows one reference, from its single mapping.
        assertEquals(1, refs.getInt(0));
        refs.close();

        // the search's own path takes its text hash id for a new product and for a delete
        cr.insert(products, searchProduct("h1", "9780000000035", "Dragon Three"));
        assertEquals(3, count(cr.query(products, null, null, null, null)));
        // A delete through the same path removes only that one mapping and returns 1.
        assertEquals(1, cr.delete(products, "child_id=?", new String[] { "9780000000035" }));

        // the delete_search trigger drops the mappings, and delete_product_mapping the counts
        cr.delete(ShopItems.Searches.CONTENT_URI, "hash_id=?", new String[] { "h1" });
        assertEquals(0, count(cr.query(products, null, null, null, null)));
        // All three product rows stay, each back at zero references, including Dragon Three, whose
        // mapping had already been deleted.
        assertEquals(3, count(cr.query(ShopItems.Products.CONTENT_URI, null, "reference_count=0", null, null)));
    }

    @Test
    public void anUpgradeFromVersion69KeepsDeletesCascading() {
        Context context = RuntimeEnvironment.getApplication();
        // A first query makes the provider create shop.db at its current version, so the file
        // exists before it is edited.
        context.getContentResolver().query(ShopItems.Categories.CONTENT_URI, null, null, null, null).close();
        // the database as version 69 left it: without the columns that version 72 adds
        SQLiteDatabase old = SQLiteDatabase.openDatabase(context.getDatabasePath("shop.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Dropping the two columns and setting the version to 69 makes the next open run the
        // upgrade from that version.
        old.execSQL("ALTER TABLE products DROP COLUMN subauthdisc_value");
        old.execSQL("ALTER TABLE products DROP COLUMN subauthdisc_type");
        old.setVersion(69);
        old.close();

        // A new provider opens the edited file and upgrades it.
        ShopProvider upgraded = Robolectric.setupContentProvider(ShopProvider.class);
        upgraded.insert(ShopItems.Categories.CONTENT_URI, category(10, 0));
        upgraded.insert(ShopItems.Categories.CONTENT_URI, category(11, 10));
        // Category 11 has parent 10, so deleting 10 must remove 11 as well, which leaves the table
        // empty.
        upgraded.delete(ShopItems.Categories.CONTENT_URI, "_id=10", null);
        assertEquals(0, count(upgraded.query(ShopItems.Categories.CONTENT_URI, null, null, null, null)));

        ContentValues list = new ContentValues();
        list.put("_id", 7);
        list.put("name", "Staff Picks");
        upgraded.insert(ShopItems.CuratedLists.CONTENT_URI, list);
        // The mapping's parent 7 ties the product to list 7, so deleting the list must also remove
        // the mapping.
        upgraded.insert(ShopItems.CuratedListProducts.CONTENT_URI, searchProduct("7", "9780000000011", "Dragon One"));
        upgraded.delete(ShopItems.CuratedLists.CONTENT_URI, "_id=7", null);
        assertEquals(0, count(upgraded.query(ShopItems.CuratedListProducts.CONTENT_URI, null, null, null, null)));
    }

    private static ContentValues category(int id, int parent) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("parent_category_id", parent);
        cv.put("type", 1);
        return cv;
    }

    @Test
    public void wishlistProductsComeWithTheirListAndAReviewWithoutAnAuthorIsStored() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        WishListHelper.addToLocalWishList(cr, "9780000000011");
        Cursor c = cr.query(ShopItems.UserListProducts.CONTENT_URI, new String[] { "child_id", "category" },
                "parent_id=?", new String[] { "My Wishlist" }, null);
        c.moveToFirst();
        // Rows read back from the wishlist carry the category WISHLIST.
        assertEquals("WISHLIST", c.getString(1));
        c.close();

        ContentValues review = new ContentValues();
        // No author is set, and the row must still be stored.
        review.put("ean", 9780000000011L);
        review.put("type", 0);
        review.put("review", "Loved it.");
        cr.insert(ShopItems.ProductReviews.CONTENT_URI, review);
        assertEquals(1, count(cr.query(ShopItems.ProductReviews.CONTENT_URI, null, null, null, null)));
    }
}

package com.bn.nook.shop.common.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bn.nook.constants.ShopItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShopProviderTest {

    private static ContentValues searchProduct(String hash, String ean, String title) {
        ContentValues cv = new ContentValues();
        cv.put("parent_id", hash);
        cv.put("child_id", ean);
        cv.put("extra", 0);
        cv.put("_id", ean);
        cv.put("title", title);
        return cv;
    }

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

        Uri products = Uri.withAppendedPath(ShopItems.SearchProducts.CONTENT_URI, "h1");
        Cursor c = cr.query(products, new String[] { "child_id", "title", "result_count" }, null, null, "title");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("9780000000011", c.getString(0));
        assertEquals("Dragon One", c.getString(1));
        assertEquals(2, c.getInt(2));
        c.close();

        Cursor refs = cr.query(ShopItems.Products.CONTENT_URI, new String[] { "reference_count" }, null, null, null);
        refs.moveToFirst();
        assertEquals(1, refs.getInt(0));
        refs.close();

        // the delete_search trigger drops the mappings, and delete_product_mapping the counts
        cr.delete(ShopItems.Searches.CONTENT_URI, "hash_id=?", new String[] { "h1" });
        assertEquals(0, count(cr.query(products, null, null, null, null)));
        assertEquals(2, count(cr.query(ShopItems.Products.CONTENT_URI, null, "reference_count=0", null, null)));
    }
}

/*
 * Tests the Wishlist check box of the details pane and the My Wishlist list. Each change is stored
 * locally and sent to the cloud, whose answer updates the mapping row. A pane opened before a
 * change picks the change up on a library sync. The helpers open My Wishlist as a results screen
 * and read the extra column of a mapping row.
 */
package com.bn.nook.shop.productdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.shop.Idle;
import com.bn.nook.shop.R;
import com.bn.nook.shop.ResultsActivity;
import com.bn.nook.shop.Screens;
import com.bn.nook.shop.common.util.ShopQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class WishlistTest {

    @Before
    public void setUp() {
        ShopCloudService.reset();
    }

    @Test
    public void checkBoxAddsAndRemovesLocallyAndInTheCloud() {
        ProductDetailsActivity details = Details.open("9781400000012", 1);
        CheckBox wishlist = Details.top(details).findViewById(R.id.checkbox_wishlist);
        Details.tap(details, "Wishlist");
        // Each change counts as finished once the check box is enabled again.
        Idle.until(wishlist::isEnabled);
        assertTrue(wishlist.isChecked());
        // The cloud's answer marks the row synced.
        assertEquals("0", extra("9781400000012"));
        assertTrue(Details.texts(myWishlist()).contains("The Harbor at Dusk"));
        // A details activity opened afterwards shows the box checked as well.
        CheckBox reopened = Details.top(Details.open("9781400000012", 1)).findViewById(R.id.checkbox_wishlist);
        assertTrue(reopened.isChecked());

        Details.tap(details, "Wishlist");
        Idle.until(wishlist::isEnabled);
        assertFalse(wishlist.isChecked());
        // The cloud's answer deletes the row.
        assertEquals(null, extra("9781400000012"));
        assertFalse(Details.texts(myWishlist()).contains("The Harbor at Dusk"));
    }

    @Test
    public void aStalePaneSendsNoWishlistChangeWhenTheLibrarySyncs() {
        ProductDetailsActivity first = Details.open("9781400000012", 1);
        // Taken before any change, so this pane's box is still unchecked while later activities
        // add both books.
        CheckBox stale = Details.top(first).findViewById(R.id.checkbox_wishlist);
        ProductDetailsActivity again = Details.open("9781400000012", 1);
        Details.tap(again, "Wishlist");
        Idle.until(((CheckBox) Details.top(again).findViewById(R.id.checkbox_wishlist))::isEnabled);
        ProductDetailsActivity other = Details.open("9781400000029", 1);
        Details.tap(other, "Wishlist");
        Idle.until(((CheckBox) Details.top(other).findViewById(R.id.checkbox_wishlist))::isEnabled);

        // With the first activity back and a sync event sent, its stale box comes to show the
        // stored state, which is checked.
        Screens.backTo(first);
        ProductDetailsActivityTest.librarySynced();
        Idle.until(stale::isEnabled);
        assertTrue(stale.isChecked());
        // The last one added stays on top.
        List<String> texts = Details.texts(myWishlist());
        assertTrue(texts.toString(), texts.indexOf("The Harbor in Winter") < texts.indexOf("The Harbor at Dusk"));
    }

    /** My Wishlist, opened as the account menu opens it. */
    static ResultsActivity myWishlist() {
        // A CustomList query labelled My Wishlist with sort type 9, passed as the query's bundle
        // of extras.
        ShopQuery q = new ShopQuery(ShopQuery.QueryType.CustomList).setBreadcrumbLabel("My Wishlist");
        q.setSortType(9);
        ResultsActivity results = Details.start(ResultsActivity.class,
                new Intent("com.bn.nook.shop.action.show.results").putExtras(q.getBundle()));
        Idle.settle();
        return results;
    }

    private static String extra(String ean) {
        // Reads the extra column of the My Wishlist mapping row for the EAN; null when no row
        // exists, as after a removal.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ShopItems.Mappings.CONTENT_URI,
                new String[] { "extra" }, "parent_id='My Wishlist' AND child_id=?", new String[] { ean }, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}

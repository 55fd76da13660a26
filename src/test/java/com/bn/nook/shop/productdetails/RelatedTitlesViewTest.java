/*
 * Tests the related titles drawer of a pane. It checks the Customers Who Bought and More by
 * shelves and the order of their gallery items, and opens a shelf title as a new pane on top, then
 * closes it. It also checks the shelf label for several authors and a magazine with no author
 * shelf. Shelf labels and gallery titles are read by the two helpers at the end, and panes come
 * from Details.
 */
package com.bn.nook.shop.productdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.shop.R;
import com.bn.nook.shop.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class RelatedTitlesViewTest {

    @Before
    public void setUp() {
        ShopCloudService.reset();
    }

    @Test
    public void shelvesOpenATitleInANewPaneAndCloseReturnsBelow() {
        ProductDetailsActivity details = Details.open("9781400000012", 1);
        View pane = Details.top(details);
        assertTrue(pane.findViewById(R.id.related_titles_drawer).isShown());
        assertEquals("Customers Who Bought This Also Bought", text(pane, R.id.customers_also_bought_shelf));
        assertEquals(Arrays.asList("The Harbor in Winter", "Murder at Marigold Lane", "Deep Current", "The Harbor Lights",
                "Orbit of Glass"), titles(pane, R.id.customers_also_bought_gallery));
        assertEquals("More by Elena Marsh", text(pane, R.id.more_by_author_shelf));
        assertEquals(Arrays.asList("The Harbor in Winter", "The Harbor Lights", "Deep Current"),
                titles(pane, R.id.more_by_author_gallery));

        Gallery gallery = pane.findViewById(R.id.customers_also_bought_gallery);
        // Tapping the first gallery item adds its pane on top; there, index 2 is the title, after
        // its two tabs.
        Screens.tap(gallery.getChildAt(0));
        Details.waitForPane(details);
        assertEquals("The Harbor in Winter", Details.texts(details).get(2));

        Details.tap(details, "Close");
        // Close removes only the added pane. The layout is back to one child, and index 3, after
        // three tabs, is the first book's title again.
        assertEquals(1, Details.find(details.findViewById(android.R.id.content), ProductDetailsLayout.class).getChildCount());
        assertEquals("The Harbor at Dusk", Details.texts(details).get(3));
    }

    @Test
    public void multiAuthorBookAsksForEachContributor() {
        View pane = Details.top(Details.open("9781400000043", 1));
        // All three contributors are joined in one label, yet the gallery holds one title.
        assertEquals("More by Priya Natarajan, Tomas Lindqvist, Ada Moreau", text(pane, R.id.more_by_author_shelf));
        assertEquals(Arrays.asList("Milo Finds the Moon"), titles(pane, R.id.more_by_author_gallery));
    }

    @Test
    public void aMagazineWithoutAnAuthorShowsTheDrawerWithWhatCustomersAlsoBought() {
        View pane = Details.top(Details.open("2940000000014", 2));
        assertTrue(pane.findViewById(R.id.related_titles_drawer).isShown());
        assertEquals(Arrays.asList("Night Sky Quarterly"), titles(pane, R.id.customers_also_bought_gallery));
        assertFalse(pane.findViewById(R.id.more_by_author_shelf).isShown());
    }

    private static String text(View pane, int shelf) {
        // The first TextView inside the shelf view, which may be the shelf view itself.
        return Details.find(pane.findViewById(shelf), TextView.class).getText().toString();
    }

    private static List<String> titles(View pane, int galleryId) {
        Gallery gallery = pane.findViewById(galleryId);
        List<String> titles = new ArrayList<>();
        // A hidden gallery yields an empty list because isShown is part of the loop test. Each
        // item's first title is read from the adapter, not from shown views.
        for (int i = 0; gallery.isShown() && i < gallery.getAdapter().getCount(); i++) {
            titles.add(((ProductInfo.ProductV2) gallery.getAdapter().getItem(i)).getTitles(0));
        }
        return titles;
    }
}

/*
 * Robolectric tests that start the browse screen from its action intent, wait with Idle.until for
 * the lists and galleries that load in the background, and check the rows, breadcrumb and gallery
 * titles at each level. Taps on rows or See All open a results activity. Screens.follow picks it
 * up, ResultsActivityTest's helpers check it, and Screens.backTo returns to the browse screen. The
 * back button then climbs the tree until the screen finishes. The shop cloud service is reset
 * before every test.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.model.product.Product;
import com.bn.nook.shop.widget.CuratedGalleriesList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class BrowseCategoryActivityTest {

    @Before
    public void reset() {
        ShopCloudService.reset();
    }

    private static Intent browse() {
        // The browse action with no extras; each test adds the extras that choose the root it
        // opens at.
        return new Intent("com.bn.nook.shop.action.prompt.browse");
    }

    /** The breadcrumb: browse gives its view the id of the level shown, so it is found beside back. */
    private static String breadcrumb(Activity browse) {
        return Screens.text((View) browse.findViewById(R.id.back_button).getParent()).trim();
    }

    private static void tap(ListView list, String row) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // The row text must equal the name plus a newline, so "Fiction" never matches "Science
            // Fiction" or "Nonfiction"; only the rows the list currently holds as children are
            // searched.
            if (Screens.text(list.getChildAt(i)).equals(row + "\n")) {
                Screens.tap(list.getChildAt(i));
                return;
            }
        }
        // On failure the message lists the rows that were present, to show what the screen held.
        throw new AssertionError("no row " + row + " in " + Screens.text(list));
    }

    /** The titles of the gallery's products, one line each. */
    private static String gallery(View productGallery) {
        Gallery gallery = productGallery.findViewById(R.id.products_gallery);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < gallery.getChildCount(); i++) {
            // Each laid-out item carries its Product as the view tag; only items the gallery holds
            // as children are read, which is why the tests compare prefixes.
            sb.append(((Product) gallery.getChildAt(i).getTag()).getTitle()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void categoryTreeOpensLevelByLevelWithGalleriesSeeAllAndBack() {
        // With user_product_type 1 the test expects the books root: three categories under See All
        // and the BOOKS breadcrumb.
        Activity books = Screens.start(browse().putExtra("user_product_type", 1));
        ListView list = books.findViewById(R.id.list_of_lists);
        Idle.until(() -> Screens.text(list).equals("See All\nFiction\nNonfiction\nKids\n"));
        assertEquals("BOOKS", breadcrumb(books));
        // At the books root the curated galleries show instead of the top sellers.
        ViewGroup layout = books.findViewById(R.id.browse_categories_layout);
        // The curated galleries are expected as the layout's last child, and the top-seller
        // gallery container is expected to be gone.
        View galleries = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(galleries instanceof CuratedGalleriesList);
        Idle.until(() -> Screens.text(galleries).equals("Staff Picks\nSee All\nNew and Coming Soon\nSee All\n"));
        assertEquals(View.GONE, books.findViewById(R.id.product_gallery_container).getVisibility());

        tap(list, "Fiction");
        Idle.until(() -> Screens.text(list).equals("See All\nClassics\nMystery and Thrillers\nScience Fiction\n"));
        assertEquals("FICTION", breadcrumb(books));
        View topSellers = books.findViewById(R.id.product_gallery);
        // Below the root the top-seller gallery appears once loaded; isShown is part of the wait
        // so titles are read only from a visible gallery.
        Idle.until(() -> topSellers.isShown() && gallery(topSellers).startsWith("Pride and Prejudice\nThe Harbor at Dusk\n"));
        assertEquals("Best Sellers", Screens.text(topSellers.findViewById(R.id.text_header)).trim());
        Screens.tap(topSellers.findViewById(R.id.see_all));
        Activity seeAll = Screens.follow(books);
        // See All opens results for the whole category, forty titles, led by the same two titles
        // as the gallery.
        Idle.until(() -> ResultsActivityTest.breadcrumb(seeAll).equals("FICTION (40)"));
        Idle.until(() -> ResultsActivityTest.titles(seeAll).startsWith("Pride and Prejudice\nThe Harbor at Dusk\n"));
        Screens.backTo(books);

        tap(list, "Mystery and Thrillers");
        Idle.until(() -> Screens.text(list).equals("See All\nCozy Mysteries\n"));
        assertEquals("MYSTERY AND THRILLERS", breadcrumb(books));
        // Cozy Mysteries has no subcategories in this data, so tapping it opens its results
        // directly rather than another level.
        tap(list, "Cozy Mysteries");
        Activity cozy = Screens.follow(books);
        Idle.until(() -> ResultsActivityTest.titles(cozy).equals("Murder at Marigold Lane\n"));
        assertEquals("Cozy Mysteries (1)", ResultsActivityTest.breadcrumb(cozy));
        Screens.backTo(books);

        // Back climbs one level at a time and the parent's rows are waited for again; at the root
        // it finishes the activity.
        Screens.tap(books.findViewById(R.id.back_button));
        Idle.until(() -> Screens.text(list).equals("See All\nClassics\nMystery and Thrillers\nScience Fiction\n"));
        assertEquals("FICTION", breadcrumb(books));
        Screens.tap(books.findViewById(R.id.back_button));
        Idle.until(() -> Screens.text(list).equals("See All\nFiction\nNonfiction\nKids\n"));
        assertEquals("BOOKS", breadcrumb(books));
        Screens.tap(books.findViewById(R.id.back_button));
        assertTrue(books.isFinishing());
    }

    @Test
    public void listOfListsPageShowsItsListsAndTheFirstListsGallery() {
        // Opened at a list-of-lists root by id and title; the breadcrumb is expected to show the
        // given title in capitals.
        Activity summer = Screens.start(browse().putExtra("list_of_lists_root_id", 900)
                .putExtra("list_of_lists_root_title", "Summer Reading"));
        ListView list = summer.findViewById(R.id.list_of_lists);
        Idle.until(() -> Screens.text(list).equals("Beach Reads\nMysteries by the Sea\nFree Classics\n"));
        assertEquals("SUMMER READING", breadcrumb(summer));
        // The gallery shows the first list, Beach Reads, under its own header, and its See All
        // opens that list's three results.
        View firstList = summer.findViewById(R.id.product_gallery);
        Idle.until(() -> gallery(firstList).startsWith("Murder at Marigold Lane\nThe Lantern Keeper\nEmma\n"));
        assertEquals("Beach Reads", Screens.text(firstList.findViewById(R.id.text_header)).trim());
        Screens.tap(firstList.findViewById(R.id.see_all));
        Activity beach = Screens.follow(summer);
        Idle.until(() -> ResultsActivityTest.breadcrumb(beach).equals("Beach Reads (3)"));
        Screens.backTo(summer);

        // Tapping a list row opens its results screen instead of a deeper level.
        tap(list, "Free Classics");
        Activity free = Screens.follow(summer);
        Idle.until(() -> ResultsActivityTest.titles(free).equals("Pride and Prejudice\n"));
        assertEquals("Free Classics (1)", ResultsActivityTest.breadcrumb(free));
    }
}

/*
 * Tests the product details screen end to end. It covers opening details from search results and
 * the order of what the overview pane shows, the synopsis cache and its offline fallback, and a
 * synopsis arriving while the Reviews tab is shown. It also covers which tabs each product type
 * gets, the load error of an unknown EAN, and a new intent after a document's details. Activities
 * are started through Details, which lays them out and waits for panes; the helpers at the end
 * read the products table and search the whole window for a text.
 */
package com.bn.nook.shop.productdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.shop.Idle;
import com.bn.nook.shop.R;
import com.bn.nook.shop.ResultsActivity;
import com.bn.nook.shop.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class ProductDetailsActivityTest {

    @Before
    public void setUp() {
        ShopCloudService.reset();
    }

    @Test
    public void tappedResultShowsItsDetailsAndClose() {
        ResultsActivity results = Details.start(ResultsActivity.class, new Intent("com.bn.nook.shop.action.show.results")
                .putExtra("user_query", "harbor").putExtra("user_product_type", 1));
        Idle.until(() -> find(results, "The Harbor at Dusk") != null);
        View row = find(results, "The Harbor at Dusk");
        // Climbs from the title's text view to the ancestor tagged with R.id.views_container, the
        // view this test taps as the result row.
        while (row.getTag(R.id.views_container) == null) {
            row = (View) row.getParent();
        }
        Screens.tap(row);

        ProductDetailsActivity details = Details.start(ProductDetailsActivity.class,
                shadowOf(results).getNextStartedActivity());
        Details.waitForPane(details);

        List<String> texts = Details.texts(details);
        // Positions in the shown texts are: tabs 0 to 2, title 3, author 4, ratings 5, publisher
        // block 6, buttons 7 to 10 (subList's end 11 is exclusive), and synopsis 11.
        assertEquals(Arrays.asList("Overview", "Reviews", "Editorial Reviews", "The Harbor at Dusk", "Elena Marsh",
                "(2,140 ratings / 4.2 average)"), texts.subList(0, 6));
        assertTrue(texts.get(6), texts.get(6).startsWith("Publisher: Quayside Press\nPublished: May 3, 2011"));
        assertEquals(Arrays.asList("$9.99", "Free Sample", "Share", "Wishlist"), texts.subList(7, 11));
        assertTrue(texts.get(11), texts.get(11).startsWith("When a ferry pilot vanishes in the fog"));
        assertTrue(Details.top(details).findViewById(R.id.pd_cover_image).isShown());

        // Close on a single pane finishes the activity.
        Details.tap(details, "Close");
        assertTrue(details.isFinishing());
    }

    @Test
    public void synopsisIsReadFromTheCacheTheNextTime() {
        // This first open stores the book together with its synopsis.
        Details.open("9781400000012", 1).finish();
        // A search stores its products without their synopsis.
        android.app.Activity results = com.bn.nook.shop.Screens.start(
                new Intent("com.bn.nook.shop.action.show.results").putExtra("user_query", "harbor"));
        Idle.until(() -> Details.texts(results).contains("The Harbor in Winter"));
        // Offline, a product without a cached synopsis shows its short synopsis instead.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network the stored products are what show. The first book still shows
        // its full synopsis, so the search's store kept it, while 9781400000029, seen only in the
        // search, shows its short synopsis.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertTrue(text(Details.open("9781400000012", 1)).startsWith("When a ferry pilot vanishes in the fog"));
        assertTrue(text(Details.open("9781400000029", 1)).startsWith("Ice closes the harbor, and a body is found under it.\n"));
    }

    @Test
    public void synopsisThatComesWhileTheReviewsShowIsOnTheOverviewAfter() throws InterruptedException {
        // Started without waitForPane, so the product row can be polled before the pane has
        // finished.
        ProductDetailsActivity details = Details.start(ProductDetailsActivity.class, Details.intentFor("9781400000012", 1));
        // The cloud answers the synopsis only after the user has gone to the reviews.
        while (!stored("9781400000012")) {
            // Sleeps in 10 ms steps until the products table holds a row for the EAN; the loop has
            // no time limit.
            Thread.sleep(10);
        }
        // Any code that synchronizes on the ShopCloudService instance waits while this block holds
        // its monitor, until the pane has loaded and Reviews was tapped.
        synchronized (ShopCloudService.getInstance()) {
            Details.waitForPane(details);
            Details.tap(details, "Reviews");
        }
        Idle.settle();
        Details.tap(details, "Overview");
        // Back on Overview, the tab text is shown and holds the synopsis that came while Reviews
        // was shown.
        assertTrue(Details.top(details).findViewById(R.id.pd_overview_tab_text).isShown());
        assertTrue(text(details).startsWith("When a ferry pilot vanishes in the fog"));
    }

    @Test
    public void tabsFollowTheProductType() {
        assertEquals(Arrays.asList("Overview", "Reviews"), Details.texts(Details.open("9781400000029", 1)).subList(0, 2));
        // The EAN opened with type 4 shows a Screenshots tab before its title, and buttons that
        // include Free Trial and Report a Problem.
        List<String> app = Details.texts(Details.open("2940000000090", 4));
        assertEquals(Arrays.asList("Overview", "Reviews", "Screenshots", "Word Garden"), app.subList(0, 4));
        assertTrue(app.containsAll(Arrays.asList("$1.99", "Free Trial", "Report a Problem")));
        ProductDetailsActivity magazine = Details.open("2940000000014", 2);
        assertEquals("Kitchen Table Monthly", Details.texts(magazine).get(0));
        // The magazine's tab host is hidden, so no tab labels are collected and its title comes
        // first.
        assertFalse(Details.top(magazine).findViewById(R.id.tab_host).isShown());
    }

    @Test
    public void unknownEanShowsTheLoadError() {
        ProductDetailsActivity details = Details.open("9780000000000", 1);
        // Without a ProductDetailsLayout, top falls back to the content view, and the error text
        // and Close are all it shows.
        assertEquals(Arrays.asList("The service is unavailable. Please try again later.", "Close"), Details.texts(details));
    }

    @Test
    public void aLibrarySyncKeepsTheLoadErrorOfAnUnknownEan() {
        ProductDetailsActivity details = Details.open("9780000000000", 1);
        // A finished library sync leaves the error in place rather than loading a pane.
        librarySynced();
        assertEquals(Arrays.asList("The service is unavailable. Please try again later.", "Close"), Details.texts(details));
    }

    @Test
    public void anEanAfterADocumentShowsTheProductAgain() {
        // An ActivityController keeps one activity, so each newIntent reaches that same instance.
        ActivityController<ProductDetailsActivity> controller = Robolectric.buildActivity(ProductDetailsActivity.class,
                Details.intentFor("9781400000012", 1)).setup();
        ProductDetailsActivity details = controller.get();
        Details.waitForPane(details);
        controller.newIntent(new Intent("com.bn.nook.shop.action.show.details").putExtra("product_details_extra_contenturi",
                Uri.parse("content://com.bn.nook.media/internal/docs/media/field-notes.pdf")));
        Idle.settle();
        controller.newIntent(Details.intentFor("9781400000029", 1));
        Details.waitForPane(details);
        // Index 2 is the title, after the Overview and Reviews tabs this book gets.
        assertEquals("The Harbor in Winter", Details.texts(details).get(2));
    }

    /** The library's sync ends, as the platform tells it. */
    static void librarySynced() {
        // The sync event carries status 0; WishlistTest also calls this.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.bn.nook.intent.action.sync.event")
                .putExtra("com.bn.intent.extra.sync.event.status", 0));
        Idle.settle();
    }

    private static boolean stored(String ean) {
        // True when the products table has a row whose _id is the EAN.
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                com.bn.nook.constants.ShopItems.Products.CONTENT_URI, null, "_id=?", new String[] { ean }, null)) {
            return c.getCount() > 0;
        }
    }

    private static String text(ProductDetailsActivity details) {
        // Reads the overview tab's text in the top pane; this throws if the pane has no such view.
        return ((android.widget.TextView) Details.top(details).findViewById(R.id.pd_overview_tab_text)).getText().toString();
    }

    /**
     * Searches the whole decor view, hidden views included, so it also works on screens without a
     * ProductDetailsLayout such as the results list; the first exact match in pre-order wins.
     */
    private static View find(android.app.Activity activity, String text) {
        Details.layout(activity);
        return findIn(activity.getWindow().getDecorView(), text);
    }

    private static View findIn(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findIn(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Tests the results screen for curated lists, category browsing, search and the wishlist, each
 * started from the show.results action with a ShopQuery's bundle and resolved like a real launch
 * through Screens. Helpers read the breadcrumb, find the list or grid placed in the top frame,
 * collect its row titles and pick entries from the sort and view drop-downs. The tests wait with
 * Idle.until because content arrives from ShopCloudService after setup. Offline cases clear the
 * active network, wait for the error dialog intent and then pause and resume the screen as if the
 * dialog had closed.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.shop.common.cloud.WishListHelper;
import com.bn.nook.shop.common.util.ShopQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class ResultsActivityTest {

    @Before
    public void reset() {
        // Each test starts from the cloud service's reset data, so the counts asserted below
        // depend only on that test's own steps.
        ShopCloudService.reset();
    }

    /** The results screen for a query, started by the intent the app sends for it. */
    static Activity results(ShopQuery query) {
        // Going through Screens.start makes the manifest's filter for this action pick the
        // activity, so a broken filter fails the test.
        return Screens.start(new Intent("com.bn.nook.shop.action.show.results").putExtras(query.getBundle()));
    }

    static AbsListView media(Activity results) {
        // The frame holds the list or grid as its first child once results are shown; before that
        // it is empty and null is returned, which the waits below allow for.
        FrameLayout frame = results.findViewById(R.id.top_frame_content);
        return frame.getChildCount() > 0 ? (AbsListView) frame.getChildAt(0) : null;
    }

    /** The titles of the product rows laid out, one line each. */
    static String titles(Activity results) {
        AbsListView media = media(results);
        StringBuilder sb = new StringBuilder();
        // Only laid-out children are read, so this gives the rows currently on screen, not the
        // whole adapter; rows without a title view add nothing.
        for (int i = 0; media != null && i < media.getChildCount(); i++) {
            TextView title = media.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                sb.append(title.getText()).append('\n');
            }
        }
        return sb.toString();
    }

    static String breadcrumb(Activity results) {
        return ((TextView) results.findViewById(R.id.breadcrumb)).getText().toString();
    }

    private static void pick(Activity results, int button, int entry) {
        Screens.tap(results.findViewById(button));
        // The drop-down is found as the latest PopupWindow the application shadow saw; the assert
        // fails early if the tap did not open it.
        PopupWindow dropDown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(dropDown.isShowing());
        Screens.tap(dropDown.getContentView().findViewById(entry));
    }

    /** Adds the product to the wishlist the way the details screen's wishlist box does. */
    static void addToWishlist(CloudRequestActivity screen, String ean) {
        // A one-element array lets the anonymous task set the flag that the wait reads.
        boolean[] done = new boolean[1];
        // The task runs through the screen's own cloud request handler; onPostCloudRequest is
        // overridden only to mark it finished.
        new WishListHelper.AbstractToggleWishListTask(screen, screen.getCloudRequestHandler(), ean, true) {
            @Override
            protected void onPostCloudRequest() {
                done[0] = true;
            }
        }.execute();
        Idle.until(() -> done[0]);
    }

    @Test
    public void resultsListTheirProductsThenReSortSwitchViewsAndLoadTheNextPage() {
        Activity list = results(new ShopQuery(ShopQuery.QueryType.CuratedList).setId(512));
        // The breadcrumb shows the list's name with its result count in brackets.
        Idle.until(() -> breadcrumb(list).equals("Mysteries by the Sea (4)"));
        Idle.until(() -> titles(list).startsWith("The Harbor at Dusk\nThe Harbor in Winter\n"));

        Activity category = results(new ShopQuery(ShopQuery.QueryType.Browse).setId(120)
                .setCategory("Science Fiction").setSortType(ShopQuery.SORT_TYPE_RANK));
        Idle.until(() -> breadcrumb(category).equals("Science Fiction (2)"));
        Idle.until(() -> titles(category).equals("Orbit of Glass\nThe Quiet Engine\n"));

        Activity search = results(new ShopQuery(ShopQuery.QueryType.Search).setKeyword("classics"));
        Idle.until(() -> breadcrumb(search).equals("classics (32)"));

        // Sorting by title Z to A relabels the sort button and reorders the rows.
        pick(search, R.id.sorts_container, R.id.sort_by_title_desc);
        assertEquals("Title: Z to A", ((TextView) search.findViewById(R.id.sorts_container)).getText().toString());
        Idle.until(() -> titles(search).startsWith("Wuthering Heights\nWar and Peace\nVanity Fair\n"));

        // Switching to grid and back keeps the current sort, so both layouts still start with
        // Wuthering Heights.
        pick(search, R.id.views_container, R.id.btn_view_grid);
        Idle.until(() -> media(search) instanceof GridView && titles(search).startsWith("Wuthering Heights\n"));
        pick(search, R.id.views_container, R.id.btn_list_grid);
        Idle.until(() -> media(search) instanceof ListView && titles(search).startsWith("Wuthering Heights\n"));

        AbsListView rows = media(search);
        assertEquals(31, rows.getAdapter().getCount()); // 30 products and the loading row
        // Scrolling to the last product brings the loading row into view.
        rows.setSelection(29);
        // Loading the next page grows the adapter from 31 to 32 items: all 32 results, with no
        // loading row left after them.
        Idle.until(() -> rows.getAdapter().getCount() == 32);
        // Selecting index 31 brings the last two products into view for the titles check.
        rows.setSelection(31);
        Idle.until(() -> titles(search).endsWith("Bleak House\nAnna Karenina\n"));
    }

    @Test
    public void searchWithoutMatchShowsTheNoResultsMessage() {
        Activity search = results(new ShopQuery(ShopQuery.QueryType.Search).setKeyword("zeppelin"));
        // A search matching nothing shows the empty message, and the breadcrumb counts 0.
        Idle.until(() -> search.findViewById(R.id.no_results_found).isShown());
        assertEquals("No results found", ((TextView) search.findViewById(R.id.no_results_found)).getText().toString());
        assertEquals("Check the spelling or try other words.",
                ((TextView) search.findViewById(R.id.no_results_found_msg)).getText().toString());
        assertEquals("zeppelin (0)", breadcrumb(search));
    }

    @Test
    public void cloudErrorWhileLoadingTheNextPageShowsTheErrorRow() {
        Activity search = results(new ShopQuery(ShopQuery.QueryType.Search).setKeyword("classics"));
        Idle.until(() -> media(search) != null && media(search).getChildCount() > 0);
        ConnectivityManager cm = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network goes away only after the first page is shown, so only the next-page load
        // fails.
        shadowOf(cm).setActiveNetworkInfo(null);

        AbsListView rows = media(search);
        rows.setSelection(29);
        // The failure is reported by starting an error dialog activity, which is peeked at first
        // so the wait does not consume it.
        Idle.until(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(search).getNextStartedActivity();
        assertEquals("com.bn.nook.intent.action.LAUNCH_ERROR_DIALOG", dialog.getAction());
        assertEquals("NO_NETWORK", dialog.getStringExtra("com.bn.intent.extra.error.code"));

        // Back from the error dialog, the last row tells of the error.
        Screens.pauseAndResume(search);
        // Screens.text reads every visible text under the list, so the error row's text comes
        // last.
        Idle.until(() -> Screens.text(rows).endsWith("Could not load more.\n"));
    }

    @Test
    public void afterANextPageFailedOfflineTheViewCanStillBeSwitched() {
        Activity search = results(new ShopQuery(ShopQuery.QueryType.Search).setKeyword("classics"));
        Idle.until(() -> media(search) != null && media(search).getChildCount() > 0);
        ConnectivityManager cm = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is kept so the test can go back online later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        media(search).setSelection(29);
        Idle.until(() -> shadowOf(search).peekNextStartedActivity() != null);

        // Online again and back from the error dialog, the grid is picked.
        shadowOf(cm).setActiveNetworkInfo(online);
        Screens.pauseAndResume(search);
        pick(search, R.id.views_container, R.id.btn_view_grid);
        // The view switch still works after a failed next-page load once the screen has resumed.
        Idle.until(() -> media(search) instanceof GridView);
    }

    @Test
    public void wishlistThatFirstLoadedEmptyShowsTheProductAddedLater() {
        Activity wishlist = results(new ShopQuery(ShopQuery.QueryType.CustomList).setBreadcrumbLabel("My Wishlist")
                .setSortType(ShopQuery.SORT_TYPE_MOST_RECENT));
        // shown gives an empty string while the message is hidden, so the wait can compare without
        // a null check.
        Idle.until(() -> shown(wishlist, R.id.no_results_found).equals("Your wishlist is empty."));

        // The product is added while the wishlist screen stays up; pausing and resuming it is what
        // must bring the product in.
        addToWishlist((CloudRequestActivity) wishlist, "9781400000074");
        Screens.pauseAndResume(wishlist);
        Idle.until(() -> breadcrumb(wishlist).equals("My Wishlist (1)"));
        Idle.until(() -> titles(wishlist).equals("Orbit of Glass\n"));
        assertTrue(!wishlist.findViewById(R.id.no_results_found).isShown());
    }

    private static String shown(Activity screen, int id) {
        // A hidden view yields an empty string instead of its text.
        View view = screen.findViewById(id);
        return view.isShown() ? ((TextView) view).getText().toString() : "";
    }
}

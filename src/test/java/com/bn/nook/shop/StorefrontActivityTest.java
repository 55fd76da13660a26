/*
 * Drives the storefront screen under Robolectric at a fixed 600x1024 portrait mdpi size, with the
 * shop cloud reset before each launch. launch waits until both the department grid and the
 * curated-list list hold six children, so every test starts from a fully bound storefront. Tests
 * tap those children, pick up the started activity with Screens.follow, check what it shows
 * through shownText, and go back with Screens.backTo before the next tap. The last test switches
 * BnCloudRequestManager into its unavailable mode and restores it in finally, because that setting
 * is class-wide and would otherwise carry into later tests.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.bn.cloud.BnCloudRequestManager;
import com.bn.cloud.service.ShopCloudService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class StorefrontActivityTest {

    private Activity mStorefront;
    private GridView mGrid;
    private ListView mLists;

    @Before
    public void launch() {
        // Reset first, so that answers or state left by an earlier test can't change what the
        // storefront loads.
        ShopCloudService.reset();
        mStorefront = Screens.launch();
        mGrid = mStorefront.findViewById(R.id.dept_gridview);
        mLists = mStorefront.findViewById(R.id.popular_listview);
        // Six is the count both views reach once the cloud answers are bound; asserting any
        // earlier would see empty or partly filled adapters.
        Idle.until(() -> mGrid.getChildCount() == 6 && mLists.getChildCount() == 6);
    }

    /**
     * Draws the view into an ARGB bitmap of the view's own size and reads the middle pixel; the
     * view must already be laid out, because a zero width or height makes createBitmap throw.
     */
    private static int centrePixel(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void launchShowsDepartmentsAndCuratedListsWithPickedJustForYouIcon() {
        assertEquals("Books\nMagazines\nNewspapers\nApps\nStaff Picks\nSummer Reading\n", Screens.text(mGrid));
        // The in-store list and the lists inside "Summer Reading" are left out.
        assertEquals("Picked Just for You\nStaff Picks\nNew and Coming Soon\nMagazine Favorites\n"
                + "Top Newspapers\nEssential Apps\n", Screens.text(mLists));

        // Row 0 is Picked Just for You; its icon can arrive after the row, so the check polls
        // until the centre pixel matches.
        View icon = mLists.getChildAt(0).findViewById(R.id.productview);
        // The icon drawable is a plain orange square.
        Idle.until(() -> centrePixel(icon) == 0xFFF57C00);
    }

    /** Waits for the view to show the text; R.id.back_button stands for the bar holding the breadcrumb. */
    static String shownText(Activity screen, int id, String expected) {
        View found = screen.findViewById(id);
        // Browse gives its breadcrumb the id of the category shown.
        View view = id == R.id.back_button ? (View) found.getParent() : found;
        // startsWith lets the expected text match while more may still follow it, and the text is
        // read again after the wait so the caller gets the whole current string.
        Idle.until(() -> Screens.text(view).startsWith(expected));
        return Screens.text(view);
    }

    @Test
    public void tapsOpenBrowseResultsAndPromos() {
        // Grid position 1 is Magazines, the second entry in the launch order, and it opens a
        // BrowseCategoryActivity.
        Screens.tap(mGrid.getChildAt(1));
        Activity magazines = Screens.follow(mStorefront);
        assertTrue(magazines instanceof BrowseCategoryActivity);
        shownText(magazines, R.id.back_button, "MAGAZINES");
        shownText(magazines, R.id.list_of_lists, "See All\nLifestyle\nScience\n");
        Screens.backTo(mStorefront);

        // Position 5 is Summer Reading; its page shows the curated lists that the storefront's own
        // list leaves out.
        Screens.tap(mGrid.getChildAt(5));
        Activity summer = Screens.follow(mStorefront);
        shownText(summer, R.id.back_button, "SUMMER READING");
        shownText(summer, R.id.list_of_lists, "Beach Reads\nMysteries by the Sea\nFree Classics\n");
        Screens.backTo(mStorefront);

        // Position 4, Staff Picks, goes straight to a results screen, whose breadcrumb carries the
        // item count in parentheses.
        Screens.tap(mGrid.getChildAt(4));
        Activity staffPicks = Screens.follow(mStorefront);
        assertTrue(staffPicks instanceof ResultsActivity);
        shownText(staffPicks, R.id.breadcrumb, "Staff Picks (6)");
        Screens.backTo(mStorefront);

        // List position 2 is New and Coming Soon, which also opens results, here with 4 items.
        Screens.tap(mLists.getChildAt(2));
        shownText(Screens.follow(mStorefront), R.id.breadcrumb, "New and Coming Soon (4)");
        Screens.backTo(mStorefront);

        // Picked Just for You opens promos rather than results.
        Screens.tap(mLists.getChildAt(0));
        assertTrue(Screens.follow(mStorefront) instanceof PromosActivity);
    }

    @Test
    public void withTheCloudServiceDownTheShopSaysSoAndCloses() {
        // Set before the launch so that the storefront's first cloud call fails.
        BnCloudRequestManager.setServiceUnavailable(true);
        try {
            Activity storefront = Screens.launch();
            // settle lets the failure reach the activity, which then starts the error dialog and
            // finishes itself.
            Idle.settle();
            assertEquals("com.bn.nook.intent.action.LAUNCH_ERROR_DIALOG",
                    shadowOf(storefront).getNextStartedActivity().getAction());
            assertTrue(storefront.isFinishing());
        } finally {
            BnCloudRequestManager.setServiceUnavailable(false);
        }
    }
}

package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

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
        ShopCloudService.reset();
        mStorefront = Screens.launch();
        mGrid = mStorefront.findViewById(R.id.dept_gridview);
        mLists = mStorefront.findViewById(R.id.popular_listview);
        Idle.until(() -> mGrid.getChildCount() == 6 && mLists.getChildCount() == 6);
    }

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

        View icon = mLists.getChildAt(0).findViewById(R.id.productview);
        // The icon drawable is a plain orange square.
        Idle.until(() -> centrePixel(icon) == 0xFFF57C00);
    }

    @Test
    public void tapsOpenBrowseResultsAndPromos() {
        mGrid.performItemClick(mGrid.getChildAt(1), 1, 1);
        Intent department = shadowOf(mStorefront).getNextStartedActivity();
        assertEquals("com.bn.nook.shop.action.prompt.browse", department.getAction());
        assertEquals(2, department.getIntExtra("user_product_type", -1)); // EMAGAZINE

        mGrid.performItemClick(mGrid.getChildAt(5), 5, 900);
        Intent listOfLists = shadowOf(mStorefront).getNextStartedActivity();
        assertEquals(900, listOfLists.getIntExtra("list_of_lists_root_id", -1));
        assertEquals("Summer Reading", listOfLists.getStringExtra("list_of_lists_root_title"));

        mLists.performItemClick(mLists.getChildAt(2), 2, mLists.getAdapter().getItemId(2));
        Activity results = Screens.follow(mStorefront);
        assertTrue(results instanceof ResultsActivity);
        Idle.until(() -> Screens.text(results.findViewById(R.id.breadcrumb)).equals("New and Coming Soon (4)\n"));

        mLists.performItemClick(mLists.getChildAt(0), 0, 0);
        assertTrue(Screens.follow(mStorefront) instanceof PromosActivity);
    }
}

/*
 * Sends the shop's platform broadcasts through the application and checks what the receiver does
 * with them: wishlist rows in the ShopItems mappings provider, what an open product details screen
 * shows, and which activity gets started. setUp resets ShopCloudService and takes the application
 * before each test. platformSends delivers an intent and runs the main looper, so the receiver has
 * already run when a test reads results. wishlistExtra reads one row's "extra" column, and shows
 * searches a window's views for visible text.
 */
package com.bn.nook.shop.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.shop.Idle;
import com.bn.nook.shop.ResultsActivity;
import com.bn.nook.shop.StorefrontActivity;
import com.bn.nook.shop.common.cloud.WishListHelper;
import com.bn.nook.shop.productdetails.ProductDetailsActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every test runs on a portrait mdpi screen 600dp wide and 1024dp high, so resources resolve for
 * those qualifiers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class ShopReceiverTest {
    private Application mApp;

    @Before
    public void setUp() {
        // ShopCloudService is reached through a static instance, so its state is reset before each
        // test to keep one test's requests out of the next.
        ShopCloudService.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** A broadcast as the platform sends it, to the receiver the manifest registers. */
    private void platformSends(Intent intent) {
        mApp.sendBroadcast(intent);
        // Robolectric delivers the broadcast on the main looper, so without idling it the receiver
        // would not yet have run when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int wishlistExtra(String ean) {
        Cursor c = mApp.getContentResolver().query(ShopItems.Mappings.CONTENT_URI, new String[] { "extra" },
                WishListHelper.getWishListSelection(ean), null, null);
        // Only the first matching row is read, and the result of moveToFirst is not checked, so
        // the EAN must already have a wishlist row.
        c.moveToFirst();
        int extra = c.getInt(0);
        c.close();
        return extra;
    }

    /**
     * Searches depth first for a TextView whose whole text equals the given text and gives true
     * when one is shown. A match that is hidden gives false for that branch, and the search goes
     * on with its siblings.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        // For a view that is not a ViewGroup the loop never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aCompletedPurchaseTakesTheBookOffTheWishlistButAFailedOneDoesNot() {
        WishListHelper.addToLocalWishList(mApp.getContentResolver(), "9781400000012");
        WishListHelper.addToLocalWishList(mApp.getContentResolver(), "9781400000029");

        // One purchase arrives flagged with an error and the other without, so each assertion
        // below isolates one case.
        platformSends(new Intent("com.bn.nook.intent.action.purchase.complete")
                .putExtra("com.bn.intent.extra.purchase.ean", "9781400000012")
                .putExtra("com.bn.intent.extra.purchase.error", true));
        platformSends(new Intent("com.bn.nook.intent.action.purchase.complete")
                .putExtra("com.bn.intent.extra.purchase.ean", "9781400000029")
                .putExtra("com.bn.intent.extra.purchase.error", false));
        // The purchase flagged with the error extra leaves its row's extra at 1.
        assertEquals(1, wishlistExtra("9781400000012"));
        // 3 marks the row removed: My Wishlist no longer lists it.
        assertEquals(3, wishlistExtra("9781400000029"));
    }

    @Test
    public void aLibrarySyncRefreshesTheLockerAndTheOpenDetailsRedraw() {
        Intent intent = new Intent("com.bn.nook.shop.action.show.details").setPackage(mApp.getPackageName())
                .putExtra("product_details_ean", "9781400000029");
        Activity details = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        View root = details.getWindow().getDecorView();
        // Waits until the details have loaded and show the price, so the later check sees a redraw
        // and not a screen that was never filled.
        Idle.until(() -> shows(root, "$10.99"));

        // The sync service wrote the book bought elsewhere into the device's library, then reports.
        mApp.getSharedPreferences("locker", Context.MODE_PRIVATE).edit().putString("9781400000029", "{}").commit();
        platformSends(new Intent("com.bn.nook.intent.action.sync.event")
                .putExtra("com.bn.intent.extra.sync.event.status", 0)
                .putExtra("com.bn.intent.extra.do.sync.category", 1));
        // The open screen must redraw without being restarted, offering Download in place of the
        // price.
        Idle.until(() -> shows(root, "Download"));
        assertFalse(shows(root, "$10.99"));
    }

    @Test
    public void launchShopOpensTheStorefrontOrBringsBackItsTask() {
        platformSends(new Intent("com.bn.nook.intent.action.LAUNCH_SHOP"));
        // getNextStartedActivity removes the intent it returns, so the call after the second
        // launch sees only that launch.
        Intent open = shadowOf(mApp).getNextStartedActivity();
        assertEquals(StorefrontActivity.class.getName(), open.getComponent().getClassName());
        // The receiver has no activity of its own to start from, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The shop's task, rooted at the storefront, has the results on top.
        ActivityManager.RunningTaskInfo shop = new ActivityManager.RunningTaskInfo();
        shop.baseActivity = new ComponentName(mApp, StorefrontActivity.class);
        shop.topActivity = new ComponentName(mApp, ResultsActivity.class);
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(shop));
        platformSends(new Intent("com.bn.nook.intent.action.LAUNCH_SHOP"));
        Intent back = shadowOf(mApp).getNextStartedActivity();
        // With the shop's task running, the expected intent names the task's top activity,
        // ResultsActivity, and not the storefront.
        assertEquals(ResultsActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);
    }
}

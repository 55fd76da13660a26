/*
 * Tests the dialog that opens when an in-store session times out. Each test sends the timed-out
 * broadcast, follows the activity start it causes, and checks what the dialog shows and what it
 * starts. timedOut builds the dialog from that started intent and waits until the wishlist
 * checkbox exists and is enabled, which the tests take as the point where the book and its
 * wishlist state have loaded. wishlistExtra reads the "extra" column of the book's wishlist row,
 * which lets the second test see the wishlist change after a tap.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.shop.common.cloud.WishListHelper;
import com.bn.nook.util.LockerEanCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class InStoreSessionExpiredActivityTest {
    /**
     * The one book every test works with: it is the broadcast's extra, the wishlist row's key and
     * the EAN the details screen must receive.
     */
    private static final String EAN = "9781400000012";
    private Application mApp;

    @Before
    public void setUp() {
        // Runs before every test so each one starts from the cloud service's reset state, not from
        // what an earlier test left.
        ShopCloudService.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** The in-store service's timed-out broadcast, followed into the dialog it opens. */
    private Activity timedOut() {
        mApp.sendBroadcast(new Intent("com.bn.nook.shop.action.show.instore.timedout.dialog")
                .putExtra("com.bn.intent.extra.book.ean", EAN));
        // The broadcast is only queued on the main looper; idling runs the receiver, so the
        // dialog's start is recorded before it is read on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(mApp).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(InStoreSessionExpiredActivity.class, dialog).setup().get();
        // The checkbox can be absent at first, so the null check comes before isEnabled; an
        // enabled checkbox marks the end of loading.
        Idle.until(() -> activity.findViewById(R.id.checkbox_wishlist) != null
                && activity.findViewById(R.id.checkbox_wishlist).isEnabled());
        // Lets any work still queued after loading finish, so the assertions read the dialog's
        // final state.
        Idle.settle();
        return activity;
    }

    private int wishlistExtra() {
        Cursor c = mApp.getContentResolver().query(ShopItems.Mappings.CONTENT_URI, new String[] { "extra" },
                WishListHelper.getWishListSelection(EAN), null, null);
        // Assumes the book's row exists; with no row, moveToFirst returns false and getInt fails
        // the test.
        c.moveToFirst();
        int extra = c.getInt(0);
        c.close();
        return extra;
    }

    @Test
    public void aTimedOutSessionShowsTheBookWithItsWishlistStateAndBuyNowOpensDetails() {
        // The book starts on the local wishlist and marked as an in-store EAN; the test then
        // checks that the dialog cleared that mark.
        WishListHelper.addToLocalWishList(mApp.getContentResolver(), EAN);
        LockerEanCache.putInStoreEan(EAN, null);

        Activity dialog = timedOut();
        assertEquals("The Harbor at Dusk", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Elena Marsh", ((TextView) dialog.findViewById(R.id.author)).getText().toString());
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkbox_wishlist)).isChecked());
        assertFalse(LockerEanCache.containsInStoreEan(EAN));

        LinearLayout buttons = dialog.findViewById(R.id.btn_layout);
        // Buy Now is the last child of the button layout, so it is found by position and its label
        // is checked.
        TextView buyNow = (TextView) buttons.getChildAt(buttons.getChildCount() - 1);
        assertEquals("Buy Now", buyNow.getText().toString());
        Screens.tap(buyNow);
        Intent details = shadowOf(dialog).getNextStartedActivity();
        assertEquals("com.bn.nook.shop.action.show.details", details.getAction());
        assertEquals(EAN, details.getStringExtra("product_details_ean"));
        // Starting the details screen also finishes the dialog.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void anItemTakenOffTheWishlistShowsUncheckedUntilCheckedAgain() {
        WishListHelper.addToLocalWishList(mApp.getContentResolver(), EAN);
        // Adding and then removing keeps the book's row in place: wishlistExtra still finds it and
        // reads 3, and the checkbox shows unchecked.
        WishListHelper.removeFromLocalWishList(mApp.getContentResolver(), EAN);

        Activity dialog = timedOut();
        CheckBox wishlist = dialog.findViewById(R.id.checkbox_wishlist);
        assertFalse(wishlist.isChecked());
        assertEquals(3, wishlistExtra());

        Screens.tap(wishlist);
        // The tap re-adds the book; the wait ends once the checkbox is enabled again and the row's
        // extra has dropped below 3.
        Idle.until(() -> wishlist.isEnabled() && wishlistExtra() < 3);
    }

    @Test
    public void aSessionEndingWithoutABookClosesTheDialogAndNothingMoreRuns() {
        // Collects uncaught exceptions from every thread, so a crash after the dialog closes, even
        // on a background thread, fails the test instead of passing unseen.
        List<Throwable> died = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
        try {
            // The session's broadcast carries its extras, but no book's EAN.
            mApp.sendBroadcast(new Intent("com.bn.nook.shop.action.show.instore.timedout.dialog").putExtras(new Bundle()));
            shadowOf(Looper.getMainLooper()).idle();
            Activity dialog = Screens.start(shadowOf(mApp).getNextStartedActivity());
            // With no EAN, the dialog finishes at once.
            assertTrue(dialog.isFinishing());
            Idle.settle();
            // After settling, no thread has died.
            assertEquals(Collections.emptyList(), died);
        } finally {
            // Restores the earlier handler so later tests in the same process keep the default
            // behaviour.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}

/*
 * Tests buying from the details pane. The flows are an unpaid answer; a paid book that leaves the
 * wishlist, enters the library, then downloads and reads; a free sample bought under its own EAN;
 * the two-step pre-order dialog; and a magazine's free-trial subscription. Each flow taps buttons
 * through Details, then starts the activity the tap asked for from the shadow's next started
 * intent. Broadcasts are read back from the application's shadow, where lastBroadcast picks the
 * latest one with a given action.
 */
package com.bn.nook.shop.productdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.model.BillingStandIn;
import com.bn.nook.shop.Idle;
import com.bn.nook.shop.PurchaseActivity;
import com.bn.nook.shop.R;
import com.bn.nook.shop.Screens;
import com.bn.nook.shop.SubscriptionConfirmationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class PurchaseFlowTest {

    @Before
    public void setUp() {
        // Only the cloud is reset here. Tests that need a paid answer call setAnswerPaid(true)
        // themselves, so the others get the unpaid one.
        ShopCloudService.reset();
    }

    @Test
    public void buyConfirmPurchaseGetsTheUnpaidAnswer() {
        ProductDetailsActivity details = Details.open("9781400000012", 1);
        Details.tap(details, "$9.99");
        Details.tap(details, "Confirm");
        PurchaseActivity purchase = Details.start(PurchaseActivity.class, shadowOf(details).getNextStartedActivity());
        // PurchaseActivity finishes at once, having sent the do.purchase broadcast with the book's
        // EAN.
        assertTrue(purchase.isFinishing());
        Intent sent = lastBroadcast("com.bn.nook.intent.action.do.purchase");
        assertEquals("9781400000012", sent.getStringExtra("com.bn.intent.extra.do.purchase.ean"));

        Idle.settle();
        // Once settled, purchase.complete carries the error flag true, and the price button is
        // enabled again.
        assertTrue(lastBroadcast("com.bn.nook.intent.action.purchase.complete")
                .getBooleanExtra("com.bn.intent.extra.purchase.error", false));
        assertTrue(Details.shown(details, "$9.99").isEnabled());
    }

    @Test
    public void paidPurchaseEntersTheLibraryLeavesTheWishlistAndReads() {
        BillingStandIn.setAnswerPaid(true);
        ProductDetailsActivity details = Details.open("9781400000012", 1);
        // Wishlist is checked first so the test can see the purchase take the book off the
        // wishlist.
        Details.tap(details, "Wishlist");
        Details.tap(details, "$9.99");
        Details.tap(details, "Confirm");
        Details.start(PurchaseActivity.class, shadowOf(details).getNextStartedActivity());
        Idle.until(() -> Details.shown(details, "Download") != null);
        List<String> texts = Details.texts(details);
        // The book is owned now: Manage is offered, Wishlist is gone from the pane and from My
        // Wishlist, and search results mark it Purchased.
        assertTrue(texts.contains("Manage"));
        assertFalse(texts.contains("Wishlist"));
        assertFalse(Details.texts(WishlistTest.myWishlist()).contains("The Harbor at Dusk"));
        Activity results = Screens.start(new Intent("com.bn.nook.shop.action.show.results").putExtra("user_query", "harbor"));
        Idle.until(() -> Details.texts(results).contains("Purchased"));

        // Download turns into Read when it ends, and Read launches the reader with the EAN and a
        // path ending in the EAN's epub.
        Details.tap(details, "Download");
        Idle.until(() -> Details.shown(details, "Read") != null);
        Details.tap(details, "Read");
        Intent reader = shadowOf(details).getNextStartedActivity();
        assertEquals("com.bn.nook.intent.action.LAUNCH_READER", reader.getAction());
        assertEquals("9781400000012", reader.getStringExtra("com.bn.intent.extra.ean"));
        assertTrue(reader.getStringExtra("com.bn.intent.extra.reader.path").endsWith("9781400000012.epub"));
    }

    @Test
    public void freeSampleIsBoughtByItsOwnEan() {
        ProductDetailsActivity details = Details.open("9781400000012", 1);
        Details.tap(details, "Free Sample");
        Intent purchase = shadowOf(details).getNextStartedActivity();
        // The purchase asked for carries the sample's EAN, not the book's.
        assertEquals("2940100000013", purchase.getStringExtra("product_details_ean"));
        Details.start(PurchaseActivity.class, purchase);
        Idle.settle();
        // Without a paid answer, the button stays enabled after the purchase.
        assertTrue(Details.shown(details, "Free Sample").isEnabled());
    }

    @Test
    public void preorderDialogConfirmsBeforeThePurchase() {
        ProductDetailsActivity details = Details.open("9781400000036", 1);
        Details.tap(details, "Pre-order");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The Harbor Lights", text(dialog, R.id.title));
        assertEquals("$12.99", text(dialog, R.id.price));
        assertTrue(text(dialog, R.id.release_date).startsWith("Release date: Mar 18, 2031"));
        // The first confirm tap only relabels the button Confirm. The second tap closes the dialog
        // and starts the purchase of the pre-ordered EAN.
        Screens.tap(dialog.findViewById(R.id.confirm));
        assertEquals("Confirm", text(dialog, R.id.confirm));
        Screens.tap(dialog.findViewById(R.id.confirm));
        assertFalse(dialog.isShowing());
        assertEquals("9781400000036", shadowOf(details).getNextStartedActivity().getStringExtra("product_details_ean"));
    }

    @Test
    public void subscriptionConfirmationExplainsAndStartsTheTrialThenTheButtonSaysSubscribed() {
        BillingStandIn.setAnswerPaid(true);
        ProductDetailsActivity details = Details.open("2940000000014", 2);
        // The magazine offers Buy Issue alongside Free Trial.
        assertTrue(Details.texts(details).contains("Buy Issue"));
        Details.tap(details, "Free Trial");
        SubscriptionConfirmationActivity confirm = Details.start(SubscriptionConfirmationActivity.class,
                shadowOf(details).getNextStartedActivity());
        assertEquals("Your free trial of Kitchen Table Monthly starts today. After the trial you pay $2.99 per month."
                + "\n\nWith your discount you pay $2.39 per month.", text(confirm, R.id.subscription_explanation));
        ViewFlipper flipper = confirm.findViewById(R.id.flipper);
        Screens.tap(confirm.findViewById(R.id.free_trial_terms_link));
        // The terms link flips to child 1 and free_trial_close flips back to 0.
        assertEquals(1, flipper.getDisplayedChild());
        Screens.tap(confirm.findViewById(R.id.free_trial_close));
        assertEquals(0, flipper.getDisplayedChild());

        Screens.tap(confirm.findViewById(R.id.btn_start_my_free_trial));
        assertTrue(confirm.isFinishing());
        Intent purchase = shadowOf(confirm).getNextStartedActivity();
        // Starting the trial finishes the confirmation and asks for a purchase of 2940000000021,
        // an EAN other than the magazine's.
        assertEquals("2940000000021", purchase.getStringExtra("product_details_ean"));
        Details.start(PurchaseActivity.class, purchase);
        Idle.until(() -> Details.shown(details, "Subscribed") != null);
        // After the paid answer, the button reads Subscribed in black text.
        assertEquals(Color.BLACK, Details.shown(details, "Subscribed").getCurrentTextColor());
    }

    private static Intent lastBroadcast(String action) {
        // Keeps overwriting found, so the latest matching broadcast wins; returns null when none
        // has the action.
        Intent found = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Both text helpers cast the view with the id to TextView; a missing id throws
     * NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

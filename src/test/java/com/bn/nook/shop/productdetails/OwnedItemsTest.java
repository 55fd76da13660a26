/*
 * Tests the Manage dialog of owned titles: archiving a bought book; archiving, unarchiving and
 * deleting a sample; and deleting a sample whose pane sits above another. Each test buys through
 * buy, which taps the price or Free Sample button and, for a sample, starts the PurchaseActivity
 * the tap asked for. manage then opens the dialog, records its items and taps one, and the test
 * confirms with the dialog's positive button. setUp makes purchases answer paid, so bought titles
 * reach the library.
 */
package com.bn.nook.shop.productdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.model.BillingStandIn;
import com.bn.nook.shop.Idle;
import com.bn.nook.shop.PurchaseActivity;
import com.bn.nook.shop.Screens;
import com.bn.nook.util.LockerEanCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class OwnedItemsTest {
    /**
     * The EAN that Free Sample on 9781400000012 buys, as PurchaseFlowTest checks.
     */
    private static final String SAMPLE = "2940100000013";

    @Before
    public void setUp() {
        // Cloud state is reset for each test, and the paid answer makes each purchase land in the
        // locker.
        ShopCloudService.reset();
        BillingStandIn.setAnswerPaid(true);
    }

    @Test
    public void archiveFromManage() {
        ProductDetailsActivity details = Details.open("9781400000012", 1);
        buy(details, "$9.99");
        Details.tap(details, "Confirm");
        Details.start(PurchaseActivity.class, shadowOf(details).getNextStartedActivity());
        Idle.until(() -> Details.shown(details, "Download") != null);

        // A bought book offers Archive only; position 0 picks it and the positive button confirms.
        assertEquals(Arrays.asList("Archive"), manage(details, 0));
        Screens.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Idle.until(() -> Details.shown(details, "Archived") != null);
        assertEquals("The title was archived.", ShadowToast.getTextOfLatestToast());
        // Once archived, the button reads Archived and is disabled, and Manage is no longer shown.
        assertFalse(Details.shown(details, "Archived").isEnabled());
        assertFalse(Details.texts(details).contains("Manage"));
    }

    @Test
    public void sampleIsArchivedUnarchivedAndDeletedFromManage() {
        ProductDetailsActivity details = Details.open("9781400000012", 1);
        buy(details, "Free Sample");
        // The library opens its sample's details.
        ProductDetailsActivity sample = Details.open(SAMPLE, 1);
        assertEquals(Arrays.asList("Overview", "The Harbor at Dusk", "Elena Marsh"), Details.texts(sample).subList(0, 3));

        assertEquals(Arrays.asList("Archive", "Delete"), manage(sample, 0));
        Screens.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Idle.until(() -> Details.shown(sample, "Archived Sample") != null);

        // Cleared so the wait below matches only a download broadcast sent after unarchiving, not
        // one sent earlier in the test.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        assertEquals(Arrays.asList("Unarchive", "Delete"), manage(sample, 0));
        // Unarchiving asks for the download again (its button shows Downloading only until it ends).
        Idle.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.bn.nook.intent.action.do.download".equals(sent.getAction())
                        && SAMPLE.equals(sent.getStringExtra("com.bn.intent.extra.download.ean"))));
        assertEquals("The title was unarchived.", ShadowToast.getTextOfLatestToast());
        assertFalse(LockerEanCache.isArchived(SAMPLE));

        // Position 1 is Delete in both lists seen above; with a single pane, deleting finishes the
        // activity.
        manage(sample, 1);
        Screens.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Idle.until(sample::isFinishing);
        assertEquals("The title was deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(LockerEanCache.isPurchasedAndNotBorrowed(SAMPLE));
    }

    @Test
    public void deleteWithTwoPanesRemovesTheDeletedPane() {
        ProductDetailsActivity details = Details.open("9781400000012", 1);
        buy(details, "Free Sample");
        // The sample's pane on top, added as a tapped related title adds its pane.
        ProductDetailsLayout layout = (ProductDetailsLayout) Details.top(details).getParent();
        // The sample's pane is added to the same layout with the activity's cloud request handler;
        // waitForPane then watches this new top pane.
        layout.addPane(SAMPLE, 1, details.getCloudRequestHandler());
        Details.waitForPane(details);

        manage(details, 1);
        Screens.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Idle.until(() -> "The title was deleted.".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting from the top pane removes only that pane. One pane stays and shows the book,
        // and the activity keeps running, unlike the single-pane delete above.
        assertEquals(1, layout.getChildCount());
        assertEquals("9781400000012", ((ProductDetailsView) Details.top(details)).getEan());
        assertFalse(details.isFinishing());
    }

    private static void buy(ProductDetailsActivity details, String button) {
        Details.tap(details, button);
        // Only the sample path starts PurchaseActivity here; for a price, the caller taps Confirm
        // and starts it itself. The wait ends when LockerEanCache reports SAMPLE as purchased and
        // not borrowed.
        if (button.equals("Free Sample")) {
            Details.start(PurchaseActivity.class, shadowOf(details).getNextStartedActivity());
            Idle.until(() -> LockerEanCache.isPurchasedAndNotBorrowed(SAMPLE));
            Idle.settle();
        }
    }

    /** Opens Manage, picks the item at the position and returns the items offered. */
    private static List<String> manage(ProductDetailsActivity details, int position) {
        Details.tap(details, "Manage");
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Labels are read from the adapter through toString before the tap, so the returned list
        // holds every offered item whatever position is picked.
        String[] offered = new String[items.getAdapter().getCount()];
        for (int i = 0; i < offered.length; i++) {
            offered[i] = items.getAdapter().getItem(i).toString();
        }
        Screens.tap(items.getChildAt(position));
        Idle.settle();
        return Arrays.asList(offered);
    }
}

/*
 * Tests the storefront's top bar and how screens react to network state. It covers search
 * suggestions and recent searches, the My Account drop-down, and the effect of network state
 * broadcasts. launch() starts the storefront through Screens.launch before each test; other
 * screens are reached with Screens.follow and left with Screens.backTo. The network tests send
 * com.bn.nook.NV_INFO broadcasts whose extra_state is the name of an NvClient.NvState. The
 * suggestion tests move the main looper's clock past the wait that comes before suggestions are
 * fetched.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.util.NvClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class MainActivityTest {

    /**
     * The storefront opened in launch; myAccount returns to it before each drop-down tap.
     */
    private Activity mStorefront;

    @Before
    public void launch() {
        ShopCloudService.reset();
        mStorefront = Screens.launch();
        Idle.settle();
    }

    /** The texts of the suggestion rows that show (a hidden header row has no height). */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows with no height are skipped, so a hidden header row adds nothing to the text.
            if (row.getHeight() > 0) {
                sb.append(Screens.text(row));
            }
        }
        return sb.toString();
    }

    private static void type(EditText box, String text) {
        box.setText(text);
        // Suggestions are asked for once the text has stayed the same for 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void aTapOnTheSearchBoxOpensThePanelThatSuggestsSearchesAndKeepsRecentSearches() {
        EditText box = mStorefront.findViewById(R.id.searchbox);
        ListView suggestions = mStorefront.findViewById(R.id.list);
        Screens.tap(box);
        // An empty box shows the single row "No recent searches".
        Idle.until(() -> rows(suggestions).equals("No recent searches\n"));

        // Worked timing: at 500 ms the suggestions have not been fetched and the recent row still
        // shows; 100 ms more reaches 600 ms and the three titles appear.
        box.setText("har");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Idle.settle();
        assertEquals("No recent searches\n", rows(suggestions));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Idle.until(() -> rows(suggestions).equals("The Harbor at Dusk\nThe Harbor in Winter\nThe Harbor Lights\n"));
        // The last row, "The Harbor Lights", opens results whose breadcrumb shows one match.
        Screens.tap(suggestions.getChildAt(suggestions.getChildCount() - 1));
        Activity picked = Screens.follow(mStorefront);
        StorefrontActivityTest.shownText(picked, R.id.breadcrumb, "The Harbor Lights (1)");

        // The results screen is on top now: a tap on its box shows the search just made.
        EditText resultsBox = picked.findViewById(R.id.searchbox);
        ListView recent = picked.findViewById(R.id.list);
        Screens.tap(resultsBox);
        // The new screen's recent list now ends with the search just made.
        Idle.until(() -> rows(recent).endsWith("The Harbor Lights (1)\n"));
        // The query is typed with a trailing space, and the breadcrumb shows "harbor (3)" without
        // it.
        type(resultsBox, "harbor ");
        resultsBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Activity results = Screens.follow(picked);
        StorefrontActivityTest.shownText(results, R.id.breadcrumb, "harbor (3)");
    }

    @Test
    public void suggestionsWhileOfflineSayTheyAreUnavailable() {
        ConnectivityManager cm = (ConnectivityManager) mStorefront.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen count as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        EditText box = mStorefront.findViewById(R.id.searchbox);
        ListView suggestions = mStorefront.findViewById(R.id.list);
        Screens.tap(box);
        type(box, "har");
        Idle.until(() -> rows(suggestions).equals("Suggestions unavailable while not connected\n"));
    }

    /** Back on the storefront, taps an entry of the My Account drop-down. */
    private void myAccount(int entry) {
        Screens.backTo(mStorefront);
        Screens.tap(mStorefront.findViewById(R.id.my_account_button));
        PopupWindow dropDown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(dropDown.isShowing());
        // The drop-down keeps its layout's 220 dp width, not the screen's.
        assertEquals(220, dropDown.getContentView().getWidth());
        Screens.tap(dropDown.getContentView().findViewById(entry));
        // Tapping an entry also closes the drop-down.
        assertFalse(dropDown.isShowing());
    }

    @Test
    public void myAccountListsShowViewedAndWishedProductsAndCardEntriesSendTheirIntents() {
        // Opening Orbit of Glass's details puts it in Recently Viewed; the wishlist add uses
        // another EAN, which the wishlist later shows as The Lantern Keeper.
        Activity results = ResultsActivityTest.results(new ShopQuery(ShopQuery.QueryType.Search).setKeyword("orbit"));
        Idle.until(() -> ResultsActivityTest.titles(results).equals("Orbit of Glass\n"));
        Screens.tap(ResultsActivityTest.media(results).getChildAt(0));
        Activity details = Screens.follow(results);
        Idle.settle();
        ResultsActivityTest.addToWishlist((CloudRequestActivity) details, "9781400000128");

        myAccount(R.id.recently_viewed);
        Activity viewed = Screens.follow(mStorefront);
        Idle.until(() -> ResultsActivityTest.breadcrumb(viewed).equals("Recently Viewed (1)"));
        Idle.until(() -> ResultsActivityTest.titles(viewed).equals("Orbit of Glass\n"));

        myAccount(R.id.my_wishlist);
        Activity wishlist = Screens.follow(mStorefront);
        Idle.until(() -> ResultsActivityTest.breadcrumb(wishlist).equals("My Wishlist (1)"));
        Idle.until(() -> ResultsActivityTest.titles(wishlist).equals("The Lantern Keeper\n"));

        myAccount(R.id.my_credit_cards);
        // The card entries open no shop screen; each one starts an intent with its own action.
        assertEquals("com.bn.nook.launch.MANAGE_CREDIT_CARDS", shadowOf(mStorefront).getNextStartedActivity().getAction());
        myAccount(R.id.my_gift_cards);
        assertEquals("com.bn.nook.launch.MANAGE_GIFT_CARDS", shadowOf(mStorefront).getNextStartedActivity().getAction());
    }

    @Test
    public void losingTheNetworkDisablesSearchAndTheNavButtonsAndOpensConnect() {
        Activity results = ResultsActivityTest.results(new ShopQuery(ShopQuery.QueryType.Search).setKeyword("orbit"));
        Idle.until(() -> ResultsActivityTest.titles(results).equals("Orbit of Glass\n"));
        // A failed network state disables the controls checked below and opens the connect screen.
        results.sendBroadcast(new Intent("com.bn.nook.NV_INFO")
                .putExtra("extra_state", NvClient.NvState.RESOLVED__FAILED.toString()));
        Idle.settle();

        for (int id : new int[] { R.id.searchbox, R.id.home_button, R.id.sorts_container, R.id.views_container }) {
            // The resource entry name is the failure message, so a failing assertion names the
            // view that was still enabled.
            assertFalse(results.getResources().getResourceEntryName(id), results.findViewById(id).isEnabled());
        }
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(results).getNextStartedActivity().getComponent().getClassName());
    }

    private static Intent nvInfo(NvClient.NvState state) {
        return new Intent("com.bn.nook.NV_INFO").putExtra("extra_state", state.toString());
    }

    @Test
    public void onceConnectedTheSearchBoxIsATextFieldForTheKeyboard() {
        mStorefront.sendBroadcast(nvInfo(NvClient.NvState.RESOLVED__SUCCESS__REACHED_INTERNET));
        Idle.settle();
        EditText box = mStorefront.findViewById(R.id.searchbox);
        Screens.tap(box);
        // What the keyboard is told of the box it types into.
        EditorInfo field = new EditorInfo();
        box.onCreateInputConnection(field);
        // Only the class bits of the input type are compared, so flags set beside TYPE_CLASS_TEXT
        // do not matter.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.inputType & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void aScreenLeftWhileConnectingTakesItsDialogAndTimeoutAlong() {
        Activity results = ResultsActivityTest.results(new ShopQuery(ShopQuery.QueryType.Search).setKeyword("orbit"));
        Idle.until(() -> ResultsActivityTest.titles(results).equals("Orbit of Glass\n"));
        results.sendBroadcast(nvInfo(NvClient.NvState.RUNNING));
        Idle.settle();
        Dialog connecting = null;
        // Of all dialogs shown, keeps the one whose base context is the results screen, which is
        // the connecting dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (((ContextWrapper) dialog.getContext()).getBaseContext() == results) {
                connecting = dialog;
            }
        }
        assertTrue(connecting.isShowing());

        Screens.backTo(mStorefront);
        // Leaving the screen dismisses its dialog.
        assertFalse(connecting.isShowing());
        // The connection comes up; no connect screen opens when the left screen's 20 s are over.
        mStorefront.sendBroadcast(nvInfo(NvClient.NvState.RESOLVED__SUCCESS__REACHED_INTERNET));
        // Twenty-one seconds passes the left screen's 20 s timeout by one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // Nothing is started, so the timeout left together with its screen.
        assertNull(shadowOf(mStorefront).getNextStartedActivity());
    }
}

/*
 * Tests how the shop reacts to in-store session broadcasts. session() sends the state-change
 * broadcast and idles the main looper so the receiver has already run: state 1 carries a session
 * id and store id, and state 0 is a stop. The tests then read ShopApplication's static session
 * fields, follow the welcome activity that a start opens, and watch the storefront's popular lists
 * switch to the store's lists and back. freshStart clears the static session and the last-welcome
 * time before each test, and endSession ends the session afterwards, so no test inherits another's
 * session or its once-a-day limit.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.shop.common.ShopApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class InStoreWelcomeActivityTest {
    private Application mApp;

    @Before
    public void freshStart() {
        ShopCloudService.reset();
        mApp = RuntimeEnvironment.getApplication();
        // Robolectric keeps the app's static session state from test to test; a new process has none.
        ShopApplication.setInStoreSessionTerminated();
        // Setting the last welcome time to -1 makes the welcome count as never shown, so a
        // dismissal in one test cannot stop the welcome in another.
        ReflectionHelpers.setStaticField(ShopApplication.class, "mLastTimeInStoreScreenDisplayed", -1L);
    }

    @After
    public void endSession() {
        ShopApplication.setInStoreSessionTerminated();
    }

    /** The in-store service's session broadcast; a null store means a stop. */
    private void session(long sessionId, String storeId) {
        Intent intent = new Intent("com.bn.nook.intent.action.INSTORE_SESSION_STATE_CHANGE");
        // A stop sends only state 0, with no id or store extras.
        if (storeId == null) {
            intent.putExtra("com.bn.nook.intent.extra.INSTORE_SESSION_STATE", 0);
        } else {
            intent.putExtra("com.bn.nook.intent.extra.INSTORE_SESSION_STATE", 1)
                    .putExtra("com.bn.nook.intent.extra.INSTORE_SESSION_ID", sessionId)
                    .putExtra("com.bn.nook.intent.extra.INSTORE_STORE_ID", storeId);
        }
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a view for each adapter row instead of reading the ListView's children, so rows that
     * are off screen are counted too. With no adapter, the result is an empty list.
     */
    private static List<String> lists(ListView view) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = view.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, view).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    @Test
    public void aStoreSessionWelcomesTheUserAndSwitchesTheStorefrontToTheStoresLists() {
        StorefrontActivity storefront = Robolectric.buildActivity(StorefrontActivity.class).setup().get();
        ListView lists = storefront.findViewById(R.id.popular_listview);
        Idle.until(() -> lists(lists).contains("Staff Picks"));
        // Before any session, the storefront shows none of the store's lists.
        assertFalse(lists(lists).contains("In-Store Specials"));

        session(1234L, "2084");
        assertEquals(1234L, ShopApplication.getInStoreSessionId());
        // The store id arrives as the string "2084" and is read back as the int 2084.
        assertEquals(2084, ShopApplication.getInStoreStoreId());
        assertTrue(ShopApplication.inStoreWifiConnected());
        Idle.until(() -> lists(lists).contains("In-Store Specials"));

        // The session start opened the welcome from the application, so the application's shadow
        // recorded it.
        Intent welcome = shadowOf(mApp).getNextStartedActivity();
        Activity dialog = Robolectric.buildActivity(InStoreWelcomeActivity.class, welcome).setup().get();
        // The store locator's host cannot be reached here: the dialog falls back to its own title.
        Idle.until(() -> dialog.findViewById(R.id.in_store_welcome_title) != null);
        assertEquals("Welcome to the store", ((TextView) dialog.findViewById(R.id.in_store_welcome_title)).getText().toString());
        Screens.tap(dialog.findViewById(R.id.btn_connect_to_shop));
        Intent shop = shadowOf(dialog).getNextStartedActivity();
        assertEquals(StorefrontActivity.class.getName(), shop.getComponent().getClassName());
        // Connect reopens the storefront with the connected action and finishes the dialog.
        assertEquals("com.bn.nook.shop.action.instore.connected", shop.getAction());
        assertTrue(dialog.isFinishing());

        // The stop resets the session id to -1, clears the Wi-Fi flag and removes the store's
        // lists.
        session(0, null);
        assertEquals(-1L, ShopApplication.getInStoreSessionId());
        assertFalse(ShopApplication.inStoreWifiConnected());
        Idle.until(() -> !lists(lists).contains("In-Store Specials"));
    }

    @Test
    public void theWelcomeShowsOnceADayAndARepeatedStartIsIgnored() {
        session(1234L, "2084");
        Intent welcome = shadowOf(mApp).getNextStartedActivity();
        Activity dialog = Robolectric.buildActivity(InStoreWelcomeActivity.class, welcome).setup().get();
        Idle.until(() -> dialog.findViewById(R.id.btn_dismiss) != null);
        Screens.tap(dialog.findViewById(R.id.btn_dismiss));
        assertTrue(dialog.isFinishing());

        // The same session again, then a new id for the same store: neither start opens a welcome,
        // because it was already shown today, but the id still changes to 1235.
        session(1234L, "2084");
        session(1235L, "2084");
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertEquals(1235L, ShopApplication.getInStoreSessionId());
    }
}

/*
 * Tests the shop settings screen: turning on purchase password protection, clearing the search
 * history, the credit and gift card entries, and a configuration change while the history check is
 * still running. Settings are opened straight by class name, and preferences are tapped through
 * their rows in the PreferenceActivity's list, so a tap reaches the row as a touch would. The
 * password test builds the PurchaseActivity that the settings start for a result and hands its
 * result back by hand.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.shop.common.ShopApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class ShopSettingsActivityTest {
    private PreferenceActivity mSettings;

    @Before
    public void setUp() {
        // Each test begins from the cloud service's reset state; the account password is set only
        // where a test needs it.
        ShopCloudService.reset();
    }

    private PreferenceActivity openSettings() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), ShopSettingsActivity.class.getName());
        // Settled after setup so work the screen posts while starting has run before the caller
        // looks at it.
        PreferenceActivity settings = Robolectric.buildActivity(ShopSettingsActivity.class, intent).setup().get();
        Idle.settle();
        return settings;
    }

    private void tap(String key) {
        ListView list = mSettings.getListView();
        // Finds the preference's position in the adapter, then the row for it among the laid-out
        // children.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // Children exist only for rows on screen, so the adapter position is shifted by
                // the first visible one; a preference scrolled out of view would give a null row.
                Screens.tap(list.getChildAt(i - list.getFirstVisiblePosition()));
                return;
            }
        }
        // A missing key fails the test instead of tapping nothing.
        throw new AssertionError("no " + key);
    }

    private static void enterPassword(Activity dialog, String password) {
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        Screens.tap(dialog.findViewById(R.id.btn_ok));
        Idle.settle();
    }

    @Test
    public void passwordProtectionIsSetOnlyThroughTheAccountsPasswordCheck() {
        mSettings = openSettings();
        CheckBoxPreference protect = (CheckBoxPreference) mSettings.findPreference("pref_password");
        // The tap leaves the box unchecked and starts the password check for a result instead.
        tap("pref_password");
        assertFalse(protect.isChecked());
        ShadowActivity.IntentForResult check = shadowOf(mSettings).getNextStartedActivityForResult();
        assertEquals(PurchaseActivity.class.getName(), check.intent.getComponent().getClassName());
        // The started activity is built by hand from the recorded intent, since the shadow only
        // records it.
        Activity dialog = Robolectric.buildActivity(PurchaseActivity.class, check.intent).setup().get();
        Idle.until(() -> dialog.findViewById(R.id.password) != null);

        // The sign-in service refuses until the account's password is set.
        enterPassword(dialog, "letmein");
        assertEquals("The password is not correct.", ((TextView) dialog.findViewById(R.id.response)).getText().toString());
        assertFalse(dialog.isFinishing());

        // Once the account password is set, the same entry is accepted and the dialog finishes.
        ShopCloudService.setAccountPassword("letmein");
        enterPassword(dialog, "letmein");
        assertTrue(dialog.isFinishing());
        // The dialog's result code and data are handed back to the settings, which only then check
        // the box and store the setting.
        shadowOf(mSettings).receiveResult(check.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertTrue(protect.isChecked());
        assertTrue(ShopApplication.getPreferences().isPasswordProtectionEnabled());
    }

    @Test
    public void clearingTheSearchHistoryEmptiesItAndTheCardEntriesStartTheirScreens() {
        // A search typed in the storefront goes into the history.
        StorefrontActivity storefront = Robolectric.buildActivity(StorefrontActivity.class).setup().get();
        // Pressing Enter starts the results screen; building it from that intent completes the
        // search.
        storefront.mSearchBox.setText("harbor");
        storefront.mSearchBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Robolectric.buildActivity(ResultsActivity.class, shadowOf(storefront).getNextStartedActivity()).setup();
        Idle.settle();

        mSettings = openSettings();
        Preference clear = mSettings.findPreference("clear_shop_search");
        assertTrue(clear.isEnabled());
        tap("clear_shop_search");
        // Confirms the clear dialog through its positive button; the entry turns disabled once the
        // history is empty.
        Screens.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Idle.until(() -> !clear.isEnabled());
        // The screen opened anew is the one on top, where the next taps land.
        mSettings = openSettings();
        // A new settings screen still sees an empty history, so the clearing was stored and not
        // only shown.
        assertFalse(mSettings.findPreference("clear_shop_search").isEnabled());

        tap("credit_card");
        // Each card entry starts its screen by action, checked from the intent the settings
        // recorded.
        assertEquals("com.bn.nook.launch.MANAGE_CREDIT_CARDS", shadowOf(mSettings).getNextStartedActivity().getAction());
        tap("gift_card");
        assertEquals("com.bn.nook.launch.MANAGE_GIFT_CARDS", shadowOf(mSettings).getNextStartedActivity().getAction());
    }

    @Test
    public void turningTheScreenWhileTheHistoryIsCheckedKeepsTheSettingsOpen() {
        // The check started by the first resume answers only after the screen has turned.
        PausedExecutorService checks = new PausedExecutorService();
        // Async tasks go to this paused executor, so the history check stays queued until runAll.
        ShadowPausedAsyncTask.overrideExecutor(checks);
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), ShopSettingsActivity.class.getName());
        ActivityController<ShopSettingsActivity> controller = Robolectric.buildActivity(ShopSettingsActivity.class, intent).setup();
        // The qualifier change together with configurationChange turns the screen to landscape,
        // which can recreate the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The check finishes only now, after the turn, and the screen it answers must not be left
        // finishing.
        checks.runAll();
        Idle.settle();
        // controller.get returns the activity in place after the change.
        mSettings = controller.get();
        assertFalse(mSettings.isFinishing());
        // After the reset there is no history, so the clear entry stays disabled.
        assertFalse(mSettings.findPreference("clear_shop_search").isEnabled());
    }
}

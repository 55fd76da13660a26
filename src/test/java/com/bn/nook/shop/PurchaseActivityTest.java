/*
 * Tests the purchase password dialog with password protection turned on. Each test launches
 * PurchaseActivity through LaunchUtils against a reset ShopCloudService whose account password is
 * known, types passwords into the dialog and checks its texts and the purchase broadcasts it
 * sends. A purchase counts as sent only when a broadcast with the do.purchase action has gone out
 * through the application.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.util.LaunchUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class PurchaseActivityTest {
    private PurchaseActivity mActivity;

    @Before
    public void setUp() {
        ShopCloudService.reset();
        ShopCloudService.setAccountPassword("harbor-2011");
        ShopApplication.getPreferences().setPurchasePasswordProtection(true);
        Application app = RuntimeEnvironment.getApplication();
        LaunchUtils.launchPurchaseActivity(app, "9781400000012");
        // The launch is only recorded on the application's shadow, so the activity is built here
        // from the intent it recorded and taken through create, start and resume.
        mActivity = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        // The password field may appear only after setup returns, so the wait keeps the tests from
        // finding a null view.
        Idle.until(() -> mActivity.findViewById(R.id.password) != null);
    }

    @Test
    public void passwordIsCheckedBeforeThePurchaseIsSent() {
        // A prefix of the account password is refused: the dialog offers a retry and nothing is
        // broadcast.
        enter("harbor");
        assertEquals("The password is not correct.", text(R.id.response));
        assertEquals("Retry", text(R.id.btn_ok));
        assertEquals(0, purchasesSent());

        enter("harbor-2011");
        // The right password on the same dialog closes it and sends exactly one purchase.
        assertTrue(mActivity.isFinishing());
        assertEquals(1, purchasesSent());
    }

    @Test
    public void thirdFailureTurnsIntoForgotPassword() {
        // Three wrong tries in a row turn the dialog into a Forgot Password prompt with the field
        // hidden; its OK button opens a VIEW intent and closes the dialog without a purchase.
        enter("a");
        enter("b");
        enter("c");
        assertEquals("Forgot Password?", text(R.id.password_dialog_title));
        assertEquals(View.GONE, mActivity.findViewById(R.id.password).getVisibility());
        Screens.tap(mActivity.findViewById(R.id.btn_ok));
        assertEquals(Intent.ACTION_VIEW, shadowOf(mActivity).getNextStartedActivity().getAction());
        assertTrue(mActivity.isFinishing());
        assertEquals(0, purchasesSent());
    }

    /**
     * Settles after the tap so the outcome of the password check is on screen before the caller's
     * assertions.
     */
    private void enter(String password) {
        ((EditText) mActivity.findViewById(R.id.password)).setText(password);
        Screens.tap(mActivity.findViewById(R.id.btn_ok));
        Idle.settle();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Counts every broadcast of the purchase action the application has sent, so a second send
     * would show up as 2.
     */
    private static int purchasesSent() {
        int sent = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.bn.nook.intent.action.do.purchase".equals(intent.getAction())) {
                sent++;
            }
        }
        return sent;
    }
}

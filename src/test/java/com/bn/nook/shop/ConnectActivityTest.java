/*
 * Drives the connection flow end to end: the storefront starts from the launcher intent, and a
 * failed network-state broadcast makes it start the connect screen. That screen's button starts
 * the connection intent, and the screen closes only on a success state. networkState sends the
 * state broadcast and idles the main looper so the registered receivers have run before the test
 * checks.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bn.cloud.service.ShopCloudService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class ConnectActivityTest {

    private static void networkState(Application app, String state) {
        app.sendBroadcast(new Intent("com.bn.nook.NV_INFO").putExtra("extra_state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDisconnectOpensTheConnectScreenWhichSendsTheConnectionIntentAndClosesOnSuccess() {
        ShopCloudService.reset();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityController<StorefrontActivity> storefront = Robolectric.buildActivity(StorefrontActivity.class, launcher).setup();
        // Lets the storefront's startup background work finish before the first broadcast.
        Idle.settle();

        networkState(app, "RESOLVED__FAILED");
        Intent connect = shadowOf(storefront.get()).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        // The storefront is paused before the connect screen is built, as a real switch of
        // activities would do.
        storefront.pause();
        ConnectActivity screen = Robolectric.buildActivity(ConnectActivity.class, connect).setup().get();

        Screens.tap(screen.findViewById(R.id.connect_button));
        assertEquals("com.bn.nook.intent.action.LAUNCH_CONNECTION", shadowOf(screen).getNextStartedActivity().getAction());
        // A state still in progress must leave the connect screen open.
        networkState(app, "RUNNING");
        assertFalse(screen.isFinishing());

        networkState(app, "RESOLVED__SUCCESS__REACHED_INTERNET");
        assertTrue(screen.isFinishing());
    }
}

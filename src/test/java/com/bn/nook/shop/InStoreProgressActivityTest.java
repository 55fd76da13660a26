/*
 * Tests the read-in-store flow. A broadcast starts an in-store session, and the details screen's
 * Read in Store button leads through the terms screen to the progress screen. That screen follows
 * the download of the in-store copy and, once done, starts the reader with the copy's path and
 * browse minutes. A second test builds the progress screen directly and checks its reaction to a
 * failed-download broadcast. withText finds views by their exact text, and the session is ended
 * after every test.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.util.LockerEanCache;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class InStoreProgressActivityTest {
    private static final String EAN = "9781400000012";
    private static final PlatformIface.Download DOWNLOAD = PlatformIface.getImpl().DownloadConsts;

    @After
    public void endSession() {
        // Ended after every test, pass or fail, so the next test does not start inside a session.
        ShopApplication.setInStoreSessionTerminated();
    }

    private static View withText(View view, String text) {
        // Searches depth-first in child order for the first TextView, buttons included, whose
        // whole text matches; it returns null when none does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void readInStoreAsksForTheCopyAndTheProgressScreenOpensItOnceDownloaded() {
        ShopCloudService.reset();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.bn.nook.intent.action.INSTORE_SESSION_STATE_CHANGE")
                .putExtra("com.bn.nook.intent.extra.INSTORE_SESSION_STATE", 1)
                .putExtra("com.bn.nook.intent.extra.INSTORE_SESSION_ID", 1234L)
                .putExtra("com.bn.nook.intent.extra.INSTORE_STORE_ID", "2084"));
        // Idled so the session broadcast has been handled before the details screen starts.
        shadowOf(Looper.getMainLooper()).idle();
        Activity details = Screens.start(new Intent("com.bn.nook.shop.action.show.details")
                .putExtra("product_details_ean", EAN));
        View root = details.getWindow().getDecorView();
        Idle.until(() -> withText(root, "Read in Store") != null);

        // The in-store service starts the copy; the terms screen opens and is accepted at once.
        Screens.tap(withText(root, "Read in Store"));
        Activity termsScreen = Screens.follow(details);
        Screens.tap(withText(termsScreen.getWindow().getDecorView(), "Accept"));
        Activity screen = Screens.follow(termsScreen);
        // The browse minutes reach the progress screen as 60.
        assertEquals(60L, screen.getIntent().getLongExtra("browse_minutes", 0));
        View read = screen.findViewById(R.id.btn_read_in_store_book);
        ProgressBar bar = screen.findViewById(R.id.progress);
        assertFalse(read.isEnabled());

        // The screen follows the copy's progress to the end.
        Idle.until(() -> bar.getProgress() > 0 && bar.getProgress() < 100);
        // The read button stays disabled until the download completes.
        Idle.until(() -> read.isEnabled());
        assertEquals(100, bar.getProgress());
        // The copy's path comes from the locker cache and must exist on disk.
        String copy = LockerEanCache.getInStoreEan(EAN);
        assertTrue(new File(copy).exists());

        Screens.tap(read);
        Intent reader = shadowOf(screen).getNextStartedActivity();
        assertNotNull(reader);
        assertEquals("com.bn.nook.intent.action.LAUNCH_READER_INSTORE", reader.getAction());
        // The reader gets the same path and the same 60 minutes the progress screen was started
        // with.
        assertEquals(copy, reader.getStringExtra("com.bn.intent.extra.reader.path"));
        assertEquals(60L, reader.getLongExtra("com.bn.intent.extra.reader.browse.minutes", 0));
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndClosesTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Built directly from its extras, without a session or a cloud reset.
        Intent progress = new Intent(app, InStoreProgressActivity.class).putExtra("ean", EAN).putExtra("browse_minutes", 60L);
        InStoreProgressActivity screen = Robolectric.buildActivity(InStoreProgressActivity.class, progress).setup().get();

        // The broadcast is limited to this package and names the same EAN, with status 403.
        app.sendBroadcast(new Intent(DOWNLOAD.ACTION_BROADCAST_FAILED_DOWNLOAD).setPackage(app.getPackageName())
                .putExtra(DOWNLOAD.EXTRA_FAILED_EAN, EAN).putExtra(DOWNLOAD.EXTRA_FAILED_STATUS, 403));
        shadowOf(Looper.getMainLooper()).idle();
        Intent error = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.bn.nook.intent.action.LAUNCH_ERROR_DIALOG", error.getAction());
        // The error detail names the broadcast, the EAN and the status.
        assertEquals("ACTION_BROADCAST_FAILED_DOWNLOAD ean=" + EAN + " status=403",
                error.getStringExtra("com.bn.intent.extra.error.detail"));
        assertTrue(screen.isFinishing());
    }
}

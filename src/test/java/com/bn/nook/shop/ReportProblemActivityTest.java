/*
 * Tests the report-a-problem screen reached from a product's details. Setup opens the details
 * through LaunchUtils, scrolls to the report link, taps it, follows the started intent and types a
 * report. The tests then check the character countdown and cancel, a post that stores the report
 * in ShopCloudService under the product's EAN, and an offline post that keeps everything on
 * screen.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.util.LaunchUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class ReportProblemActivityTest {

    private ReportProblemActivity mReport;

    /** The overview's last row opens the report for its product; it shows once the cloud confirms the product. */
    @Before
    public void openTheReportFromTheOverview() {
        ShopCloudService.reset();
        LaunchUtils.launchDetailsActivity(RuntimeEnvironment.getApplication(), "2940000000090", 4, 1);
        Activity details = Screens.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The link appears only once the details have loaded, so both its presence and its
        // visibility are awaited.
        Idle.until(() -> details.findViewById(R.id.report_problem) != null
                && details.findViewById(R.id.report_problem).isShown());
        // The link is the overview's last row: scrolled to the end, it shows above the related-titles drawer.
        View link = details.findViewById(R.id.report_problem);
        ((ScrollView) link.getParent().getParent()).fullScroll(View.FOCUS_DOWN);
        Idle.settle();
        // Tapped through Screens so the touch lands where the link is drawn, which is why it has
        // to be scrolled into view first.
        Screens.tap(link);

        mReport = (ReportProblemActivity) Screens.follow(details);
        // 1000 is the full count before anything is typed, so this waits until the screen is ready
        // for text.
        Idle.until(() -> "1000".equals(text(R.id.char_count_review)));
        ((EditText) mReport.findViewById(R.id.edit_review)).setText("Crashes on start");
    }

    private String text(int id) {
        return ((TextView) mReport.findViewById(id)).getText().toString();
    }

    @Test
    public void typingCountsDownAndCancelCloses() {
        // The 16 characters of the typed report leave 1000 - 16 = 984.
        assertEquals("984", text(R.id.char_count_review));
        Screens.tap(mReport.findViewById(R.id.cancel));
        assertTrue(mReport.isFinishing());
    }

    @Test
    public void postSendsTheReportForTheProductAndCloses() {
        Screens.tap(mReport.findViewById(R.id.confirm_post));
        Idle.until(() -> mReport.isFinishing());
        assertEquals("Crashes on start", ShopCloudService.getInstance().getProblemReport("2940000000090"));
    }

    @Test
    public void postOfflineSaysSoAndKeepsTheReport() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the app see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Screens.tap(mReport.findViewById(R.id.confirm_post));
        Idle.until(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Unable to send report, please try again later.", ShadowToast.getTextOfLatestToast());
        assertFalse(mReport.isFinishing());
        assertEquals("Crashes on start", text(R.id.edit_review));
        assertTrue(mReport.findViewById(R.id.confirm_post).isEnabled());
        // Nothing reached the cloud service, so no report is stored for the product.
        assertNull(ShopCloudService.getInstance().getProblemReport("2940000000090"));
    }
}

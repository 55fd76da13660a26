package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.shop.productdetails.ProductDetailsActivity;
import com.bn.nook.util.LaunchUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class ReportProblemActivityTest {

    @Test
    public void overviewLinkOpensTheReportThatCountsAndCancels() {
        ShopCloudService.reset();
        LaunchUtils.launchDetailsActivity(RuntimeEnvironment.getApplication(), "2940000000090", 4, 1);
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        Idle.until(() -> details.findViewById(R.id.report_problem) != null
                && details.findViewById(R.id.report_problem).isShown());
        // The link is the overview's last row: scrolled to the end, it shows above the related-titles drawer.
        View link = details.findViewById(R.id.report_problem);
        ((ScrollView) link.getParent().getParent()).fullScroll(View.FOCUS_DOWN);
        Idle.settle();
        Screens.tap(link);

        Intent report = shadowOf(details).getNextStartedActivity();
        assertEquals("2940000000090", report.getStringExtra("product_details_ean"));
        ReportProblemActivity activity = Robolectric.buildActivity(ReportProblemActivity.class, report).setup().get();
        // The screen shows once the product is confirmed by the cloud.
        Idle.until(() -> "1000".equals(((TextView) activity.findViewById(R.id.char_count_review)).getText().toString()));
        ((EditText) activity.findViewById(R.id.edit_review)).setText("Crashes on start");
        assertEquals("984", ((TextView) activity.findViewById(R.id.char_count_review)).getText().toString());

        Screens.tap(activity.findViewById(R.id.cancel));
        assertTrue(activity.isFinishing());
    }
}

/*
 * Drives the reviews tab of product details against the reset shop cloud. Tests open a product,
 * wait for the review count text, read rows by adapter position, page by scrolling, re-sort from
 * the popup, and send a like, helpfulness feedback and a report. The helpers lay out the activity
 * before each read, since rows only exist after layout, and turn adapter positions into child
 * indices by subtracting the first visible position. One test holds the cloud's lock so that
 * answers arrive only after the rows that asked have been reused, which checks that each result
 * lands on its review and not on whichever view now holds it.
 */
package com.bn.nook.shop.productdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.shop.Idle;
import com.bn.nook.shop.R;
import com.bn.nook.shop.Screens;
import com.bn.nook.shop.widget.ReviewFeedback;
import com.bn.nook.util.Oauth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class CustomerReviewsViewTest {

    @Before
    public void setUp() {
        ShopCloudService.reset();
        // Robolectric keeps the app's static state from test to test; a new process has none.
        ReviewFeedback.mYesOrNoSent.clear();
        ReviewFeedback.mReviewReported.clear();
    }

    @Test
    public void reviewsPageSortAndLike() {
        ProductDetailsActivity details = Details.open("9781400000012", 1);
        // The rating line leads to the reviews.
        Details.tap(details, "(2,140 ratings / 4.2 average)");
        // The first page holds 10 of the 22 reviews.
        waitForCount(details, "10 of 22 reviews");
        assertEquals("The fog, the docks and a detective who listens. I could not put it down.", review(details, 0));
        assertEquals("2 friends like this", Details.shown(details, "2 friends like this").getText().toString());

        // Scrolling to the end of the list fetches the next page.
        ListView list = Details.top(details).findViewById(R.id.pd_reviews_list);
        // Scrolls one screen at a time until the last adapter item is visible; reaching the end
        // asks for the next page.
        while (list.getLastVisiblePosition() < list.getAdapter().getCount() - 1) {
            list.scrollListBy(list.getHeight());
        }
        waitForCount(details, "20 of 22 reviews");

        Details.tap(details, "Most Helpful");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView sorts = (ListView) popup.getContentView();
        // Child indices count from the first visible item, so adapter item 3 is found by
        // subtracting that position.
        Screens.tap(sorts.getChildAt(3 - sorts.getFirstVisiblePosition()));
        // A new sort starts again from the first page, and the first review changes, which shows
        // the sort took effect.
        waitForCount(details, "10 of 22 reviews");
        assertEquals("Could not warm to anyone in it.", review(details, 0));

        // Liking needs a linked account; the label and the friends line are checked straight after
        // the tap, with no wait.
        Oauth.setLinked(true);
        Details.tap(details, "Like");
        assertTrue(Details.texts(details).containsAll(Arrays.asList("Liked", "You and 2 friends like this")));
    }

    @Test
    public void feedbackAndReportAreRecordedByTheCloud() {
        ProductDetailsActivity details = Details.open("9781400000012", 1);
        Details.tap(details, "Reviews");
        waitForCount(details, "10 of 22 reviews");

        View first = row(details, 0);
        Screens.tap(first.findViewById(R.id.yes));
        Idle.settle();
        // Once the cloud has answered the yes tap, the row shows the thanks line.
        assertEquals("Thank you for your feedback.", text(row(details, 0), R.id.review_feedback_message));

        Screens.tap(row(details, 1).findViewById(R.id.report_review));
        Dialog dialog = ShadowDialog.getLatestDialog();
        Screens.tap(dialog.findViewById(R.id.spam));
        Screens.tap(dialog.findViewById(R.id.send_button));
        Idle.settle();
        assertEquals("This review was reported.", text(row(details, 1), R.id.report_review));

        // The third opening of the tab fetches again: the cloud leaves the reported review out.
        Details.tap(details, "Overview");
        Details.tap(details, "Reviews");
        Details.tap(details, "Overview");
        Details.tap(details, "Reviews");
        // The count falls by one, from 22 to 21, and the second row now shows the review that came
        // after the reported one.
        waitForCount(details, "10 of 21 reviews");
        assertEquals("The final chapter on the breakwater stayed with me for days.", review(details, 1));

        Details.tap(details, "Write a Review");
        // Writing a review leaves this screen: it starts the rate-and-review action with the EAN
        // as an extra.
        Intent review = shadowOf(details).getNextStartedActivity();
        assertEquals("com.bn.nook.intent.action.LAUNCH_RATE_AND_REVIEW", review.getAction());
        assertEquals("9781400000012", review.getStringExtra("com.bn.intent.extra.ean"));
    }

    @Test
    public void feedbackAndReportAnsweredAfterTheirRowsAreReusedStayWithTheirReviews() {
        ProductDetailsActivity details = Details.open("9781400000012", 1);
        Details.tap(details, "Reviews");
        waitForCount(details, "10 of 22 reviews");
        ListView list = Details.top(details).findViewById(R.id.pd_reviews_list);

        // The cloud answers one request at a time; while the test holds it, the answers wait
        // until the rows that asked have scrolled away and show other reviews.
        synchronized (ShopCloudService.getInstance()) {
            Screens.tap(row(details, 0).findViewById(R.id.yes));
            Screens.tap(row(details, 1).findViewById(R.id.report_review));
            Dialog dialog = ShadowDialog.getLatestDialog();
            Screens.tap(dialog.findViewById(R.id.spam));
            Screens.tap(dialog.findViewById(R.id.send_button));
            // Scrolling a full screen reuses the row views for other reviews before any answer has
            // arrived.
            list.scrollListBy(list.getHeight());
            Details.layout(details);
        }
        // Leaving the synchronized block lets the cloud answer, and settle lets those answers be
        // applied.
        Idle.settle();

        list.setSelection(0);
        // Back at the top, the views bound to reviews 0 and 1 must show the answers, which shows
        // the results followed the reviews and not the views.
        assertEquals("Thank you for your feedback.", text(row(details, 0), R.id.review_feedback_message));
        assertEquals("This review was reported.", text(row(details, 1), R.id.report_review));
    }

    @Test
    public void editorialReviewsAndScreenshots() {
        ProductDetailsActivity book = Details.open("9781400000012", 1);
        Details.tap(book, "Editorial Reviews");
        assertEquals(Arrays.asList("Coastal Book Review", "A moody, assured debut.", "The Reading Room",
                "Marsh writes weather the way others write villains."), Details.texts(book).subList(4, 8));

        ProductDetailsActivity app = Details.open("2940000000090", 4);
        Details.tap(app, "Screenshots");
        // This product's screenshots list holds three items.
        assertEquals(3, ((ListView) Details.top(app).findViewById(R.id.screenshots)).getAdapter().getCount());
    }

    private static void waitForCount(ProductDetailsActivity details, String count) {
        Idle.until(() -> {
            // Lays out on every poll, so the count is read from freshly bound views.
            Details.layout(details);
            return count.equals(text(Details.top(details), R.id.review_count));
        });
    }

    private static View row(ProductDetailsActivity details, int position) {
        Details.layout(details);
        ListView list = Details.top(details).findViewById(R.id.pd_reviews_list);
        // Only visible rows can be read this way; a position off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String review(ProductDetailsActivity details, int position) {
        return text(row(details, position), R.id.review);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

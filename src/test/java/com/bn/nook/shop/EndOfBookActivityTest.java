/*
 * Tests the screen shown at the end of a book. openAtTheEndOf starts it with a product EAN and
 * waits for its title and for the progress view to go. shelves reads each visible gallery's header
 * and adapter items into one string per shelf, and tap opens a product and returns the EAN its
 * details intent carries. The tests check which shelves appear and in what order, rating posts
 * with their toasts, the recommend intent, and how curated lists fill the free shelves, also
 * offline.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.widget.ProductRatingBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class EndOfBookActivityTest {

    @Before
    public void setUp() {
        ShopCloudService.reset();
    }

    /** Started as the reader starts it at the end of a book, then left to fill its shelves. */
    private static Activity openAtTheEndOf(String ean) {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), EndOfBookActivity.class.getName())
                .putExtra("product_details_ean", ean);
        Activity activity = Robolectric.buildActivity(EndOfBookActivity.class, intent).setup().get();
        // Loading counts as over only when all three hold: the title view exists, it has text, and
        // the progress view is gone.
        Idle.until(() -> activity.findViewById(R.id.title) != null
                && ((TextView) activity.findViewById(R.id.title)).getText().length() > 0
                && activity.findViewById(R.id.eob_progress).getVisibility() == View.GONE);
        return activity;
    }

    /** Each shown shelf: its title, then the titles of its products (or their count for a list). */
    private static List<String> shelves(Activity activity) {
        List<String> shelves = new ArrayList<String>();
        // Only the three gallery slots are read and hidden ones are skipped, so the list's length
        // is the number of shelves shown.
        for (int id : new int[] { R.id.product_gallery1, R.id.product_gallery2, R.id.product_gallery3 }) {
            View gallery = activity.findViewById(id);
            if (gallery.getVisibility() != View.VISIBLE) {
                continue;
            }
            StringBuilder shelf = new StringBuilder(((TextView) gallery.findViewById(R.id.text_header)).getText());
            Adapter items = ((android.widget.AdapterView<?>) gallery.findViewById(R.id.products_gallery)).getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                Object item = items.getItem(i);
                // A product adds ": title" and any other item adds ".", so "Staff Picks......" is
                // a header followed by six non-product entries.
                shelf.append(item instanceof ProductInfo.ProductV2 ? ": " + ((ProductInfo.ProductV2) item).getTitles(0) : ".");
            }
            shelves.add(shelf.toString());
        }
        return shelves;
    }

    /** Taps a product on a shelf and answers the EAN of the details it opens. */
    private static String tap(Activity activity, int shelf, int position) {
        android.widget.AdapterView<?> gallery = activity.findViewById(shelf).findViewById(R.id.products_gallery);
        // A tapped item slides to the middle on a clock Robolectric holds still; it is brought there first, as a swipe does.
        gallery.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.tap(gallery.getSelectedView());
        // getNextStartedActivity hands out each started intent once, so every tap reads its own.
        return shadowOf(activity).getNextStartedActivity().getStringExtra("product_details_ean");
    }

    private static void pressOnRating(ProductRatingBar rating, int keyCode) {
        // The key goes straight to the rating bar; the wait ends on the first toast, which is why
        // the test resets toasts between presses.
        rating.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        Idle.until(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void theEndOfASeriesBookShowsItsShelvesRatingAndRecommend() {
        Activity activity = openAtTheEndOf("9781400000012");

        assertEquals("The Harbor at Dusk", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Elena Marsh", ((TextView) activity.findViewById(R.id.author)).getText().toString());
        assertEquals(Arrays.asList(
                "Next in the Series: The Harbor in Winter: The Harbor Lights",
                "More by Elena Marsh: The Harbor in Winter: The Harbor Lights: Deep Current",
                "More Like This: The Harbor in Winter: Murder at Marigold Lane: Deep Current: The Harbor Lights: Orbit of Glass"),
                shelves(activity));
        // Position 1 of the first shelf, Next in the Series, is The Harbor Lights, whose details
        // open with EAN 9781400000036.
        assertEquals("9781400000036", tap(activity, R.id.product_gallery1, 1));

        ProductRatingBar rating = activity.findViewById(R.id.eb_rating);
        // Right adds a star and the post is expected to succeed.
        pressOnRating(rating, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Your rating was posted.", ShadowToast.getTextOfLatestToast());
        // Cleared so the next wait cannot end on this toast.
        ShadowToast.reset();
        // No stars is no rating: the cloud refuses it.
        pressOnRating(rating, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Your rating could not be posted.", ShadowToast.getTextOfLatestToast());

        // Recommend starts its intent with the finished book's own EAN.
        Screens.tap(activity.findViewById(R.id.eb_btn_recommend));
        Intent recommend = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bn.nook.intent.action.LAUNCH_RECOMMEND", recommend.getAction());
        assertEquals("9781400000012", recommend.getStringExtra("com.bn.intent.extra.ean"));
    }

    @Test
    public void shelvesLeftFreeGoToTheCuratedListsInTheirOrder() {
        // An author with no other title here, no series: only "more like this" before the lists.
        Activity activity = openAtTheEndOf("9781400000098");

        assertEquals(Arrays.asList(
                "More Like This: A Field Guide to Clouds",
                "Staff Picks......",
                "New and Coming Soon...."),
                shelves(activity));
        // The second slot now holds Staff Picks, whose first entry opens 9781400000012.
        assertEquals("9781400000012", tap(activity, R.id.product_gallery2, 0));
    }

    @Test
    public void offlineTheListsKeptFromAnEarlierVisitFillTheShelvesThoughAnotherListFails() {
        Activity online = openAtTheEndOf("9781400000098");
        // Clearing the active network makes the next screen see no connection.
        ConnectivityManager cm = (ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        // Offline every shelf is free: a third list is asked for, never fetched, and it fails.
        Activity offline = openAtTheEndOf("9781400000098");
        // No More Like This shelf appears offline; the two lists kept from the online visit fill
        // the shown shelves.
        assertEquals(Arrays.asList("Staff Picks......", "New and Coming Soon...."), shelves(offline));
    }
}

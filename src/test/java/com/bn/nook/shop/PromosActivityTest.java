/*
 * Tests the Picks screen of web promos and merchandise tables, the popup page screen, and how
 * links inside a promo route to shop screens. picks() opens the storefront, taps its first popular
 * row and returns the intent it starts; openPicks builds a PromosActivity from that intent. Each
 * gallery holds WebViews as its adapter items, and urls reads back the URL each one loaded.
 * noStoreSession runs both before and after every test and clears the failing URLs, the cloud
 * service and any in-store session, since all three are static. stepUntil advances the looper one
 * task at a time so a short-lived state can be caught.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.shop.widget.ShopGallery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi", shadows = PromosActivityTest.LoadingWebView.class)
public class PromosActivityTest {

    /**
     * Plays the web engine, which Robolectric leaves out: every page asked for loads, but those in
     * failing, which report an error and then finish, as an engine does for a host it can't reach.
     */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Static because Robolectric makes a new shadow for every WebView; tests fill the set
         * before any page loads.
         */
        static final Set<String> failing = new HashSet<String>();
        @RealObject WebView mView;

        @Implementation
        protected void loadUrl(String url) {
            if (failing.contains(url)) {
                WebViewClient client = getWebViewClient();
                // Posted, not called directly, so the started, error and finished callbacks arrive
                // after loadUrl returns and in that order.
                new Handler(Looper.getMainLooper()).post(() -> {
                    client.onPageStarted(mView, url, null);
                    client.onReceivedError(mView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
                    client.onPageFinished(mView, url);
                });
            } else {
                // Every other URL gets the shadow's successful load callbacks.
                performSuccessfulPageLoadClientCallbacks();
            }
            // The URL is recorded on both paths, so getUrl and getLastLoadedUrl report failing
            // pages too.
            super.loadUrl(url);
        }
    }

    @Before
    @After
    public void noStoreSession() {
        LoadingWebView.failing.clear();
        ShopCloudService.reset();
        ShopApplication.setInStoreSessionTerminated();
    }

    private static PromosActivity openPicks() {
        return Robolectric.buildActivity(PromosActivity.class, picks()).setup().get();
    }

    /** The storefront's first row, "picked just for you", tapped. */
    private static Intent picks() {
        StorefrontActivity storefront = Robolectric.buildActivity(StorefrontActivity.class).setup().get();
        ListView lists = storefront.findViewById(R.id.popular_listview);
        // Waits for more than one row, so the list has been filled before its first row is read.
        Idle.until(() -> lists.getChildCount() > 1);
        View picks = lists.getChildAt(0);
        assertEquals("Picked Just for You", ((TextView) picks.findViewById(R.id.title)).getText().toString());
        Screens.tap(picks);
        return shadowOf(storefront).getNextStartedActivity();
    }

    private static List<String> urls(ShopGallery gallery) {
        List<String> urls = new ArrayList<String>();
        // With no adapter, the result is an empty list.
        for (int i = 0; gallery.getAdapter() != null && i < gallery.getAdapter().getCount(); i++) {
            urls.add(((WebView) gallery.getAdapter().getItem(i)).getUrl());
        }
        return urls;
    }

    /** Runs the main looper's tasks one at a time, so a passing state can be seen. */
    private static void stepUntil(BooleanSupplier condition) throws InterruptedException {
        // A real-time limit of 10 s, so a condition that is never met fails the test instead of
        // hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached", System.currentTimeMillis() < end);
            // When the looper is idle, a short sleep lets background threads post their work;
            // otherwise exactly one task runs, so the condition is checked between tasks.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    private static String resolved(Intent intent) {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name.replace("com.bn.nook.shop.", "");
    }

    @Test
    public void picksShowTheCloudsPromosAndTablesWithDotsAndTheSwipeHint() throws Exception {
        PromosActivity promos = openPicks();
        View hint = promos.findViewById(R.id.web_promo_swipe_thingy);
        // The swipe hint becomes visible once the promos are shown.
        stepUntil(() -> hint.getVisibility() == View.VISIBLE);

        assertEquals(Arrays.asList("http://shop.example.com/promos/spring-sale.html",
                "http://shop.example.com/promos/free-fridays.html"), urls(promos.findViewById(R.id.promopods)));
        assertEquals(Arrays.asList("http://shop.example.com/tables/mystery.html",
                "http://shop.example.com/tables/kids.html", "http://shop.example.com/tables/apps.html"),
                urls(promos.findViewById(R.id.merchpods)));
        ViewGroup dots = promos.findViewById(R.id.promo_indicators);
        // One dot for each of the two promos, with only the first dot on.
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.dot_on, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.dot_off, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        // The header progress is hidden once everything has loaded.
        assertEquals(View.INVISIBLE, promos.findViewById(R.id.header_progress).getVisibility());

        // Ten seconds after a promo is shown the next one shows, and the dots follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // After 11 s, just past the 10 s interval, the second promo (position 1) is selected and
        // its dot is on.
        assertEquals(1, ((ShopGallery) promos.findViewById(R.id.promopods)).getSelectedItemPosition());
        assertEquals(R.drawable.dot_on, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTableThatFailsToLoadIsLeftOutAndLoadingEndsOnceTheOthersHaveLoaded() throws Exception {
        LoadingWebView.failing.add("http://shop.example.com/tables/mystery.html");
        PromosActivity promos;
        View spinner;
        // The cloud's answer waits while the test holds it, so loading can't end before it is seen.
        Intent picks = picks();
        synchronized (ShopCloudService.getInstance()) {
            promos = Robolectric.buildActivity(PromosActivity.class, picks).setup().get();
            spinner = promos.findViewById(R.id.header_progress);
            // The spinner must be seen visible inside the block, before the lock is released and
            // the answer can arrive.
            stepUntil(() -> spinner.getVisibility() == View.VISIBLE);
        }
        stepUntil(() -> spinner.getVisibility() == View.INVISIBLE);

        // loading ends once the two tables that load have both loaded
        assertEquals(Arrays.asList("http://shop.example.com/tables/kids.html",
                "http://shop.example.com/tables/apps.html"), urls(promos.findViewById(R.id.merchpods)));
    }

    @Test
    public void linksInAPromoToTheShopOpenPurchaseDetailsPopupAndList() {
        PromosActivity promos = openPicks();
        ShopGallery gallery = promos.findViewById(R.id.promopods);
        // Waits for both promos, so item 0 is a loaded page.
        Idle.until(() -> gallery.getCount() == 2);
        WebView page = (WebView) gallery.getAdapter().getItem(0);
        // The client the activity set on the page; calling shouldOverrideUrlLoading plays a link
        // tap, and true means the shop handled the link.
        WebViewClient engine = shadowOf(page).getWebViewClient();

        // A /buy/ link with an EAN opens the purchase screen with that EAN.
        assertTrue(engine.shouldOverrideUrlLoading(page, "http://com.bn.nook.shop/buy/9781400000012"));
        Intent buy = shadowOf(promos).getNextStartedActivity();
        assertEquals("PurchaseActivity", resolved(buy));
        assertEquals("9781400000012", buy.getStringExtra("product_details_ean"));

        assertTrue(engine.shouldOverrideUrlLoading(page, "http://com.bn.nook.shop/detail/9781400000029"));
        Intent details = shadowOf(promos).getNextStartedActivity();
        assertEquals("productdetails.ProductDetailsActivity", resolved(details));
        assertEquals("9781400000029", details.getStringExtra("product_details_ean"));

        assertTrue(engine.shouldOverrideUrlLoading(page, "http://com.bn.nook.shop/popup/shop.example.com%2Fpromos%2Fterms.html"));
        Intent popup = shadowOf(promos).getNextStartedActivity();
        assertEquals("PopupHtmlActivity", resolved(popup));
        assertEquals("http://shop.example.com/promos/terms.html", popup.getDataString());

        // A /list/ link opens results for list 503, whose breadcrumb reads "Magazine Favorites
        // (2)".
        assertTrue(engine.shouldOverrideUrlLoading(page, "http://com.bn.nook.shop/list/503"));
        Intent list = shadowOf(promos).getNextStartedActivity();
        assertEquals("ResultsActivity", resolved(list));
        Activity results = Robolectric.buildActivity(ResultsActivity.class, list).setup().get();
        TextView breadcrumb = results.findViewById(R.id.breadcrumb);
        Idle.until(() -> "Magazine Favorites (2)".equals(breadcrumb.getText().toString()));

        // A link elsewhere leaves the shop for the browser.
        assertTrue(engine.shouldOverrideUrlLoading(page, "http://elsewhere.example.com/news.html"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(promos).getNextStartedActivity().getAction());
    }

    @Test
    public void thePopupLoadsItsPageAndClosesOnCloseOrAnOutsideTap() {
        Intent popup = new Intent("com.bn.nook.shop.action.show.html")
                .setData(android.net.Uri.parse("http://shop.example.com/promos/terms.html"));
        PopupHtmlActivity first = Robolectric.buildActivity(PopupHtmlActivity.class, popup).setup().get();
        WebView page = first.findViewById(R.id.webview);
        Idle.settle();
        assertEquals("http://shop.example.com/promos/terms.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.progress).getVisibility());
        Screens.tap(first.findViewById(R.id.close));
        assertTrue(first.isFinishing());

        // A second popup, for the outside-tap case, since the first one has finished.
        PopupHtmlActivity second = Robolectric.buildActivity(PopupHtmlActivity.class, popup).setup().get();
        long now = SystemClock.uptimeMillis();
        // A touch-down at (5, 5), which closes the popup as a tap outside its window.
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(second.isFinishing());
    }

    @Test
    public void aStoreSessionSwitchesThePromosToTheStoresSet() {
        PromosActivity promos = openPicks();
        ShopGallery promoGallery = promos.findViewById(R.id.promopods);
        ShopGallery tables = promos.findViewById(R.id.merchpods);
        Idle.until(() -> promoGallery.getCount() == 2);

        // A session at store 2084 replaces the default set: one promo and two tables, all under
        // /stores/2084/.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.bn.nook.intent.action.INSTORE_SESSION_STATE_CHANGE")
                .putExtra("com.bn.nook.intent.extra.INSTORE_SESSION_STATE", 1)
                .putExtra("com.bn.nook.intent.extra.INSTORE_SESSION_ID", 77L)
                .putExtra("com.bn.nook.intent.extra.INSTORE_STORE_ID", "2084"));
        Idle.until(() -> urls(promoGallery).equals(Arrays.asList(
                "http://shop.example.com/stores/2084/promos/read-in-store.html")));
        assertEquals(Arrays.asList("http://shop.example.com/stores/2084/tables/staff-picks.html",
                "http://shop.example.com/stores/2084/tables/local-authors.html"), urls(tables));
    }
}

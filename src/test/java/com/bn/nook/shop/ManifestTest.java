/*
 * Checks the packaged manifest through Robolectric's PackageManager. The launcher intent, the
 * shop's action strings and ACTION_SEARCH must each resolve to exactly one activity of the
 * expected class. Every listed broadcast must reach ShopReceiver alone, and every declared
 * activity must build and set up. activityFor fails unless exactly one activity matches, so a
 * duplicate filter fails the test just as a missing one does.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bn.nook.core.Constants;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Products;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.shop.productdetails.ProductDetailsActivity;
import com.bn.nook.shop.receiver.ShopReceiver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest joins the screens: the launcher, the intents the code sends, every activity. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    private final PackageManager mPm = RuntimeEnvironment.getApplication().getPackageManager();

    private String activityFor(Intent intent) {
        List<ResolveInfo> found = mPm.queryIntentActivities(intent, 0);
        // The intent's text is the failure message, so a failure names the intent that resolved
        // wrongly.
        assertEquals(intent.toString(), 1, found.size());
        return found.get(0).activityInfo.name;
    }

    @Test
    public void launcherStartsTheStorefrontAndTheCodesIntentsReachTheirScreens() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.bn.nook.shop");
        assertEquals(StorefrontActivity.class.getName(), activityFor(launcher));
        Activity storefront = Robolectric.buildActivity(StorefrontActivity.class, launcher).setup().get();
        // The activity built from the launcher intent shows the department grid.
        assertNotNull(storefront.findViewById(R.id.dept_gridview));

        assertEquals(ResultsActivity.class.getName(), activityFor(new Intent("com.bn.nook.shop.action.show.results")));
        assertEquals(BrowseCategoryActivity.class.getName(), activityFor(new Intent("com.bn.nook.shop.action.prompt.browse")));
        assertEquals(ProductDetailsActivity.class.getName(), activityFor(new Intent("com.bn.nook.shop.action.show.details")));
        assertEquals(PurchaseActivity.class.getName(), activityFor(new Intent("com.bn.nook.shop.action.prompt.purchase")));
        // The html action is resolved with a page URI as its data, the same form the promo tests
        // use.
        assertEquals(PopupHtmlActivity.class.getName(), activityFor(new Intent("com.bn.nook.shop.action.show.html",
                Uri.parse("https://www.example.com/promo.html"))));
        assertEquals(GlobalSearchActivity.class.getName(), activityFor(new Intent(Intent.ACTION_SEARCH)));

        String[] broadcasts = { "com.bn.nook.intent.action.purchase.complete",
                "com.bn.nook.shop.action.show.instore.timedout.dialog", "com.bn.nook.intent.action.sync.event",
                Constants.INTENT_LAUNCH_SHOP,
                PlatformIface.getImpl().InStoreConsts.ACTION_BN_INSTORE_SESSION_STATE_CHANGE };
        for (String action : broadcasts) {
            List<ResolveInfo> receivers = mPm.queryBroadcastReceivers(new Intent(action), 0);
            // Each action must reach exactly one receiver, and that receiver must be ShopReceiver.
            assertEquals(action, 1, receivers.size());
            assertEquals(ShopReceiver.class.getName(), receivers.get(0).activityInfo.name);
        }
    }

    @Test
    public void everyActivityOpensWithItsLayout() throws Exception {
        ActivityInfo[] activities = mPm.getPackageInfo("com.bn.nook.shop", PackageManager.GET_ACTIVITIES).activities;
        // A floor of 17 activities makes a shrunk or empty list fail here instead of passing the
        // loop below with nothing checked.
        assertTrue(activities.length >= 17);
        for (ActivityInfo info : activities) {
            // One intent carries every extra these screens read, so each activity finds what it
            // needs whatever its class. Only PopupHtmlActivity also gets a page URI as data.
            Intent intent = new Intent()
                    .putExtra("product_details_ean", "9781400000012")
                    .putExtra("com.bn.intent.extra.book.ean", "9781400000012")
                    .putExtra("ean", "9781400000012")
                    .putExtra("user_product_type", 1)
                    .putExtra("product_details_product", Products.getParcelableProduct(
                            new ParcelableProduct.ManualBuilder().setEan("2940000000021").setTitle("Monthly").create()))
                    .setData(info.name.endsWith("PopupHtmlActivity") ? Uri.parse("https://www.example.com/") : null);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Runs the work each screen queued during setup, so a crash in it fails the test here.
            Idle.settle();
            assertNotNull(info.name, activity.getWindow().getDecorView());
        }
    }
}

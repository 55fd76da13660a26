package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.bn.nook.model.PdiState;
import com.bn.nook.model.PurchaseDownloadInstallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @Test
    public void aPurchaseWithoutPasswordGetsTheUnpaidAnswer() {
        Intent intent = new Intent("com.bn.nook.shop.action.prompt.purchase")
                .putExtra("product_details_ean", "9781400000029");
        Activity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        Idle.until(() -> PurchaseDownloadInstallManager.getInstance().getState("9781400000029") == PdiState.PURCHASE_FAILED);
        assertEquals(PdiState.PURCHASE_FAILED, PurchaseDownloadInstallManager.getInstance().getState("9781400000029"));
    }
}

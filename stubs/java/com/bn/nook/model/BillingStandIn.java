/*
 * Stand-in for the device's purchase (billing) service behind the broadcast
 * com.bn.nook.intent.action.do.purchase. It answers unpaid: the EAN's state goes
 * PURCHASE_REQUESTED, then PURCHASE_FAILED, and com.bn.nook.intent.action.purchase.complete
 * carries the error flag. Only a test's own call of setAnswerPaid(true) makes it answer paid: then
 * the EAN enters the library (LockerEanCache) and its state goes PURCHASE_SUCCEEDED.
 */
package com.bn.nook.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bn.nook.constants.ShopItems;
import com.bn.nook.util.LockerEanCache;

public class BillingStandIn extends BroadcastReceiver {
    private static final String ACTION_DO_PURCHASE = "com.bn.nook.intent.action.do.purchase";
    private static final String EXTRA_DO_PURCHASE_EAN = "com.bn.intent.extra.do.purchase.ean";
    private static final String ACTION_PURCHASE_COMPLETE = "com.bn.nook.intent.action.purchase.complete";
    private static final String EXTRA_PURCHASE_EAN = "com.bn.intent.extra.purchase.ean";
    private static final String EXTRA_PURCHASE_ERROR = "com.bn.intent.extra.purchase.error";

    private static volatile boolean sAnswerPaid = false;

    /**
     * For tests only: answer the next purchases paid (true) or unpaid (false, the default).
     */
    public static void setAnswerPaid(boolean paid) {
        sAnswerPaid = paid;
    }

    /**
     * Starts the service for the running application, answering unpaid.
     */
    static void start(Context appContext) {
        sAnswerPaid = false;
        appContext.registerReceiver(new BillingStandIn(), new IntentFilter(ACTION_DO_PURCHASE),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String ean = intent.getStringExtra(EXTRA_DO_PURCHASE_EAN);
        if (TextUtils.isEmpty(ean)) {
            return;
        }
        final boolean paid = sAnswerPaid;
        final PurchaseDownloadInstallManager manager = PurchaseDownloadInstallManager.getInstance();
        manager.setState(ean, PdiState.PURCHASE_REQUESTED);
        // The answer comes later, as the service's would.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    LockerEanCache.add(ean, getProductEanOfSample(context, ean));
                    manager.setState(ean, PdiState.PURCHASE_SUCCEEDED);
                    // The purchase is over: nothing more is going on for the EAN.
                    manager.clearState(ean);
                } else {
                    manager.setState(ean, PdiState.PURCHASE_FAILED);
                }
                Intent complete = new Intent(ACTION_PURCHASE_COMPLETE);
                complete.setPackage(context.getPackageName());
                complete.putExtra(EXTRA_PURCHASE_EAN, ean);
                complete.putExtra(EXTRA_PURCHASE_ERROR, !paid);
                context.sendBroadcast(complete);
                if (paid) {
                    LockerEanCache.refresh(context);
                }
            }
        });
    }

    /**
     * The full product of a sample EAN, as the stored products name their samples; or null.
     */
    private static String getProductEanOfSample(Context context, String ean) {
        Cursor c = context.getContentResolver().query(ShopItems.Products.CONTENT_URI, new String[] { "_id" },
                "sampleean=?", new String[] { ean }, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}

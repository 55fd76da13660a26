/*
 * Stand-in for the device's download service and in-store service. It answers download requests
 * (CloudUtils.sendDownloadIntent) and in-store reading requests (com.bn.nook.intent.action.instore.read)
 * with the download broadcasts of PlatformIface.DownloadConsts. Entitlement stays in force: a
 * download needs the EAN owned in the locker, an in-store copy needs an in-store session. There is
 * no content server here, so the downloaded file is empty; no app is installed. An in-store copy
 * takes a few seconds, reported in steps as a download reports its progress.
 */
package com.bn.nook.cloud.iface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.LockerEanCache;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadServiceStandIn extends BroadcastReceiver {
    private static final String TAG = "DownloadService";

    static final String ACTION_DO_DOWNLOAD = "com.bn.nook.intent.action.do.download";
    static final String EXTRA_EAN = "com.bn.intent.extra.download.ean";
    static final String EXTRA_PRODUCT_TYPE = "com.bn.intent.extra.download.producttype";
    private static final String ACTION_INSTORE_READ = "com.bn.nook.intent.action.instore.read";
    private static final String EXTRA_INSTORE_EAN = "com.bn.intent.extra.instore.read.ean";
    private static final String EXTRA_INSTORE_SESSION = "com.bn.intent.extra.instore.session.id";
    /** Extras of the download-complete broadcast beside DownloadConsts.EXTRA_DOWNLOADED_EAN. */
    public static final String EXTRA_PATH = "com.bn.intent.extra.download.path";
    public static final String EXTRA_INSTORE = "com.bn.intent.extra.download.instore";

    public static final int STATUS_NOT_ENTITLED = 403;
    public static final int STATUS_WRITE_FAILED = 500;

    private static final int PRODUCT_TYPE_APP = 4;
    private static final int IN_STORE_STEP_MILLIS = 800;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /** Starts listening for requests; called once by the application. */
    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(ACTION_DO_DOWNLOAD);
        filter.addAction(ACTION_INSTORE_READ);
        context.registerReceiver(new DownloadServiceStandIn(), filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context app = context.getApplicationContext();
        final boolean inStore = ACTION_INSTORE_READ.equals(intent.getAction());
        final String ean = intent.getStringExtra(inStore ? EXTRA_INSTORE_EAN : EXTRA_EAN);
        final boolean entitled = inStore
                ? intent.getLongExtra(EXTRA_INSTORE_SESSION, -1) >= 0
                : LockerEanCache.isPurchasedAndNotBorrowed(ean);
        String ext = (!inStore && intent.getIntExtra(EXTRA_PRODUCT_TYPE, 1) == PRODUCT_TYPE_APP)
                ? ".apk" : ".epub";
        final File file = new File(new File(app.getFilesDir(), inStore ? "instore" : "downloads"),
                ean + ext);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(app, ean, entitled, file, inStore);
            }
        });
    }

    private void download(Context context, String ean, boolean entitled, File file,
            boolean inStore) {
        PlatformIface.Download dc = PlatformIface.getImpl().DownloadConsts;
        if (!entitled) {
            fail(context, ean, STATUS_NOT_ENTITLED);
            return;
        }
        send(context, new Intent(dc.ACTION_BROADCAST_PROGRESS_FOR_EAN)
                .putExtra(dc.EXTRA_DOWNLOADING_EAN, ean).putExtra(dc.EXTRA_DOWNLOADING_PERCENT, 0));
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + file, e);
            fail(context, ean, STATUS_WRITE_FAILED);
            return;
        }
        int step = inStore ? 20 : 100;
        for (int percent = step; percent <= 100; percent += step) {
            if (inStore) {
                try {
                    Thread.sleep(IN_STORE_STEP_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            send(context, new Intent(dc.ACTION_BROADCAST_PROGRESS_FOR_EAN)
                    .putExtra(dc.EXTRA_DOWNLOADING_EAN, ean).putExtra(dc.EXTRA_DOWNLOADING_PERCENT, percent));
        }
        send(context, new Intent(dc.ACTION_POST_DOWNLOAD_BROADCAST)
                .putExtra(dc.EXTRA_DOWNLOADED_EAN, ean)
                .putExtra(EXTRA_PATH, file.getPath())
                .putExtra(EXTRA_INSTORE, inStore));
    }

    private static void fail(Context context, String ean, int status) {
        PlatformIface.Download dc = PlatformIface.getImpl().DownloadConsts;
        send(context, new Intent(dc.ACTION_BROADCAST_FAILED_DOWNLOAD)
                .putExtra(dc.EXTRA_FAILED_EAN, ean).putExtra(dc.EXTRA_FAILED_STATUS, status));
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}

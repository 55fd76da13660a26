/*
 * Stand-in for the platform's purchase/download/install manager. It keeps the last state of each
 * EAN and tells the interested callbacks on the main thread. Purchase states come from the
 * purchase service (BillingStandIn); download states from the download service's broadcasts
 * (com.bn.nook.intent.action.do.download and PlatformIface DownloadConsts), for the EANs asked for
 * with a download request. There is no app installer on this host.
 */
package com.bn.nook.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.bn.nook.platform.PlatformIface;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PurchaseDownloadInstallManager {
    private static final String ACTION_DO_DOWNLOAD = "com.bn.nook.intent.action.do.download";
    private static final String EXTRA_DOWNLOAD_EAN = "com.bn.intent.extra.download.ean";

    private static final PurchaseDownloadInstallManager sInstance = new PurchaseDownloadInstallManager();

    private final Map<String, PdiState> mStates = new ConcurrentHashMap<String, PdiState>();
    /** EANs with a download asked for and not yet ended. In-store copies are not among them. */
    private final Set<String> mDownloads = ConcurrentHashMap.newKeySet();
    private final CopyOnWriteArrayList<PurchaseDownloadInstallCallback> mCallbacks =
            new CopyOnWriteArrayList<PurchaseDownloadInstallCallback>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Context mAppContext;

    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final PlatformIface pf = PlatformIface.getImpl();
            final String action = intent.getAction();
            if (ACTION_DO_DOWNLOAD.equals(action)) {
                String ean = intent.getStringExtra(EXTRA_DOWNLOAD_EAN);
                if (ean != null) {
                    mDownloads.add(ean);
                    setState(ean, PdiState.DOWNLOAD_REQUESTED);
                }
            } else if (pf.DownloadConsts.ACTION_BROADCAST_PROGRESS_FOR_EAN.equals(action)) {
                String ean = intent.getStringExtra(pf.DownloadConsts.EXTRA_DOWNLOADING_EAN);
                if (ean != null && mDownloads.contains(ean)) {
                    setState(ean, PdiState.DOWNLOADING);
                }
            } else if (pf.DownloadConsts.ACTION_POST_DOWNLOAD_BROADCAST.equals(action)) {
                String ean = intent.getStringExtra(pf.DownloadConsts.EXTRA_DOWNLOADED_EAN);
                if (ean != null && mDownloads.remove(ean)) {
                    setState(ean, PdiState.DOWNLOAD_SUCCEEDED);
                }
            } else if (pf.DownloadConsts.ACTION_BROADCAST_FAILED_DOWNLOAD.equals(action)) {
                String ean = intent.getStringExtra(pf.DownloadConsts.EXTRA_FAILED_EAN);
                if (ean != null && mDownloads.remove(ean)) {
                    setState(ean, PdiState.DOWNLOAD_FAILED);
                }
            }
        }
    };

    private PurchaseDownloadInstallManager() {
    }

    public static PurchaseDownloadInstallManager getInstance() {
        return sInstance;
    }

    /**
     * Starts listening to the purchase and download services of the running application; called
     * at its start (LockerEanCache.initialize) and again on each registration. A new application
     * (a new process) starts with no states and callbacks.
     */
    public synchronized void start(Context context) {
        final Context appContext = context.getApplicationContext();
        if (appContext == mAppContext) {
            return;
        }
        mAppContext = appContext;
        mStates.clear();
        mDownloads.clear();
        mCallbacks.clear();
        BillingStandIn.start(appContext);

        final PlatformIface pf = PlatformIface.getImpl();
        IntentFilter filter = new IntentFilter(ACTION_DO_DOWNLOAD);
        filter.addAction(pf.DownloadConsts.ACTION_BROADCAST_PROGRESS_FOR_EAN);
        filter.addAction(pf.DownloadConsts.ACTION_POST_DOWNLOAD_BROADCAST);
        filter.addAction(pf.DownloadConsts.ACTION_BROADCAST_FAILED_DOWNLOAD);
        appContext.registerReceiver(mDownloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The last known state of the EAN, or null when nothing is going on for it.
     */
    public PdiState getState(String ean) {
        return (ean == null) ? null : mStates.get(ean);
    }

    public void registerCallback(Context context, PurchaseDownloadInstallCallback callback) {
        start(context);
        mCallbacks.addIfAbsent(callback);
    }

    public void unregisterCallback(PurchaseDownloadInstallCallback callback) {
        mCallbacks.remove(callback);
    }

    /** Forgets the EAN's state without telling the callbacks. */
    void clearState(String ean) {
        mStates.remove(ean);
    }

    /**
     * Records the state and tells the callbacks interested in the EAN, later on the main thread.
     */
    void setState(final String ean, final PdiState state) {
        mStates.put(ean, state);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PurchaseDownloadInstallCallback callback : mCallbacks) {
                    if (callback.isInterestedIn(ean)) {
                        callback.onStateChanged(ean, state);
                    }
                }
            }
        });
    }
}

/*
 * Reacts to app-wide broadcasts: completed purchases, in-store session timeout, sync events, shop
 * launch requests and in-store session state changes. The first four are handled by one if-else
 * chain. The session-state check runs separately afterwards and is skipped while the static ignore
 * flag is set. Session state is read from and written to ShopApplication, and other components
 * learn of a connect or disconnect through new broadcasts. Launching the shop brings a running
 * storefront task forward when one is found, otherwise it starts a new one.
 */
package com.bn.nook.shop.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.core.Constants;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.shop.InStoreSessionExpiredActivity;
import com.bn.nook.shop.InStoreWelcomeActivity;
import com.bn.nook.shop.MainActivity;
import com.bn.nook.shop.StorefrontActivity;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.shop.common.cloud.WishListHelper;
import com.bn.nook.util.LockerEanCache;

import java.util.List;

public class ShopReceiver extends BroadcastReceiver {
    private static final String TAG = ShopReceiver.class.getSimpleName();
    private static final String pkg = MainActivity.class.getPackage().getName();
    private static final PlatformIface spf = PlatformIface.getImpl();
    /**
     * Upper bound on tasks examined when searching for an existing storefront.
     */
    private static final int MAX_NUM_RUNNING_TASKS = 30;
    /**
     * Static, so the flag applies to every instance of this receiver until it is reset.
     */
    private static boolean mIgnoreInStore = false;
    /** Used to look up the running tasks. */
    private ActivityManager mActivityManager;

    public static void setIgnoreInStore(boolean ignore) {
        mIgnoreInStore = ignore;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if ("com.bn.nook.intent.action.purchase.complete".equals(action)) {
            String entityId = intent.getStringExtra("com.bn.intent.extra.purchase.ean");
            // A missing error extra counts as success, so the item is removed from the wish list.
            boolean isError = intent.getBooleanExtra("com.bn.intent.extra.purchase.error", false);
            if (!isError) {
                // clear it from wish list
                WishListHelper.removeFromLocalWishList(context.getContentResolver(), entityId);
            }
        }
        else if ("com.bn.nook.shop.action.show.instore.timedout.dialog".equals(action)) {
            Intent i = new Intent(context, InStoreSessionExpiredActivity.class);
            // All extras of the broadcast are forwarded to the dialog activity.
            i.putExtras(intent.getExtras());
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        else if ("com.bn.nook.intent.action.sync.event".equals(action)) {
            // A missing status defaults to 1, which is not treated as success; a missing category
            // gives -1, which refreshes the cache as for a library sync.
            int status = intent.getIntExtra("com.bn.intent.extra.sync.event.status", 1);
            int category = intent.getIntExtra("com.bn.intent.extra.do.sync.category", -1);
            if (status == 0 ) {
                if (category == SyncManagerIface.SYNC_CATEGORY_LIBRARY || category == -1) {
                    LockerEanCache.refresh(context);
                }
            }
        }
        else if (Constants.INTENT_LAUNCH_SHOP.equals(action)) {
            handleLaunchShop(context);
        }
        
        // Not part of the chain above, so it is checked for every action, including those handled
        // there.
        if(!mIgnoreInStore && spf.InStoreConsts.ACTION_BN_INSTORE_SESSION_STATE_CHANGE.equals(action)){
            // A missing state extra counts as a stop.
            int sessionState = intent.getIntExtra(spf.InStoreConsts.EXTRA_BN_READINSTORE_SESSION_STATE, spf.InStoreConsts.SESSION_STOP);
            if(sessionState == spf.InStoreConsts.SESSION_START){
                long sessionId = extras.getLong(spf.InStoreConsts.EXTRA_BN_READINSTORE_SESSIONID);
                // E.g. store id "42" gives 42 and a missing extra gives -1; a non-numeric string
                // makes Integer.parseInt throw.
                int storeId = (extras.getString(spf.InStoreConsts.EXTRA_BN_READINSTORE_STOREID) == null) ? -1
                        : Integer.parseInt(extras.getString(spf.InStoreConsts.EXTRA_BN_READINSTORE_STOREID));
                // A start counts as new if the session id or store id differs or the wifi flag is
                // off; a repeated start for the current session with wifi connected does nothing.
                if(sessionId != ShopApplication.getInStoreSessionId() ||
                        storeId != ShopApplication.getInStoreStoreId() ||
                        !ShopApplication.inStoreWifiConnected()){
                    //new session set the sessionId & store
                    ShopApplication.setInStoreSessionEstablished(sessionId, storeId);
                    if (ShopApplication.showWelcomeScreen()) {
                        Intent i = new Intent(context, InStoreWelcomeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                    // notify others
                    Intent connectedBroadcast = new Intent();
                    connectedBroadcast
                            .setAction("com.bn.nook.shop.action.instore.connected");
                    context.sendBroadcast(connectedBroadcast);
                }
            }else{
                // Teardown runs only while some in-store state remains; with no session id, no
                // store id and wifi off, nothing is cleared or broadcast.
                if(ShopApplication.getInStoreSessionId() >= 0 ||
                        ShopApplication.getInStoreStoreId() >= 0 ||
                        ShopApplication.inStoreWifiConnected()){
                    LockerEanCache.clearInStoreEans();
                    ShopApplication.setInStoreSessionTerminated();
                    // notify others
                    Intent disconnectedBroadcast = new Intent();
                    disconnectedBroadcast
                            .setAction("com.bn.nook.shop.action.instore.disconnected");
                    context.sendBroadcast(disconnectedBroadcast);
                }
            }
        }
    }

    private void handleLaunchShop(Context context) {
        boolean startNew = false;
        // Looked up once and kept on this receiver instance.
        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        // At most 30 running tasks are examined.
        List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(MAX_NUM_RUNNING_TASKS);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            // A match needs the task's root to be StorefrontActivity and its top activity to be in
            // this package.
            if (task.baseActivity.getPackageName().equals(pkg) &&
                task.baseActivity.getClassName().equals(StorefrontActivity.class.getName()) &&
                task.topActivity.getPackageName().equals(pkg)){
                // bring the existing storefront task to the front
                startNew = true;
                Intent intent = new Intent();
                // Targets the task's top activity so the user returns to the screen they left.
                intent.setComponent(task.topActivity);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
                break;
            }
        }
        
        // No matching task was found, so a new storefront is started.
        if (!startNew) {
            Intent intent = new Intent();
            intent.setClassName(pkg, StorefrontActivity.class.getName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        }
    }
}

/*
 * Holds process-wide shop state in static fields: the in-store Wi-Fi session that the two session
 * methods set and clear and the getters read, the time the in-store welcome screen was last shown,
 * and the ShopPreferences built in onCreate.
 */
package com.bn.nook.shop.common;

import android.content.Intent;

import com.bn.nook.app.EncoreUIApplication;
import com.bn.nook.shop.common.util.ShopPreferences;
import com.bn.nook.util.DateUtils;
import com.bn.nook.util.LockerEanCache;

public class ShopApplication extends EncoreUIApplication {
    private static final String TAG = ShopApplication.class.getSimpleName();

    private static boolean sInStoreWifiConnected = false;
    private static long sReadInStoreSessionId = -1;
    private static int sReadInStoreStoreId;
    private static long mLastTimeInStoreScreenDisplayed = -1;

    private static ShopPreferences sPreferences;

    /**
     * Returns true at most once per window running from get12AMToday() to 86,400,000 ms (24 hours)
     * after it. When it returns true it records the current time, so later calls in the same
     * window return false.
     */
    public static boolean showWelcomeScreen() {
        boolean shownTodayAlready = DateUtils.get12AMToday() < mLastTimeInStoreScreenDisplayed
                && mLastTimeInStoreScreenDisplayed < DateUtils.get12AMToday() + 86400000L;

        if (!shownTodayAlready) {
            mLastTimeInStoreScreenDisplayed = System.currentTimeMillis();
        }
        return !shownTodayAlready;
    }

    public static void setInStoreSessionEstablished(long session, int storeId) {
        sReadInStoreSessionId = session;
        sReadInStoreStoreId = storeId;
        sInStoreWifiConnected = true;
    }

    public static void setInStoreSessionTerminated() {
        // Resets both ids to -1, the same no-session value the session id starts with.
        sReadInStoreSessionId = -1;
        sReadInStoreStoreId = -1;
        sInStoreWifiConnected = false;
    }

    public static boolean inStoreWifiConnected() {
        return sInStoreWifiConnected;
    }

    public static long getInStoreSessionId() {
        return sReadInStoreSessionId;
    }

    public static int getInStoreStoreId() {
        return sReadInStoreStoreId;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sendBroadcast(new Intent("com.bn.nook.intent.action.init.sync"));

        setProductViewImageDownloader(this);

        // Assigned only here, so getPreferences() returns null until onCreate has run. The cloud
        // tasks read their cache expiry times from it.
        sPreferences = new ShopPreferences(this);

        LockerEanCache.initialize(getContext());
        getApplicationInfo();
    }

    public static ShopPreferences getPreferences() {
        return sPreferences;
    }
}

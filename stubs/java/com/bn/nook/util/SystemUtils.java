/*
 * Stand-in for the platform's system helpers: connectivity from the ConnectivityManager.
 */
package com.bn.nook.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemUtils {
    /** Whether a network is connected; never throws. */
    public static boolean isConnectedNoThrowable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether a network is connected; when not, it opens the connection screen and returns false. */
    public static boolean isConnectedHandleReconnect(Context context) {
        if (isConnectedNoThrowable(context)) {
            return true;
        }
        LaunchUtils.launchConnectionActivity(context, false);
        return false;
    }
}

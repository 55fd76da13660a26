/*
 * Stand-in for the platform's app helpers: removing an app is the installer's job, so the intent
 * names the installer's delete screen and carries the package.
 */
package com.bn.nook.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppsUtils {
    public static void sendUninstallIntent(Context context, String packageName, boolean flag) {
        LaunchUtils.start(context, new Intent(Intent.ACTION_DELETE,
                Uri.parse("package:" + packageName)).putExtra(LaunchUtils.EXTRA_ARG, flag));
    }
}

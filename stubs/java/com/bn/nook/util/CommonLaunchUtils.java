/*
 * Stand-in for the platform's common launching helpers.
 */
package com.bn.nook.util;

import android.content.Context;

public class CommonLaunchUtils {
    public static void launchConnectionActivity(Context context, boolean flag) {
        LaunchUtils.launchConnectionActivity(context, flag);
    }
}

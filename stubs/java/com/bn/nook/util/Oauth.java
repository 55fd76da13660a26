/*
 * Stand-in for the platform's social sign-in (OAuth). No account is linked unless a test's own
 * call links one; the sign-in flow is another program, started by an intent naming it.
 */
package com.bn.nook.util;

import android.content.Context;
import android.content.Intent;

public class Oauth {
    private static volatile boolean sLinked = false;

    public static Context createSocialContext(Context context) {
        return context;
    }

    public static boolean isOauthLinked(Context socialContext, int provider) {
        return sLinked;
    }

    public static void launchOauth(Context context, int provider, String arg) {
        LaunchUtils.start(context, new Intent(LaunchUtils.ACTION_PREFIX + "LAUNCH_OAUTH")
                .putExtra("com.bn.intent.extra.oauth.provider", provider)
                .putExtra(LaunchUtils.EXTRA_ARG, arg));
    }

    /** Test switch: only a test's own call links the account. */
    public static void setLinked(boolean linked) {
        sLinked = linked;
    }
}

/*
 * Stand-in for the platform's launching helpers. This app's own screens (details, purchase, the
 * read-in-store terms stand-in) are started for real; every other program or device screen gets an
 * intent whose action names it and whose extras carry the values. No launcher throws: a target
 * that is not installed is only logged.
 */
package com.bn.nook.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LaunchUtils {
    private static final String TAG = "LaunchUtils";

    static final String ACTION_PREFIX = "com.bn.nook.intent.action.";
    static final String EXTRA_EAN = "com.bn.intent.extra.ean";
    static final String EXTRA_COLOR_TYPE = "com.bn.intent.extra.color.type";
    static final String EXTRA_COMPONENT = "com.bn.intent.extra.component";
    static final String EXTRA_ARG = "com.bn.intent.extra.arg";

    public static void launchErrorDialog(Context context, String title, String message, int flags,
            String errorCode, String detail) {
        start(context, new Intent(ACTION_PREFIX + "LAUNCH_ERROR_DIALOG")
                .putExtra("com.bn.intent.extra.error.title", title)
                .putExtra("com.bn.intent.extra.error.message", message)
                .putExtra("com.bn.intent.extra.error.flags", flags)
                .putExtra("com.bn.intent.extra.error.code", errorCode)
                .putExtra("com.bn.intent.extra.error.detail", detail));
    }

    /** The device's Wi-Fi / connection screen. */
    public static void launchConnectionActivity(Context context, boolean flag) {
        start(context, new Intent(ACTION_PREFIX + "LAUNCH_CONNECTION").putExtra(EXTRA_ARG, flag));
    }

    /** This app's product details screen. */
    public static void launchDetailsActivity(Context context, String ean, int localProductType,
            int n, boolean b) {
        launchDetailsActivity(context, ean, localProductType, n);
    }

    public static void launchDetailsActivity(Context context, String ean, int localProductType,
            int n) {
        start(context, new Intent("com.bn.nook.shop.action.show.details")
                .setPackage(context.getPackageName())
                .putExtra("product_details_ean", ean)
                .putExtra("product_details_type", localProductType));
    }

    /** This app's purchase screen. */
    public static void launchPurchaseActivity(Context context, String ean) {
        start(context, new Intent("com.bn.nook.shop.action.prompt.purchase")
                .setPackage(context.getPackageName())
                .putExtra("product_details_ean", ean));
    }

    public static void launchRecommendationActivity(Context context, String ean, int themeType,
            String component) {
        start(context, social("LAUNCH_RECOMMEND", ean, themeType, component));
    }

    public static void launchSocial(Context context, String ean, int colorType, String component) {
        start(context, social("LAUNCH_SHARE", ean, colorType, component));
    }

    public static void launchLendingActivity(Context context, String ean, int colorType,
            String component) {
        start(context, social("LAUNCH_LENDING", ean, colorType, component));
    }

    public static void launchRateAndReviewActivity(Context context, String ean, int colorType,
            String component) {
        start(context, social("LAUNCH_RATE_AND_REVIEW", ean, colorType, component));
    }

    public static void launchLendMeReceiverActivity(Context context, String ean, int arg) {
        start(context, new Intent(ACTION_PREFIX + "LAUNCH_LENDME_RECEIVER")
                .putExtra(EXTRA_EAN, ean).putExtra(EXTRA_ARG, arg));
    }

    public static void launchLendMePurchaseActivity(Context context, String ean, int arg) {
        start(context, new Intent(ACTION_PREFIX + "LAUNCH_LENDME_PURCHASE")
                .putExtra(EXTRA_EAN, ean).putExtra(EXTRA_ARG, arg));
    }

    public static void launchSingleFriendFeedActivity(Context context, long accountId,
            String fullName, String pictureUrl, String callerClassName) {
        start(context, new Intent(ACTION_PREFIX + "LAUNCH_FRIEND_FEED")
                .putExtra("com.bn.intent.extra.friend.account.id", accountId)
                .putExtra("com.bn.intent.extra.friend.name", fullName)
                .putExtra("com.bn.intent.extra.friend.picture", pictureUrl)
                .putExtra(EXTRA_COMPONENT, callerClassName));
    }

    /** The installed app's launcher screen. */
    public static void launchApp(Context context, String packageName) {
        start(context, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName));
    }

    /** The in-store reading terms; accepting them leads to InStoreProgressActivity. */
    public static void launchReadInStoreTerms(Context context, String ean, long browsableMinutes,
            String author, String title, long publicationDateMs, String coverUri) {
        start(context, new Intent(context, ReadInStoreTermsActivity.class)
                .putExtra("ean", ean)
                .putExtra("browse_minutes", browsableMinutes)
                .putExtra("author", author)
                .putExtra("title", title)
                .putExtra("date_published", publicationDateMs)
                .putExtra("cover_uri", coverUri));
    }

    /** No parental controls here: social features are never restricted. */
    public static boolean isSocialRestrictedHandled(Context context, int arg) {
        return false;
    }

    private static Intent social(String target, String ean, int colorType, String component) {
        return new Intent(ACTION_PREFIX + target).putExtra(EXTRA_EAN, ean)
                .putExtra(EXTRA_COLOR_TYPE, colorType).putExtra(EXTRA_COMPONENT, component);
    }

    /** Starts the intent, in a new task when the context is not an activity; never throws. */
    static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot start " + intent, e);
        }
    }
}

/*
 * Stand-in for the platform's reader launcher: the reader is another program, so the intent names
 * it and carries the values.
 */
package com.bn.nook.util;

import android.content.Context;
import android.content.Intent;

public class ReaderUtils {
    static final String EXTRA_PATH = "com.bn.intent.extra.reader.path";

    public static void launchReader(Context context, String ean, String filePath,
            int localProductType, String launcherType, String coverUri, boolean b) {
        LaunchUtils.start(context, reader("LAUNCH_READER", ean, filePath, coverUri)
                .putExtra("com.bn.intent.extra.reader.product.type", localProductType)
                .putExtra("com.bn.intent.extra.reader.launcher.type", launcherType)
                .putExtra(LaunchUtils.EXTRA_ARG, new boolean[] {b}));
    }

    /** A side-loaded document (no EAN). */
    public static void launchReader(Context context, String ean, String filePath, int productType,
            String launcherType, String coverUri, boolean b1, boolean b2, boolean b3) {
        LaunchUtils.start(context, reader("LAUNCH_READER", ean, filePath, coverUri)
                .putExtra("com.bn.intent.extra.reader.product.type", productType)
                .putExtra("com.bn.intent.extra.reader.launcher.type", launcherType)
                .putExtra(LaunchUtils.EXTRA_ARG, new boolean[] {b1, b2, b3}));
    }

    /** The in-store copy, limited to browseMinutes. */
    public static void launchReaderInStore(Context context, String ean, String filePath,
            long browseMinutes, String author, String title, long pubDateMs, String coverUri) {
        LaunchUtils.start(context, reader("LAUNCH_READER_INSTORE", ean, filePath, coverUri)
                .putExtra("com.bn.intent.extra.reader.browse.minutes", browseMinutes)
                .putExtra("com.bn.intent.extra.reader.author", author)
                .putExtra("com.bn.intent.extra.reader.title", title)
                .putExtra("com.bn.intent.extra.reader.date.published", pubDateMs));
    }

    private static Intent reader(String target, String ean, String filePath, String coverUri) {
        return new Intent(LaunchUtils.ACTION_PREFIX + target)
                .putExtra(LaunchUtils.EXTRA_EAN, ean)
                .putExtra(EXTRA_PATH, filePath)
                .putExtra("com.bn.intent.extra.reader.cover", coverUri);
    }
}

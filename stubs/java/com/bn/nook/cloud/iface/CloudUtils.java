/*
 * Stand-in for the platform's cloud helpers: author names, and the requests to the download and
 * sync services (other programs, whose stand-ins answer with their broadcasts).
 */
package com.bn.nook.cloud.iface;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bn.gpb.productinfo.ProductInfo;

import java.util.ArrayList;
import java.util.List;

public class CloudUtils {
    /** The names in a combined author string ("A, B"); empty for null or empty. */
    public static List<String> getAuthorList(String authorField) {
        List<String> authors = new ArrayList<String>();
        if (authorField != null) {
            for (String name : authorField.split(",")) {
                if (name.trim().length() > 0) {
                    authors.add(name.trim());
                }
            }
        }
        return authors;
    }

    /** "First Last". */
    public static String formatAuthor(ProductInfo.ContributorV1 contributor) {
        return (contributor.getFirstName() + " " + contributor.getLastName()).trim();
    }

    /** The names joined: "A, B". */
    public static String formatAuthor(List<ProductInfo.ContributorV1> contributors) {
        List<String> names = new ArrayList<String>();
        for (ProductInfo.ContributorV1 contributor : contributors) {
            String name = formatAuthor(contributor);
            if (name.length() > 0) {
                names.add(name);
            }
        }
        return TextUtils.join(", ", names);
    }

    /** Asks the download service to fetch the EAN; the download broadcasts report back. */
    public static void sendDownloadIntent(Context context, String ean, int localProductType) {
        context.sendBroadcast(new Intent(DownloadServiceStandIn.ACTION_DO_DOWNLOAD)
                .setPackage(context.getPackageName())
                .putExtra(DownloadServiceStandIn.EXTRA_EAN, ean)
                .putExtra(DownloadServiceStandIn.EXTRA_PRODUCT_TYPE, localProductType));
    }

    /**
     * Asks the sync service for a library sync. The library lives on this device, so the sync
     * stand-in has nothing to fetch and reports the sync as done.
     */
    public static void syncLibraryCategory(Context context) {
        context.sendBroadcast(new Intent("com.bn.nook.intent.action.sync.event")
                .setPackage(context.getPackageName())
                .putExtra("com.bn.intent.extra.sync.event.status", 0)
                .putExtra("com.bn.intent.extra.do.sync.category",
                        SyncManagerIface.SYNC_CATEGORY_LIBRARY));
    }
}

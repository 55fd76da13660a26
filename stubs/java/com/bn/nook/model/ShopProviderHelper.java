/*
 * Stand-in for the platform's helpers over this app's shop provider
 * (com.bn.nook.shop.common.provider.ShopProvider): they store the cloud's products into the
 * products table and the list and search mappings, and keep the browse history and the cache
 * tidy. Called from background threads.
 */
package com.bn.nook.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bn.gpb.productinfo.ProductInfo.ImagePairV1;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.constants.ShopItems;

import java.util.ArrayList;
import java.util.List;

public class ShopProviderHelper {
    private static final String RECENTLY_VIEWED = "Recently Viewed";
    private static final String BROWSE_HISTORY = "relation=2 AND parent_id=?";
    /** The browse history keeps the newest this many products. */
    private static final int BROWSE_HISTORY_MAX = 50;
    /** ShopQuery.QueryType.Search.ordinal(): the searches the user typed. */
    private static final int QUERY_TYPE_SEARCH = 3;

    private ShopProviderHelper() {
    }

    /**
     * Stores a page of a curated list. Earlier pages stay: each row is upserted.
     */
    public static void storeProductsIntoList(ContentResolver cr, List<ProductV2> items, int listId) {
        cr.bulkInsert(ShopItems.CuratedListProducts.CONTENT_URI, listProductValues(items, String.valueOf(listId)));
    }

    /**
     * Stores a page of search results under the search's hash id.
     */
    public static void storeProductsIntoSearch(ContentResolver cr, List<ProductV2> items, String hashId) {
        cr.bulkInsert(ShopItems.SearchProducts.CONTENT_URI, listProductValues(items, hashId));
    }

    /**
     * Stores one product fetched on its own (its details). The row is stamped, so a reader can
     * tell a full product from a list summary.
     */
    public static void storeProduct(ContentResolver cr, ProductV2 product) {
        ContentValues cv = productValues(product);
        cv.put("timestamp", System.currentTimeMillis());
        cr.insert(ShopItems.Products.CONTENT_URI, cv);
    }

    /**
     * Adds the EAN to the browse history, or moves it to the top: the provider upserts the mapping
     * and stamps time_updated.
     */
    public static void addBrowseHistoryItem(ContentResolver cr, String ean) {
        ContentValues cv = new ContentValues();
        cv.put("relation", 2);
        cv.put("parent_id", RECENTLY_VIEWED);
        cv.put("child_id", ean);
        cv.put("extra", 0);
        cr.insert(ShopItems.Mappings.CONTENT_URI, cv);
    }

    /**
     * Drops the browse history beyond its newest BROWSE_HISTORY_MAX entries.
     */
    public static void deleteBrowseHistoryOutdatedItems(ContentResolver cr) {
        cr.delete(ShopItems.Mappings.CONTENT_URI, BROWSE_HISTORY + " AND _id NOT IN (SELECT _id FROM mappings WHERE "
                + BROWSE_HISTORY + " ORDER BY time_updated DESC LIMIT ?)",
                new String[] { RECENTLY_VIEWED, RECENTLY_VIEWED, String.valueOf(BROWSE_HISTORY_MAX) });
    }

    /**
     * The EANs of the stored products that no list, search or user list refers to any more.
     */
    public static List<String> getUnreferencedImages(ContentResolver cr) {
        List<String> eans = new ArrayList<String>();
        Cursor c = cr.query(ShopItems.Products.CONTENT_URI, new String[] { "_id" }, "reference_count<=0", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                eans.add(c.getString(0));
            }
            c.close();
        }
        return eans;
    }

    /**
     * Deletes the products no mapping refers to; the delete_reviews trigger drops their reviews.
     */
    public static void deleteUnreferencedProducts(ContentResolver cr) {
        cr.delete(ShopItems.Products.CONTENT_URI, "reference_count<=0", null);
    }

    /**
     * Deletes the user's searches (the delete_search trigger drops their results) and the browse
     * history.
     */
    public static void deleteSearchAndBrowseHistory(Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(ShopItems.Searches.CONTENT_URI, "query_type=?", new String[] { String.valueOf(QUERY_TYPE_SEARCH) });
        cr.delete(ShopItems.Mappings.CONTENT_URI, BROWSE_HISTORY, new String[] { RECENTLY_VIEWED });
    }

    public static boolean hasSearchAndBrowseHistory(Context context) {
        ContentResolver cr = context.getContentResolver();
        return exists(cr, ShopItems.Searches.CONTENT_URI, "query_type=?", String.valueOf(QUERY_TYPE_SEARCH))
                || exists(cr, ShopItems.Mappings.CONTENT_URI, BROWSE_HISTORY, RECENTLY_VIEWED);
    }

    private static boolean exists(ContentResolver cr, Uri uri, String selection, String arg) {
        Cursor c = cr.query(uri, new String[] { "_id" }, selection, new String[] { arg }, null);
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /**
     * One row per product: the mapping keys (parent_id, child_id, extra) and the product columns.
     * extra is 0: the curated-list reader leaves out mappings whose extra is 1 or NULL.
     */
    private static ContentValues[] listProductValues(List<ProductV2> items, String parentId) {
        ContentValues[] values = new ContentValues[items.size()];
        for (int i = 0; i < values.length; i++) {
            ContentValues cv = productValues(items.get(i));
            cv.put("parent_id", parentId);
            cv.put("child_id", items.get(i).getEan());
            cv.put("extra", 0);
            values[i] = cv;
        }
        return values;
    }

    /**
     * The products columns of a cloud product. Fields the cloud did not send are left out, so an
     * update keeps what an earlier fetch stored.
     */
    private static ContentValues productValues(ProductV2 p) {
        ContentValues cv = new ContentValues();
        cv.put("_id", p.getEan());
        cv.put("title", p.getTitlesCount() > 0 ? p.getTitles(0) : "");
        if (p.hasProductType()) {
            cv.put("producttype", p.getProductType().getNumber());
        }
        if (p.getContributorsCount() > 0) {
            cv.put("author", CloudUtils.formatAuthor(p.getContributorsList()));
        }
        if (p.hasImages()) {
            ImagePairV1 images = p.getImages();
            if (images.hasSmallImage()) {
                cv.put("imgthumburl", images.getSmallImage().getUrl());
            }
            if (images.hasLargeImage()) {
                cv.put("imgcoverurl", images.getLargeImage().getUrl());
            }
        }
        if (p.hasFormatCode()) {
            cv.put("formatcode", p.getFormatCode());
        }
        if (p.hasIsLendable()) {
            cv.put("islendable", p.getIsLendable());
        }
        if (p.hasIsComingSoon()) {
            cv.put("iscoming", p.getIsComingSoon());
        }
        if (p.hasPrice()) {
            cv.put("onlineprice", p.getPrice());
            cv.put("isfree", p.getPrice() <= 0f);
        }
        if (p.hasAvgRating()) {
            cv.put("avgrating", p.getAvgRating());
        }
        if (p.hasRatingCount()) {
            cv.put("ratings", p.getRatingCount());
        }
        if (p.hasShortSynopsis()) {
            cv.put("shortsynopsis", p.getShortSynopsis());
        }
        if (p.hasPublisher()) {
            cv.put("publisher", p.getPublisher());
        }
        if (p.hasPublishDate()) {
            cv.put("publishdate", p.getPublishDate());
        }
        if (p.hasBrowseableMinutes()) {
            cv.put("browseable_minutes", p.getBrowseableMinutes());
        }
        if (p.hasAvailable()) {
            cv.put("available", p.getAvailable());
        }
        if (p.hasSampleEan()) {
            cv.put("sampleean", p.getSampleEan());
        }
        if (p.hasSoldBy()) {
            cv.put("soldby", p.getSoldBy());
        }
        if (p.hasFileSize()) {
            cv.put("file_size", p.getFileSize());
        }
        if (p.hasIssueEan()) {
            cv.put("issueean", p.getIssueEan());
        }
        if (p.hasIssuePrice()) {
            cv.put("issueprice", p.getIssuePrice());
        }
        if (p.hasSubscriptionEan()) {
            cv.put("subscription_ean", p.getSubscriptionEan());
        }
        if (p.hasSubscriptionPrice()) {
            cv.put("subscription_price", p.getSubscriptionPrice());
        }
        if (p.hasDeliveryFrequency()) {
            cv.put("deliveryfrequencystring", p.getDeliveryFrequency());
        }
        if (p.hasCurrentIssueDate()) {
            cv.put("currentissuedate", p.getCurrentIssueDate());
        }
        if (p.hasSubauthDiscountType()) {
            cv.put("subauthdisc_type", p.getSubauthDiscountType());
        }
        if (p.hasSubauthDiscountValue()) {
            cv.put("subauthdisc_value", p.getSubauthDiscountValue());
        }
        if (p.hasPottermoreUrl()) {
            cv.put("pottermore_url", p.getPottermoreUrl());
        }
        if (p.hasAgeRange()) {
            cv.put("age_range", p.getAgeRange());
        }
        if (p.hasSupportUrl()) {
            cv.put("extra_support_url", p.getSupportUrl());
        }
        if (p.hasSupportEmail()) {
            cv.put("extra_support_email", p.getSupportEmail());
        }
        if (p.hasVersionName()) {
            cv.put("extra_version_name", p.getVersionName());
        }
        if (p.hasVersionDate()) {
            cv.put("extra_version_date", p.getVersionDate());
        }
        if (p.getScreenshotsCount() > 0) {
            // One line per screenshot: the image URL, a tab, the thumbnail URL.
            StringBuilder sb = new StringBuilder();
            for (ImagePairV1 shot : p.getScreenshotsList()) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(shot.getLargeImage().getUrl()).append('\t').append(shot.getSmallImage().getUrl());
            }
            cv.put("extra_screenshot_urls", sb.toString());
        }
        return cv;
    }
}

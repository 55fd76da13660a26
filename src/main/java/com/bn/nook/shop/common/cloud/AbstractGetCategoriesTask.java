/*
 * Loads the child categories of one category for one product type, cached in the Categories
 * provider table and refreshed by the ProductCategory cloud call. The local read filters by parent
 * id and product type and sorts by rank. It discards those rows when their expiry has passed or
 * none match, which makes the base class fetch. A response is bulk-inserted, and its expiry is
 * stored in preferences for the root (id 0) or on the parent category's own row otherwise.
 */
package com.bn.nook.shop.common.cloud;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.gpb.search.GpbSearch;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.shop.common.util.ShopUtil;
import com.google.protobuf.InvalidProtocolBufferException;

public abstract class AbstractGetCategoriesTask extends AbstractCursorQueryTask {
    private static final String TAG = AbstractGetCategoriesTask.class.getSimpleName();

    /**
     * Columns returned to subclasses. parent_category_id, rank and expiration_date are written but
     * only used for filtering, sorting and expiry.
     */
    private final static String[] CATEGORIES_PROJECTION = new String[] {
        "_id",
        "name",
        "child_count",
        "type",
        "category_type",
        "image_url",
    };

    protected AbstractGetCategoriesTask(ContentResolver contentResolver,
                                        IBnCloudRequestHandler cloudRequestHandler,
                                        ShopQuery query) {
        super(contentResolver, cloudRequestHandler, query);
    }

    @Override
    protected final BnCloudRequest main_createRequest() {
        // The query id is narrowed to int for the request's parent id.
        GpbSearch.CategoryRequestV1 cr = GpbSearch.CategoryRequestV1.newBuilder()
                .setParentid((int) mQuery.getId())
                .setType(mQuery.getProductType())
                .build();
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "ProductCategory", "1", cr.toByteArray(), DEFAULT_CLOUD_REQUEST_TIMEOUT, BnCloudRequest.Priority.DEFAULT);

    }

    @Override
    protected final void binder_parseResponseAndStore(byte[] buffer) throws InvalidProtocolBufferException {
        GpbSearch.CategoryResponseV1 result = GpbSearch.CategoryResponseV1.parseFrom(buffer);
        ShopQuery query = mQuery;
        addCategoriesToDB(result, query);

        long expiryTime = ShopUtil.getValidExpiryTime(result.getExpiryTime());
        // Root categories have no row of their own, so their expiry goes to preferences keyed by
        // product type. Any other parent row gets the expiry, and the response's total as its
        // child_count.
        if (query.getId() == 0) {
            ShopApplication.getPreferences().setRootCategoryFetchExpiryTime(expiryTime, query.getProductType());
        } else {
            ContentValues cv = new ContentValues();
            cv.put("expiration_date", expiryTime);
            cv.put("child_count", result.getTotal());
            mContentResolver.update(ShopItems.Categories.CONTENT_URI, cv, "_id=" + query.getId(), null);
        }
    }

    private Cursor getCategories(ContentResolver contentResolver, ShopQuery query) {
        // Marks the query as a category query before reading.
        query.setQueryType(ShopQuery.QueryType.Category);
        long expiryTime = getExpiryTime(query);
        String where = getSelection(query);
        Cursor c = contentResolver.query(ShopItems.Categories.CONTENT_URI, CATEGORIES_PROJECTION, where, null, "rank");

        long currentTime = System.currentTimeMillis();
        // Stale or empty results are closed and their rows deleted, and null is returned so the
        // base class fetches from the cloud. An expiry of -1, used when none was recorded, is
        // always in the past.
        if (currentTime > expiryTime || !c.moveToFirst() ) {
            c.close();
            c = null;
            contentResolver.delete(ShopItems.Categories.CONTENT_URI, where, null);
        }
        return c;
    }

    @Override
    protected final Cursor obtainCursorFromLocalOrNull() {
        return obtainCursorFromDB();
    }

    private Cursor obtainCursorFromDB() {
        return getCategories(mContentResolver, mQuery);
    }

    void addCategoriesToDB(GpbSearch.CategoryResponseV1 result, ShopQuery query) {

        int total = result.getItems().getCategoryCount();
        if (total > 0) {
            // Sizes the array by the items the response carries, which may be fewer than its
            // getTotal(), and reads each of them.
            ContentValues[] cva = new ContentValues[total];
            for (int n = 0; n < total; n++) {
                ProductInfo.CategoryV1 category = result.getItems().getCategory(n);
                ContentValues cv = new ContentValues(8);
                cv.put("_id", category.getId());
                cv.put("name", category.getName());
                cv.put("child_count", category.getChildCount());
                // Each row records the requested parent and product type so getSelection finds it
                // again. Its position in the response becomes its rank for ordering.
                cv.put("parent_category_id", query.getId());
                cv.put("type", query.getProductType().getNumber());
                cv.put("category_type", category.getCategoryType().getNumber());
                cv.put("image_url", category.getImageUrl());
                cv.put("rank", n);

                cva[n] = cv;
            }
            mContentResolver.bulkInsert(ShopItems.Categories.CONTENT_URI, cva);
        }
    }

    private long getExpiryTime(ShopQuery query) {
        // Stays -1 when the parent row is missing, which getCategories treats as expired.
        long expiryTime = -1;
        if (query.getId() == 0) {
            expiryTime = ShopApplication.getPreferences().getRootCategoryFetchExpiryTime(query.getProductType());
        } else {
            Cursor c = mContentResolver.query(ShopItems.Categories.CONTENT_URI,
                    new String[] { "expiration_date" },
                    "_id=" + query.getId(), null, null);
            if (c.moveToFirst()) {
                expiryTime = c.getLong(0);
            }
            c.close();
        }
        return expiryTime;
    }

    private String getSelection(ShopQuery query) {

        StringBuilder selection = new StringBuilder();
        // For example, id 12 with a product type numbered 1 gives parent_category_id=12 AND
        // type=1.
        selection.append("parent_category_id").append('=').append(query.getId())
                 .append(" AND ")
                 .append("type").append('=').append(query.getProductType().getNumber());
        return selection.toString();
    }
}

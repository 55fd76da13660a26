/*
 * Loads the products of one curated list a page at a time, caching a list header in CuratedLists
 * and the products as mappings under the list id. The local read returns product rows that also
 * carry the list's name, result_count and expiration_date. It keeps the cursor only while that
 * expiry is in the future, and then restores the query's total and breadcrumb from it. Otherwise
 * it deletes the list's mappings and returns null, so the CuratedListDetails call runs with the
 * query's offset and limit. A response stores the header, then the products, and updates the
 * query's total, category and breadcrumb.
 */
package com.bn.nook.shop.common.cloud;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.SmartCursor;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.shop.common.util.ShopUtil;
import com.google.protobuf.InvalidProtocolBufferException;

public abstract class AbstractGetCuratedListResultsTask extends AbstractCursorQueryTask {
    private static final String TAG = AbstractGetCuratedListResultsTask.class.getSimpleName();

    /**
     * Mixes mapping columns, product columns and the list header's name, result_count and
     * expiration_date. The SmartCursor is built over this same array.
     */
    private static final String[] CURATED_LIST_RESULTS_PROJECTION = new String[] {
            "mappings._id",
            "child_id",
            "time_updated",

            "producttype",
            "title",
            "author",
            "avgrating",
            "ratings",
            "shortsynopsis",
            "onlineprice",
            "formatcode",
            "browseable_minutes",
            "iscoming",
            "imgthumburl",
            "imgcoverurl",
            "issueean",
            "issueprice",
            "subscription_ean",
            "subscription_price",
            "deliveryfrequency",
            "deliveryfrequencystring",
            "publisher",
            "available",
            "islendable",
            "publishdate",

            "name",
            "result_count",
            "expiration_date"
    };

    protected AbstractGetCuratedListResultsTask(ContentResolver contentResolver,
                                                IBnCloudRequestHandler cloudRequestHandler,
                                                ShopQuery query) {
        super(contentResolver, cloudRequestHandler, query);
    }

    @Override
    protected final void binder_parseResponseAndStore(byte[] buffer) throws InvalidProtocolBufferException {
        ProductInfo.CuratedDataListDetailsResponseV2 result = ProductInfo.CuratedDataListDetailsResponseV2.parseFrom(buffer);
        ContentValues cv = new ContentValues();

        // A label already set on the query is kept; only a null or blank one takes the list name.
        if (mQuery.getBreadcrumbLabel() == null || TextUtils.isEmpty(mQuery.getBreadcrumbLabel().trim())) {
            mQuery.setBreadcrumbLabel(result.getName());
        }

        // This total drives fetchMoreResults in the base class, which stops once the cursor holds
        // this many rows.
        mQuery.setAbsoluteTotal(result.getTotal());

        cv.put("_id", mQuery.getId());
        cv.put("name", result.getName());
        cv.put("result_count", result.getTotal());
        cv.put("expiration_date",
                ShopUtil.getValidExpiryTime(result.getExpiryTime()));
        mContentResolver.insert(ShopItems.CuratedLists.CONTENT_URI, cv);

        if (result.getTotal() > 0) {
            // Products are stored under the list id narrowed to int, matching the parent_id filter
            // used when reading.
            ShopProviderHelper.storeProductsIntoList(mContentResolver,
                    result.getItemsList(),
                    (int)mQuery.getId());
        }
        mQuery.setCategory(result.getName());
        mQuery.updateBreadCrumbLabel();
    }

    @Override
    protected final BnCloudRequest main_createRequest() {

        // Offset and limit come from the query, so an offset moved by fetchMoreResults selects the
        // next page.
        ProductInfo.CuratedDataListDetailsV2 request = ProductInfo.CuratedDataListDetailsV2.newBuilder()
                .setId((int) mQuery.getId())
                .setOffset(mQuery.getOffset())
                .setLimit(mQuery.getLimit())
                .build();
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "CuratedListDetails", "2", request.toByteArray(), DEFAULT_CLOUD_REQUEST_TIMEOUT, BnCloudRequest.Priority.DEFAULT);
    }

    @Override
    protected final Cursor obtainCursorFromLocalOrNull() {
        return obtainCursorFromDB();
    }

    private Cursor obtainCursorFromDB() {
        return getCuratedListResults(mContentResolver, mQuery);
    }

    private static Cursor getCuratedListResults(ContentResolver contentResolver,
                                                ShopQuery q) {
        boolean fetchData = true;
        Cursor listCursor = null;

        int listId = (int) q.getId();

        StringBuilder selection = new StringBuilder();
        // Excludes rows whose extra equals 1. For example, list 7 gives parent_id=7 AND extra<>1.
        selection.append("parent_id").append('=').append(listId)
                .append(" AND ")
                .append("extra").append("<>").append(1);
        Cursor cursor = contentResolver.query(ShopItems.CuratedListProducts.CONTENT_URI,
                CURATED_LIST_RESULTS_PROJECTION,
                selection.toString(),
                null,
                q.getListSortColumn());

        listCursor = new SmartCursor(cursor, CURATED_LIST_RESULTS_PROJECTION);

        if (listCursor.moveToFirst()) {
            long currentTime = System.currentTimeMillis();
            int expiryColumn = listCursor.getColumnIndex("expiration_date");
            // Only the first row's expiration_date is checked.
            long expiryTime = listCursor.getLong(expiryColumn);
            if (currentTime < expiryTime) {
                fetchData = false;
                int resultCountColumn = listCursor.getColumnIndex("result_count");
                int total = listCursor.getInt(resultCountColumn);
                q.setAbsoluteTotal(total);
                if (q.getBreadcrumbLabel() == null || TextUtils.isEmpty(q.getBreadcrumbLabel().trim())) {
                    q.setBreadcrumbLabel(listCursor.getString(listCursor.getColumnIndex("name")));
                }
            } else {
                // Expired mappings with relation 0 for this list are deleted before the refetch
                // writes fresh ones. The list header row is not deleted here.
                StringBuilder where = new StringBuilder();
                where.append("relation").append('=').append(0)
                     .append(" AND ")
                     .append("parent_id").append('=').append(listId);
                contentResolver.delete(ShopItems.Mappings.CONTENT_URI, where.toString(), null);
            }
        }
        // Covers both a list with no rows and an expired one. The total is reset to -1, which
        // makes fetchMoreResults return early until a response sets it.
        if (fetchData) {
            q.setAbsoluteTotal(-1);
            listCursor.close();
            listCursor = null;
        }
        return listCursor;
    }
}

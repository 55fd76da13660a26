package com.bn.nook.shop.common.cloud;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.search.v2.GpbSearch;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.SmartCursor;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.shop.common.util.ShopUtil;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Task to get Search results from Cloud.
 */
public abstract class AbstractGetSearchResultsTask
        extends AbstractCursorQueryTask
{
    @SuppressWarnings("unused")
    private static final String TAG = AbstractGetSearchResultsTask.class.getSimpleName();

    /**
     * The same array is passed to the query and to SmartCursor, so both see the same columns in
     * the same order. result_count is included so getSearchResults can read the stored total from
     * the first row.
     */
    public static final String[] SEARCH_RESULTS_PROJECTION =
            {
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
                    "result_count" };

    protected AbstractGetSearchResultsTask(
            ContentResolver contentResolver, IBnCloudRequestHandler cloudRequestHandler,
            ShopQuery query)
    {
        super(contentResolver, cloudRequestHandler, query);
    }

    /**
     * The hash id is placed inline between single quotes, not passed as a selection argument. The
     * count, meta and results lookups all use this clause, so they match the same Searches row.
     */
    private static String getHashIdClause(ShopQuery q) {
        return "hash_id" + "='" + q.getHashId() + "'";
    }

    /**
     * Get search result count from local database
     *
     * @param q
     *            query to search for
     *
     * @return
     *         <ul>
     *         <li>0 if no search results are found</li>
     *         <li>the stored result count if search results are found</li>
     *         </ul>
     */
    public static int getSearchResultCount(ContentResolver contentResolver, ShopQuery q) {
        // Check if results exist locally
        Cursor c = contentResolver.query(ShopItems.Searches.CONTENT_URI, null, getHashIdClause(q), null, null);

        // Return 0 if no local results are found
        int count = c == null || !c.moveToFirst() ? 0 : c.getInt(c.getColumnIndex("result_count"));
        if (c != null) {
            c.close();
        }
        return count;
    }

    /**
     * Returns result_count from the first Searches row for this query's hash id, or 0 when there
     * is no such row.
     */
    public static int getSearchResultsCount(ContentResolver contentResolver, ShopQuery q) {

        Cursor cursor = getSearchMeta(contentResolver, q);

        int count;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("result_count"));
            cursor.close();
        } else {
            cursor.close();
            count = 0;
        }

        return count;
    }

    /**
     * Get search meta Cursor from local database for the given query.
     *
     * @return cursor representing the meta data of query result.
     */
    public static Cursor getSearchMeta(ContentResolver contentResolver, ShopQuery q) {
        // Check if results exist locally
        return contentResolver
                .query(ShopItems.Searches.CONTENT_URI, null, getHashIdClause(q), null, null);
    }

    /**
     * Lists stored searches of type Search with sort type SORT_TYPE_TOPMATCH, newest first.
     * updateSearchAccessedTime rewrites timestamp, so a search that is reopened moves to the top.
     */
    public static Cursor getLocalSearchHistory(ContentResolver contentResolver) {
        return contentResolver.query(ShopItems.Searches.CONTENT_URI, null, "query_type" + "= "
                + ShopQuery.QueryType.Search.ordinal() + " AND " + "sort_type" + "= " +
                ShopQuery.SORT_TYPE_TOPMATCH, null, "timestamp" + " desc");
    }

    /**
     * Only timestamp changes here. expiration_date is left alone, so reopening a search does not
     * extend its cache life.
     */
    public static void updateSearchAccessedTime(ContentResolver contentResolver,
            String hashID) {

        ContentValues cv = new ContentValues();
        cv.put("timestamp", System.currentTimeMillis());
        contentResolver
                .update(ShopItems.Searches.CONTENT_URI, cv, "hash_id" + "='" + hashID + "'",
                        null);
    }

    /**
     * Nothing is stored unless there is at least one item and a positive total. An empty response
     * leaves the tables as they were, so the local lookup keeps returning null for this hash id.
     */
    @Override
    protected final void binder_parseResponseAndStore(byte[] response)
            throws InvalidProtocolBufferException
    {
        // Translate the result to the protocol buffer
        GpbSearch.SearchResultV2 result = GpbSearch.SearchResultV2.parseFrom(response);

        // Update Total.
        if ((result.getItemsCount() > 0) && (result.getTotal() > 0)) {

            // Update Searches table with search result count (absoluteTotal).
            ContentValues cv = new ContentValues();
            cv.put("hash_id", mQuery.getHashId());
            cv.put("keyword", mQuery.getKeyword());
            cv.put("query_type", mQuery.getQueryType().ordinal());
            cv.put("sort_type", mQuery.getSortType());
            // getSearchResults deletes rows whose expiration_date is before
            // System.currentTimeMillis(). This value must therefore be in the same milliseconds to
            // set how long the cache lives.
            cv.put("expiration_date", ShopUtil.getValidExpiryTime(result
                    .getExpiryTime
                            ()));
            // getTotal() is the server's total across all pages, not the number of items in this
            // response. It is read back as the absolute total on a cache hit.
            cv.put("result_count", result.getTotal());
            cv.put("timestamp", System.currentTimeMillis());

            mContentResolver.insert(ShopItems.Searches.CONTENT_URI, cv);

            // Update the absolute total.
            mQuery.setAbsoluteTotal(result.getTotal());

            // Store search results.
            ShopProviderHelper.storeProductsIntoSearch(mContentResolver,
                    result.getItemsList(), mQuery.getHashId());

            // Runs last, after the absolute total and the products have been stored.
            mQuery.updateBreadCrumbLabel();
        }
    }

    @Override
    protected final BnCloudRequest main_createRequest() {
        GpbSearch.ProductSearchV2.Builder productSearchBuilder = GpbSearch.ProductSearchV2.newBuilder();
        // Optional fields below are set only when they differ from their defaults: a null keyword,
        // sort type 0 and id 0 are left out of the request.
        productSearchBuilder.setOffset(mQuery.getOffset()).setLimit(mQuery.getLimit());

        // Add keyword if available.
        if (mQuery.getKeyword() != null) {
            productSearchBuilder.setSearchText(mQuery.getKeyword());
        }

        // Set the sort type if it is not the default.
        if (mQuery.getSortType() != 0) {
            productSearchBuilder.setSort(ShopUtil.sortTypeToOrder(mQuery.getSortType()));
        }

        // set categoryId filter if there is one
        if (mQuery.getId() != 0) {
            // The id is narrowed to int, so a value outside the int range wraps.
            productSearchBuilder.setCategoryId((int) mQuery.getId());
        }

        // Set the product type filter.
        productSearchBuilder.setType(mQuery.getProductType());

        // Send request.
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB,
                "ProductSearch", "2", productSearchBuilder.build().toByteArray()
                , DEFAULT_CLOUD_REQUEST_TIMEOUT, BnCloudRequest.Priority.DEFAULT);
    }

    @Override
    protected final Cursor obtainCursorFromLocalOrNull() {
        // Returns null when nothing is cached for this query.
        return getSearchResults(mContentResolver, mQuery);
    }

    /**
     * Get search Cursor from local database if the given query has been searched before, and the
     * cache
     * has not expired.
     *
     * @return cursor containing product joined to mapping populated with when the search was
     *         performed, or null if there are no results.
     */
    private static Cursor getSearchResults(ContentResolver contentResolver, ShopQuery query) {

        // Clean cache for expired search queries
        contentResolver.delete(ShopItems.Searches.CONTENT_URI,

                "expiration_date" + "<" + System.currentTimeMillis(), null
        );

        // Expired rows were deleted just above, so any row found here has not expired.
        String q = getHashIdClause(query);

        // If the cache hasn't expired, then get the search result's
        // information
        Cursor c = new SmartCursor(
                contentResolver.query(ShopItems.SearchProducts.CONTENT_URI, SEARCH_RESULTS_PROJECTION, q,
                        null, null),
                SEARCH_RESULTS_PROJECTION);

        // A hit sets the absolute total from the first row and refreshes the access time. Only a
        // hit touches timestamp.
        if (c.moveToFirst()) {
            query.setAbsoluteTotal(c.getInt(c.getColumnIndex("result_count")));

            // Update the last time accessed of the search's results
            updateSearchAccessedTime(contentResolver, query.getHashId());
        } else {
            // An empty cursor is closed and replaced by null, so callers see null rather than an
            // empty cursor.
            c.close();
            c = null;
        }

        return c;
    }

}

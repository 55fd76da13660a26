/*
 * Loads the curated lists under a root id, cached as CuratedLists rows and refreshed by the
 * CuratedList cloud call. The local read filters by root id, optionally by department, and outside
 * in-store mode it excludes the in-store display type. An empty or expired result is deleted and
 * null returned, so the base class requests the lists. Each response item becomes a row with its
 * 1-based position and the shared expiry, which for root id 0 is also saved in preferences.
 */
package com.bn.nook.shop.common.cloud;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.shop.common.util.ShopUtil;
import com.google.protobuf.InvalidProtocolBufferException;

public abstract class AbstractGetCuratedListsTask extends AbstractCursorQueryTask {
    private static final String TAG = AbstractGetCuratedListsTask.class.getSimpleName();

    private static final String DEFAULT_SORT_ORDER = "position ASC";
    private static final String DEFAULT_CURATED_LIST_WHERE_CLAUSE = "display_type<>" + ProductInfo.DisplayType.INSTORE.getNumber();

    /**
     * Optional department filter; null returns lists of every department under the root. It must
     * be set before the task executes to affect the local read.
     */
    private ProductInfo.ProductTypeV1 mProductType;

    protected AbstractGetCuratedListsTask(ContentResolver contentResolver,
                                          IBnCloudRequestHandler cloudRequestHandler,
                                          ShopQuery query) {
        super(contentResolver, cloudRequestHandler, query);
    }

    public void setProductType(ProductInfo.ProductTypeV1 productType) {
        mProductType = productType;
    }

    @Override
    protected final void binder_parseResponseAndStore(byte[] buffer) throws InvalidProtocolBufferException {
        ProductInfo.CuratedListResponseV1 result = ProductInfo.CuratedListResponseV1.parseFrom(buffer);
        ProductInfo.CuratedDataListV1 list = result.getCuratedList();

        long parentId = mQuery.getId();
        long expiryTime = ShopUtil.getValidExpiryTime(result.getExpiryTime());
        int count = list.getItemCount();

        ContentValues[] cva = new ContentValues[count];
        for (int n = 0; n < count; n++) {
            ProductInfo.CuratedDataItemV1 curatedDataItemV1 = list.getItem(n);
            ContentValues cv = new ContentValues();

            String name = curatedDataItemV1.getName();
            cv.put("_id", curatedDataItemV1.getId());
            cv.put("do_not_delete", 1);
            cv.put("name", name);
            cv.put("root_id", parentId);
            cv.put("expiration_date", expiryTime);
            cv.put("description", curatedDataItemV1.getDescription());
            cv.put("position", n+1);//used to sort while displaying
            cv.put("image_url", curatedDataItemV1.getImageUrl());
            cv.put("department", curatedDataItemV1.getDepartment().getNumber());
            cv.put("display_type", curatedDataItemV1.getType().getNumber());
            cva[n] = cv;
        }
        // Only the root's expiry is kept in preferences. For other ids, getExpiryTime reads
        // expiration_date from the stored rows.
        if (parentId == 0) {
            ShopApplication.getPreferences().setCuratedListsFetchExpiryTime(expiryTime);
        }
        mContentResolver.bulkInsert(ShopItems.CuratedLists.CONTENT_URI, cva);
    }

    @Override
    protected final BnCloudRequest main_createRequest() {
        ProductInfo.CuratedListV1.Builder curatedListV1Builder = ProductInfo.CuratedListV1.newBuilder();

        int pid = (int)mQuery.getId();
        // Ids of 0 or less send the request without a pid.
        if (pid > 0) {
            curatedListV1Builder.setPid(pid);
        }
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "CuratedList", "2", curatedListV1Builder.build().toByteArray(), DEFAULT_CLOUD_REQUEST_TIMEOUT, BnCloudRequest.Priority.DEFAULT);
    }

    @Override
    protected final Cursor obtainCursorFromLocalOrNull() {
        return obtainCursorFromDB();
    }

    private Cursor obtainCursorFromDB() {
        return getCuratedLists(mContentResolver);
    }

    private Cursor getCuratedLists(ContentResolver contentResolver) {

        StringBuilder whereClause = new StringBuilder();
        // For example, outside in-store mode with root 0 and a department set, the clause is
        // display_type<>INSTORE number AND root_id=0 AND department=type number.
        if (!mQuery.getInStore()) {
            whereClause.append(DEFAULT_CURATED_LIST_WHERE_CLAUSE);
            whereClause.append(" AND ");
        }
        whereClause.append("root_id").append('=').append(mQuery.getId());
        if (mProductType != null) {
                whereClause.append(" AND ").append("department").append('=').append(mProductType.getNumber());
        }
        String sortOrder = DEFAULT_SORT_ORDER;
        int limit = mQuery.getLimit();
        // The limit is appended to the sort order string, so a limit of 10 yields position ASC
        // LIMIT 10.
        if (limit > 0) {
            sortOrder += " LIMIT " + limit;
        }

        Cursor c = contentResolver.query(ShopItems.CuratedLists.CONTENT_URI, null, whereClause.toString(), null, sortOrder);

        long expiryTime = getExpiryTime(mQuery);
        long currentTime = System.currentTimeMillis();

        // A null cursor is returned as is. An empty or expired result deletes every row under the
        // root, not only the filtered subset, and returns null to start a cloud fetch.
        if (c != null && (c.getCount() == 0 || currentTime > expiryTime)) {
            c.close();
            c = null;
            String deleteWhereClause = "root_id=" + mQuery.getId();
            contentResolver.delete(ShopItems.CuratedLists.CONTENT_URI, deleteWhereClause, null);
        }
        return c;
    }

    private long getExpiryTime(ShopQuery query) {
        // With no stored row the expiry stays -1, so existing rows count as expired.
        long expiryTime = -1;
        if (query.getId() == 0) {
            expiryTime = ShopApplication.getPreferences().getCuratedListsFetchExpiryTime();
        } else {
            Cursor c = mContentResolver.query(ShopItems.CuratedLists.CONTENT_URI,
                    new String[] { "expiration_date" },
                    "root_id=" + query.getId(), null, null);
            if (c.moveToFirst()) {
                expiryTime = c.getLong(0);
            }
            c.close();
        }
        return expiryTime;
    }
}

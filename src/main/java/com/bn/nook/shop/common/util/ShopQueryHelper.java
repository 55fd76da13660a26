/*
 * Queries a user list of products from the ShopItems user-list provider for a ShopQuery. The
 * query's breadcrumb label selects the list and its sort column orders the rows. The number of
 * rows found is written back into the query as its absolute total.
 */
package com.bn.nook.shop.common.util;

import android.content.ContentResolver;
import android.database.Cursor;

import com.bn.nook.constants.ShopItems;
import com.bn.nook.model.SmartCursor;

public class ShopQueryHelper {
    private static final String TAG = ShopQueryHelper.class.getSimpleName();

    private ShopQueryHelper() {
    }

    /**
     * Passed both to the provider query and to SmartCursor, so the two agree on column order. Sort
     * columns from ShopQuery.getListSortColumn must appear among these names.
     */
    public static final String[] USER_LIST_RESULTS_PROJECTION = new String[] {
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
        "sync_with_cloud",
        "extra"
    };

    /**
     * Binds the breadcrumb label as the parent_id argument. String.valueOf turns a null label into
     * the text "null". Sorting comes from getListSortColumn, where null means provider order. The
     * returned cursor is already moved to its first row when rows exist.
     */
    public static Cursor getCustomListItems(ContentResolver resolver, ShopQuery query) {
        StringBuilder where = new StringBuilder();
        where.append("parent_id").append("=?");

        //'My Wishlist' only contains those items with extra flag <3.
        if ("My Wishlist".equals(query.getBreadcrumbLabel())) {
            where.append(" AND ").append("extra")
            .append('<').append(3);
        }

        Cursor cursor = new SmartCursor(
            resolver.query(
                ShopItems.UserListProducts.CONTENT_URI,
                USER_LIST_RESULTS_PROJECTION,
                where.toString(),
                new String[] { String.valueOf(query.getBreadcrumbLabel()) },
                query.getListSortColumn()
            ),
            USER_LIST_RESULTS_PROJECTION
        );

        // set result total for ShopQuery
        if (cursor.moveToFirst()) {
            // moveToFirst fails on an empty cursor, so the total is 0 there. With, for example, 7
            // matching rows it becomes 7.
            query.setAbsoluteTotal(cursor.getCount());
        } else {
            query.setAbsoluteTotal(0);
        }

        return cursor;
    }

}

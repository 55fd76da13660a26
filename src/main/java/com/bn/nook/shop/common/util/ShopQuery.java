/*
 * Holds every parameter of a shop query in an Android Bundle keyed by the names of the private
 * Index enum, so a query can travel as Intent extras and be rebuilt through the Bundle
 * constructor. Only the result object, mResult, lives outside the bundle. Setters return this so
 * they can be chained, and the QueryType constructor seeds the defaults. Enums are stored as ints
 * (QueryType and Resolution by ordinal, product type by its protobuf number) and turned back into
 * enums by the getters. getHashId derives a cache-style key from the identifying fields, and
 * getListSortColumn turns the sort type into an ORDER BY clause for local list queries.
 */
package com.bn.nook.shop.common.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.bn.gpb.productinfo.ProductInfo;
import com.bn.nook.shop.common.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public class ShopQuery {
    /**
     * Stored by ordinal in setQueryType and read back by index in getQueryType, so reordering or
     * inserting constants changes what existing bundles mean.
     */
    public static enum QueryType {
        CuratedList,
        Category,
        Browse,
        Search,
        ListOfLists,
        CustomList,
        None
    }

    private static final String TAG = ShopQuery.class.getSimpleName();

    /**
     * Each value is an index into SORT_TYPE_NAMES and the argument accepted by setSortType.
     */
    public static final int SORT_TYPE_UNKNOWN  = 0;
    public static final int SORT_TYPE_TOPMATCH = 1;
    public static final int SORT_TYPE_RANK     = 2;
    public static final int SORT_TYPE_PRICE_ASC= 3;
    public static final int SORT_TYPE_PRICE_DESC= 4;    
    public static final int SORT_TYPE_TITLE_ASC = 5;
    public static final int SORT_TYPE_TITLE_DESC = 6;
    public static final int SORT_TYPE_PUBDATE_DESC = 7;
    public static final int SORT_TYPE_PUBDATE_ASC = 8;    
    /**
     * SORT_TYPE_MAX equals SORT_TYPE_MOST_RECENT, so the upper clamp in setSortType still admits
     * the most-recent sort.
     */
    public static final int SORT_TYPE_MAX      = 9;
    public static final int SORT_TYPE_MOST_RECENT = 9;
    
    /**
     * Indexed by sort type: ten entries covering values 0 to 9, so entry 2 is the name for
     * SORT_TYPE_RANK.
     */
    public static final String[] SORT_TYPE_NAMES = {
        "unknown",
        "topmatch",
        "best_selling",
        "price_asc",
        "price_desc",
        "title_asc",
        "title_desc",
        "pubdate_desc",
        "pubdate_asc",        
        "mostrecent"
    };

    /**
     * Each row pairs a string resource id for the label with the sort type value to pass to
     * setSortType.
     */
    public static final int[][] SORT_OPTIONS = {
        { R.string.sort_by_topmatch, SORT_TYPE_TOPMATCH },
        { R.string.sort_by_rank, SORT_TYPE_RANK },
        { R.string.sort_by_title, SORT_TYPE_TITLE_ASC },
        { R.string.sort_by_price, SORT_TYPE_PRICE_ASC },
        { R.string.sort_by_pubdate, SORT_TYPE_PUBDATE_DESC }
    };

    /**
     * Same layout as SORT_OPTIONS, except that most-recent replaces top-match as the first choice.
     */
    public static final int[][] WISHLIST_SORT_OPTIONS = {
        { R.string.sort_by_mostrecent, SORT_TYPE_MOST_RECENT },
        { R.string.sort_by_rank, SORT_TYPE_RANK },
        { R.string.sort_by_title, SORT_TYPE_TITLE_ASC },
        { R.string.sort_by_price, SORT_TYPE_PRICE_ASC },
        { R.string.sort_by_pubdate, SORT_TYPE_PUBDATE_DESC }
    };

    /**
     * All parameters live here. mResult is kept outside it, so getBundle and any Intent built from
     * it do not carry the result.
     */
    private Bundle mBundle = new Bundle();
    private Object mResult;

    public ShopQuery() {
        this(QueryType.None);
    }

    public ShopQuery(QueryType type) {
        setSortType(SORT_TYPE_TOPMATCH)
        .setKeyword(null)
        .setId(0)
        .setQueryType(type)
        .setResult(null)
        .setProductType( ProductInfo.ProductTypeV1.EBOOK);
    }

    /**
     * Defaults are written first, then putAll overrides them with the incoming keys. Keys the
     * bundle lacks keep their defaults, and a null bundle gives a default query.
     */
    public ShopQuery(final Bundle bundle) {
        this(QueryType.None);
        if (bundle != null) {
            mBundle.putAll(bundle);
        }
    }
    /**
     * Returns the live bundle, not a copy, so puts through it change this query.
     */
    public Bundle getBundle() {
        return mBundle;
    }

    public String getKeyword() {
        return mBundle.getString(Index.Keyword.name());
    }

    /**
     * A missing key means no error was set and reads as SUCCESS. Otherwise the stored ordinal from
     * setError indexes Resolution.values().
     */
    public CloudRequestExecutor.Resolution getError() {
        return mBundle.containsKey(Index.Error.name()) ? CloudRequestExecutor.Resolution.values()[mBundle.getInt(Index.Error.name())] : CloudRequestExecutor.Resolution.SUCCESS;
    }

    public long getId() {
        return mBundle.getLong(Index.Id.name(),0);
    }

    public ProductInfo.ProductTypeV1 getProductType() {
        return ProductInfo.ProductTypeV1.valueOf(mBundle.getInt(Index.ProductType.name(), ProductInfo.ProductTypeV1.EBOOK.getNumber()));
    }

    public int getSortType() {
        // Values written through setSortType always fall in 1 to 9. A bundle given to the
        // constructor can carry any int, including the default 0 (unknown).
        return mBundle.getInt(Index.SortType.name(), 0);
    }

    public QueryType getQueryType() {
        return QueryType.values()[mBundle.getInt(Index.Type.name(), 0)];
    }

    public int getOffset() {
        return mBundle.getInt(Index.Offset.name(), 0);
    }

    public int getLimit() {
        return mBundle.getInt(Index.Limit.name(), 0);
    }

    public String getBreadcrumbLabel() {
        return mBundle.getString(Index.Label.name());
    }

    /**
     * -1 means no total has been recorded yet. ShopQueryHelper sets 0 or the row count after a
     * list query.
     */
    public int getAbsoluteTotal() {
        return mBundle.getInt(Index.AbsoluteTotal.name(), -1);
    }

    /**
     * Concatenates the keyword (skipped when empty), id, product type, query type and sort type,
     * then returns the String hashCode as decimal text. Offset, limit, category, label and
     * in-store are left out, so different pages of one query share the same id.
     */
    public String getHashId() {
        StringBuilder b = new StringBuilder();
        if (!TextUtils.isEmpty(getKeyword())) {
            b.append(getKeyword());
        }
        b.append(getId());
        b.append(getProductType());
        b.append(getQueryType());
        b.append(getSortType());
        return Integer.toString(b.toString().hashCode());
    }

    public Object getResult() {
        return mResult;
    }

    public boolean getInStore() {
        return mBundle.getBoolean(Index.InStore.name(), false);
    }

    public ShopQuery setBreadcrumbLabel(final String label) {
        mBundle.putString(Index.Label.name(), label);
        return this;
    }

    public ShopQuery setAbsoluteTotal(final int total) {
        mBundle.putInt(Index.AbsoluteTotal.name(), total);
        return this;
    }

    public ShopQuery setQueryType(QueryType type) {
        mBundle.putInt(Index.Type.name(), type.ordinal());
        return this;
    }

    public ShopQuery setSortType(int type) {
        // Clamps into 1 to 9: setSortType(0) stores 1 (top match), and setSortType(12) stores 9.
        mBundle.putInt(Index.SortType.name(), Math.max(SORT_TYPE_TOPMATCH, Math.min(SORT_TYPE_MAX, type)));
        return this;
    }

    public ShopQuery setKeyword(String keyword) {
        // Trims the keyword, so a whitespace-only keyword becomes "" and counts as empty in
        // getHashId and updateBreadCrumbLabel. Null is stored as null.
        mBundle.putString(Index.Keyword.name(), keyword == null ? null : keyword.trim());
        return this;
    }

    public ShopQuery setId(long id) {
        mBundle.putLong(Index.Id.name(), id);
        return this;
    }

    public ShopQuery setError(CloudRequestError error ) {
        // error must not be null. Its resolution ordinal is what getError decodes.
        mBundle.putInt(Index.Error.name(), error.getResolution().ordinal());
        return this;
    }

    public ShopQuery setProductType(ProductInfo.ProductTypeV1 type ) {
        mBundle.putInt(Index.ProductType.name(), type.getNumber());
        return this;
    }

    public ShopQuery setOffset(int offset ) {
        mBundle.putInt(Index.Offset.name(), offset);
        return this;
    }

    public ShopQuery setLimit(int limit) {
        mBundle.putInt(Index.Limit.name(), limit);
        return this;
    }

    public ShopQuery setResult(Object obj) {
        mResult = obj;
        return this;
    }

    public ShopQuery setInStore(boolean value) {
        mBundle.putBoolean(Index.InStore.name(), value);
        return this;
    }

    /**
     * The constant names are the bundle keys, so renaming a constant changes its key and bundles
     * filled under the other name stop being read.
     */
    private static enum Index {
        Type,
        Error,
        Keyword,
        SortType,
        Id,
        ProductType,
        Offset,
        Limit,
        CategoryName,
        Label,
        AbsoluteTotal,
        InStore;
    }

    @Override
    public String toString() {
        return mBundle.toString();
    }

    public ShopQuery setCategory(String categoryName) {
        mBundle.putString(Index.CategoryName.name(), categoryName);
        return this;
    }


    public String getCategory() {
        return mBundle.getString(Index.CategoryName.name());
    }

    /**
     * The keyword takes priority over the category name. When both are empty, the existing label
     * is left unchanged.
     */
    public void updateBreadCrumbLabel() {
        if(!TextUtils.isEmpty(getKeyword())) {
            setBreadcrumbLabel(getKeyword());
        } else if (!TextUtils.isEmpty(getCategory())) {
            setBreadcrumbLabel(getCategory());
        }
    }

    // SORT_TYPE_TOPMATCH and SORT_TYPE_RANK have no local sort column.
    public String getListSortColumn() {
        // Any sort value without a case, such as 0 arriving from a raw bundle, also yields null.
        // The column names match entries in ShopQueryHelper.USER_LIST_RESULTS_PROJECTION.
        String result = null;
        switch(getSortType()) {
            case SORT_TYPE_TOPMATCH:
            case SORT_TYPE_RANK:
                //DO NOTHING
                break;
            case SORT_TYPE_TITLE_ASC:
                result = "title ASC";
                break;
            case SORT_TYPE_TITLE_DESC:
                result = "title DESC";
                break;
            case SORT_TYPE_PRICE_ASC:
                result = "onlineprice ASC";
                break;
            case SORT_TYPE_PRICE_DESC:
                result = "onlineprice DESC";
                break;
            case SORT_TYPE_PUBDATE_DESC:
                result = "publishdate DESC";
                break;
            case SORT_TYPE_PUBDATE_ASC:
                result = "publishdate ASC";
                break;
            case SORT_TYPE_MOST_RECENT:
                result = "time_updated DESC";
                break;
        }
        return result;
    }
}

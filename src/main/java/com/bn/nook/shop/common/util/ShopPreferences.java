package com.bn.nook.shop.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bn.gpb.productinfo.ProductInfo;
import com.bn.nook.shop.common.constants.ShopConstants;

/**
 * Shop Preferences
 * <p>
 * This class is used to manage preferences for storing various states.
 */
public class ShopPreferences {
    private final SharedPreferences sharedPrefs;

    /** keeps track of last time the shop merchandising content was fetched */
    private static final String KEY_REFRESH_MERCHANDISING_TIME = "fetch_merchandising_time";
    /**
     * These key strings are persisted. Changing one drops the value saved under the old name.
     */
    private static final String KEY_REFRESH_IN_STORE_MERCHANDISING_TIME = "in_store_fetch_merchandising_time";
    private static final String KEY_LAST_USER_VIEW = "last_user_view";
    private static final String KEY_PREFIX_VIEW_TYPE = "view_type_";
    private static final String KEY_PASSWORD_PROTECT = "password_protect";
    private static final String KEY_LIST_FETCH_EXPIRY_TIME = "list_fetch_expiry_time";

    private static final String KEY_EBOOK_CATEGORY_FETCH_EXPIRY_TIME = "category_ebook_fetch_expiry_time";
    private static final String KEY_EMAGAZINE_CATEGORY_FETCH_EXPIRY_TIME = "category_emag_fetch_expiry_time";
    private static final String KEY_ENEWSPAPER_CATEGORY_FETCH_EXPIRY_TIME = "category_enews_fetch_expiry_time";
    private static final String KEY_APP_CATEGORY_FETCH_EXPIRY_TIME = "category_app_fetch_expiry_time";

    private static final String KEY_DEPT_FETCH_EXPIRY_TIME = "dept_app_fetch_expiry_time";

    // this boolean stores whether the promotional swipe arrow should be shown.
    private static final String KEY_PROMO_SWIPE_ARROW = "key_promo_swipe_arrow";

    public ShopPreferences(final Context context) {
        // The file name comes from the class's simple name, so renaming the class starts from an
        // empty store. Private mode keeps the file to this app.
        sharedPrefs = context.getSharedPreferences(ShopPreferences.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Sets whether the promotional swipe arrow should be shown after user browses shop
     *
     * @param show true to show the arrow
     */
    public void setShowPromoSwipeArrow(boolean show) {
        put(KEY_PROMO_SWIPE_ARROW, show);
    }

    /**
     * Returns whether the promotional swipe arrow should be shown after user browses shop
     */
    public boolean showPromoSwipeArrow() {
        // Defaults to true, so the arrow shows until it is explicitly turned off.
        return get(KEY_PROMO_SWIPE_ARROW, true);
    }

    /**
     * Set the last time since fetching the merchandising entries
     *
     * @param time the refresh time
     * @param inStore true for in store time, false for regular
     */
    public void setRefreshMerchandisingTime(final long time, final boolean inStore) {
        if (inStore) {
            put(KEY_REFRESH_IN_STORE_MERCHANDISING_TIME, time);
        } else {
            put(KEY_REFRESH_MERCHANDISING_TIME, time);
        }
    }

    /**
     * Returns the last time the shop merchandising content was refreshed
     * @param inStore true for in store time, false for regular
     */
    public long getRefreshMerchandisingTime(final boolean inStore) {
        // -1 means the time was never recorded. The in-store and regular times use separate keys.
        return inStore ? getLong(KEY_REFRESH_IN_STORE_MERCHANDISING_TIME, -1) :
                getLong(KEY_REFRESH_MERCHANDISING_TIME, -1);
    }

    /**
     * Store the last view the user explicitly launched
     */
    public void setLastUserView(int view) {
        put(KEY_LAST_USER_VIEW, view);
    }

    /**
     * Returns the last view the user explicitly launched
     */
    public int getLastUserView() {
        // 0 when no view has been stored yet.
        return getInt(KEY_LAST_USER_VIEW, 0);
    }

    /**
     * Get the default view type of the product for search results page
     */
    public int getViewType() {
        // The bare prefix is used as the whole key, so one view type is shared by every search
        // results page. It defaults to the detailed list.
        return getInt(KEY_PREFIX_VIEW_TYPE, ShopConstants.VIEW_TYPE_DETAILED_LIST);
    }

    /**
     * Set the default view type of the product for search results page
     */
    public void setViewType(int viewType) {
        put(KEY_PREFIX_VIEW_TYPE, viewType);
    }

    public void setPurchasePasswordProtection(boolean protect) {
        put(KEY_PASSWORD_PROTECT, protect);
    }

    public boolean isPasswordProtectionEnabled() {
        // Off unless set explicitly.
        return get(KEY_PASSWORD_PROTECT, false);
    }

    /**
     * Set the time when the curated list fetched from server to expire
     */
    public void setCuratedListsFetchExpiryTime(long time) {
        put(KEY_LIST_FETCH_EXPIRY_TIME, time);
    }

    /**
     * Get the time when the curated lists fetched from server to expire
     */
    public long getCuratedListsFetchExpiryTime() {
        // -1 when no expiry has been stored.
        return getLong(KEY_LIST_FETCH_EXPIRY_TIME, -1);
    }

    /**
     * Set the time when the root category of a specific productType category fetched from server to expire
     */
    public void setRootCategoryFetchExpiryTime(long time, final ProductInfo.ProductTypeV1 productType) {
        // A null productType throws NullPointerException from the switch. Types other than the
        // four listed are silently not stored.
        switch (productType) {
            case EBOOK:
                put(KEY_EBOOK_CATEGORY_FETCH_EXPIRY_TIME, time);
                break;
            case EMAGAZINE:
                put(KEY_EMAGAZINE_CATEGORY_FETCH_EXPIRY_TIME, time);
                break;
            case ENEWS:
                put(KEY_ENEWSPAPER_CATEGORY_FETCH_EXPIRY_TIME, time);
                break;
            case EXTRA:
                put(KEY_APP_CATEGORY_FETCH_EXPIRY_TIME, time);
                break;
            default:
                break;
        }
    }

    /**
     * Get the time when the root category of a specific productType fetched from server to expire
     */
    public long getRootCategoryFetchExpiryTime(final ProductInfo.ProductTypeV1 productType) {
        // Returns -1 for any unlisted type, the same value as an expiry that was never stored.
        long expiryTime = -1l;
        switch (productType) {
            case EBOOK:
                expiryTime = getLong(KEY_EBOOK_CATEGORY_FETCH_EXPIRY_TIME, -1l);
                break;
            case EMAGAZINE:
                expiryTime = getLong(KEY_EMAGAZINE_CATEGORY_FETCH_EXPIRY_TIME, -1l);
                break;
            case ENEWS:
                expiryTime = getLong(KEY_ENEWSPAPER_CATEGORY_FETCH_EXPIRY_TIME, -1l);
                break;
            case EXTRA:
                expiryTime = getLong(KEY_APP_CATEGORY_FETCH_EXPIRY_TIME, -1l);
                break;
            default:
                break;
        }
        return expiryTime;
    }


    /**
     * Set the time when the departments fetched from server to expire
     */
    public void setDeptFetchExpiryTime(long time) {
        put(KEY_DEPT_FETCH_EXPIRY_TIME, time);
    }

    /**
     * Get the time when the departments fetched from server to expire
     */
    public long getDeptFetchExpiryTime() {
        return getLong(KEY_DEPT_FETCH_EXPIRY_TIME, -1);
    }

    /**
     * commit() writes synchronously on the calling thread and its success result is ignored. Every
     * setter here goes through these helpers.
     */
    private void put(final String key, final long value) {
        sharedPrefs.edit().putLong(key, value).commit();
    }

    private void put(final String key, final boolean value) {
        sharedPrefs.edit().putBoolean(key, value).commit();
    }

    private void put(final String key, final String value) {
        sharedPrefs.edit().putString(key, value).commit();
    }

    private void put(final String key, final float value) {
        sharedPrefs.edit().putFloat(key, value).commit();
    }

    private void put(final String key, final int value) {
        sharedPrefs.edit().putInt(key, value).commit();
    }

    private boolean get(final String key, final boolean defValue) {
        return sharedPrefs.getBoolean(key, defValue);
    }

    private int getInt(final String key, final int defValue) {
        return sharedPrefs.getInt(key, defValue);
    }

    private float get(final String key, final float defValue) {
        return sharedPrefs.getFloat(key, defValue);
    }

    private String get(final String key, final String defValue) {
        return sharedPrefs.getString(key, defValue);
    }

    private long getLong(final String key, final long defValue) {
        return sharedPrefs.getLong(key, defValue);
    }
}

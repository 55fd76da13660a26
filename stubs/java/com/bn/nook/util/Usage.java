/*
 * Stand-in for the platform's usage (analytics) events: each event is written to the log.
 */
package com.bn.nook.util;

import android.content.Context;
import android.util.Log;

public enum Usage {
    Shop__app_started, Shop__browse, Shop__browse_select, Shop__category_select,
    Shop__department_picked, Shop__detail_exit_press, Shop__detail_initial_shown, Shop__end,
    Shop__ewishlist, Shop__ewishlist_select, Shop__history, Shop__history_select,
    Shop__instore_welcome, Shop__list, Shop__list_select, Shop__merch_select, Shop__merch_show,
    Shop__more, Shop__moreinseries_select, Shop__morelikethis_select, Shop__morethisauthor_select,
    Shop__prod_select,
    Shop__product_addwishlist, Shop__product_archive, Shop__product_customerreview,
    Shop__product_delete, Shop__product_detail, Shop__product_discussions,
    Shop__product_editorialreview, Shop__product_getsample, Shop__product_morelikethis,
    Shop__product_overview, Shop__product_purchase, Shop__product_read, Shop__product_readinstore,
    Shop__product_screenshots, Shop__product_unarchive,
    Shop__promo_select, Shop__promo_show, Shop__results_list_loaded, Shop__reviews_sorted,
    Shop__search_recent, Shop__search_results_displayed, Shop__search_select,
    Shop__search_suggestion, Shop__search_user, Shop__settings_password_toggle, Shop__sorttype,
    Shop__start, Shop__storefront_list_tap, Shop__storefront_loaded, Shop__topseller_picked,
    Shop__view, Shop__viewtype,
    Social__like, Social__unlike;

    private static final String TAG = "Usage";

    public static void log(Context context, Usage usage) {
        log(context, usage, null);
    }

    /** Writes the event and its data (which may be null) to the log. */
    public static void log(Context context, Usage usage, String data) {
        Log.i(TAG, data == null ? usage.name() : usage.name() + " " + data);
    }
}

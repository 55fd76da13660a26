package com.bn.nook.shop.common.constants;

/**
 * Shop Constants
 * <p>
 * Constants shared by the shop components.
 */
public final class ShopConstants {
    /*
     * Intent related section of the constants.
     */

    /* All intent actions related to shop must start with these strings */
    public static final String SHOP_INTENT_ACTION_PREFIX = "com.bn.nook.shop.action";

    /** This is the intent action to be used to preload shop data. */
    public static final String SHOP_PRELOAD_CONTENT = SHOP_INTENT_ACTION_PREFIX + ".preload";

    /** This is the intent action for prompting user to browse shop search. */
    public static final String SHOP_PROMPT_BROWSE_ACTION = SHOP_INTENT_ACTION_PREFIX + ".prompt.browse";

    /** This is the intent action for prompting user to personalize home. */
    public static final String SHOP_PROMPT_PERSONALIZE_ACTION = SHOP_INTENT_ACTION_PREFIX + ".prompt.personalize";

    /** This is the intent action for prompting user to view popular lists. */
    public static final String SHOP_PROMPT_POPULAR_LISTS_ACTION = SHOP_INTENT_ACTION_PREFIX + ".prompt.popularlists";

    /** This is the intent action for prompting a user with purchase notification. */
    public static final String SHOP_PROMPT_PURCHASE_ACTION = SHOP_INTENT_ACTION_PREFIX + ".prompt.purchase";

    /** This is the intent action for prompting user to perform search in shop. */
    public static final String SHOP_PROMPT_SEARCH_ACTION = SHOP_INTENT_ACTION_PREFIX + ".prompt.search";

    /** This is the intent action for prompting user to view the shop storefront. */
    public static final String SHOP_PROMPT_STOREFRONT_ACTION = SHOP_INTENT_ACTION_PREFIX + ".storefront";

    /** This is the intent action to be used to show a particular Shop result with its details. */
    public static final String ACTION_SHOW_RESULTS = SHOP_INTENT_ACTION_PREFIX + ".show.results";

    /** This is the intent action for a shop search. */
    public static final String SHOP_ACTION_SEARCH = SHOP_INTENT_ACTION_PREFIX + ".search";

    /** This is the intent action to be used to show a shop info on product details screen. */
    public static final String SHOP_SHOW_DETAILS_ACTION = SHOP_INTENT_ACTION_PREFIX + ".show.details";

    /** This is the intent action to be used to show a shop info pop from html message. */
    public static final String SHOP_SHOW_HTML_POPUP = SHOP_INTENT_ACTION_PREFIX + ".show.html";

    /** This is the intent action to be used to register shop for in store broadcasts. */
    public static final String SHOP_IN_STORE_CONNECTED = SHOP_INTENT_ACTION_PREFIX + ".instore.connected";

    /** This is the intent action to be used to unregister shop for in store broadcasts. */
    public static final String SHOP_IN_STORE_DISCONNECTED = SHOP_INTENT_ACTION_PREFIX + ".instore.disconnected";

    /** This is the intent extra to be used when opening search activity from global search. */
    public static final String KEY_SEARCH_FROM_GLOBAL = "search_from_global";

    /**
     * This is the intent extra to be used when launch a list of list page with pre-obtained data
     */
    public static final String EXTRA_LIST_OF_LISTS_ROOT_ID = "list_of_lists_root_id";
    /**
     * Pairs with EXTRA_LIST_OF_LISTS_ROOT_ID when a list-of-lists page is launched with data
     * already obtained.
     */
    public static final String EXTRA_LIST_OF_LISTS_ROOT_TITLE = "list_of_lists_root_title";


    /**
     * List ids of the shop history and the wishlist.
     */
    public static final int SHOP_HISTORY_LIST_ID = 1;
    /**
     * Fixed ids for the two built-in lists. They must stay distinct from each other.
     */
    public static final int EWISHLIST_LIST_ID = 2;

    /**
     * Indexed by the VIEW_TYPE_* values below. The names must stay in the order grid, detaillist,
     * list, text to match 0 through 3.
     */
    public static final String[] VIEW_TYPE_NAMES = {"grid", "detaillist", "list", "text"};
    /* View type options when viewing search results */
    public static final int VIEW_TYPE_GRID = 0;
    public static final int VIEW_TYPE_DETAILED_LIST = 1;
    public static final int VIEW_TYPE_LIST = 2;
    public static final int VIEW_TYPE_TEXT = 3;
    /**
     * This is the highest valid view type, not a count. It equals VIEW_TYPE_TEXT, so a valid value
     * v satisfies 0 <= v <= VIEW_TYPE_MAX.
     */
    public static final int VIEW_TYPE_MAX = 3;

    public static final int QUICKSEARCH_SUGGESTIONS_LIMIT = 15;
    public static final int SEARCH_FETCH_SIZE = 30;
    public static final int STOREFRONT_LIST_FETCH_SIZE = 4;
    public static final int MAX_SUGGESTIONS_PER_FETCH = 20;

    /** No results types displayed in the Shop EmptyFragment */
    public static final int NORESULTS_SEARCH = 1;
    /**
     * NORESULTS_* values select which empty state is shown, so each must stay unique.
     */
    public static final int NORESULTS_WISHLIST = 2;
    public static final int NORESULTS_HISTORY = 3;

    /** Max expiration time for confirmation message of the purchase */
    public static final int PURCHASE_CONFIRMATION_EXPIRATION_TIME = 10*1000; // 10 seconds

    //Intent Key to fill the value for custom back button action from ProductViewDetails
    public static final String KEY_BACK_BUTTON_INTENT_ACTION = "back_button_intent_action";

    /** Maximum time Latch.await will wait on a blocking call in seconds */
    public static final long LATCH_TIMEOUT_IN_SECONDS = 120;

    /**
     * Holder of constants only, so it is never instantiated.
     */
    private ShopConstants() {
    }
}

package com.bn.nook.shop;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.bn.nook.shop.common.util.ShopQuery;

/**
 * A class created for handling search suggestions for
 * Shop as a Global Search provider.
 */
public class GlobalSearchActivity extends Activity
{
    /*
    * CONSTANTS
    */
    private static final String TAG = GlobalSearchActivity.class.getSimpleName();

    /*
     * IMPLEMENTATIONS - Activity Life Cycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent searchIntent = getIntent();
        String action = searchIntent.getAction();
        // ACTION_SEARCH reads the typed query, the show-results action a suggestion's data string;
        // either is turned into a Search query and relaunched.
        if (Intent.ACTION_SEARCH.equals(action))
        {
            queryShop(searchIntent);
        }
        else if ("com.bn.nook.shop.action.show.results".equals(action))
        {
            getShopSuggestionQueryResult(searchIntent.getDataString());
        }

    }


    /**
     * Reads the search query and hands it on as a picked suggestion is.
     *
     * @param intent The search intent.
     */
    private void queryShop(Intent intent)
    {
        String keyword = intent.getStringExtra(SearchManager.QUERY);
        getShopSuggestionQueryResult(keyword);
    }

    /**
     * Turns a keyword (a suggestion's data string or a typed query) into a Search ShopQuery and
     * launches the results action in a new task. An existing instance is brought to the front and
     * the activities above it are cleared.
     */
    private void getShopSuggestionQueryResult(String keyword)
    {
        // clean and make sure it is real
        keyword = keyword.trim();

        // A blank or whitespace-only keyword launches nothing.
        if (keyword.length() > 0)
        {
            ShopQuery sq = new ShopQuery(ShopQuery.QueryType.Search).setKeyword(keyword);

            Intent launch = new Intent("com.bn.nook.shop.action.show.results").putExtras(sq.getBundle());
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launch.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(launch);
        }

        // Finishes on both paths, so this activity never stays on the back stack.
        finish();
    }
}

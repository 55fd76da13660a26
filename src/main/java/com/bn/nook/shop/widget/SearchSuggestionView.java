/*
 * A search panel that lists recent searches or suggestions from a cursor adapter, under a message
 * header, with a close button and a progress indicator. Its context must be MainActivity, which
 * the close and item-click handlers cast it to. init builds the views, adds a non-selectable
 * header TextView for empty and error messages, and attaches the history adapter given to the
 * constructor. Tapping a row starts a keyword search, fills the activity's search box, and hides
 * both this panel and the soft keyboard. Callers switch the header text, header height, progress
 * and mode through the public setters.
 */
package com.bn.nook.shop.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.bn.nook.shop.MainActivity;
import com.bn.nook.shop.R;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.shop.common.util.ShopUtil;
import com.bn.nook.util.Usage;

public class SearchSuggestionView extends RelativeLayout
{
    private static final String TAG = SearchSuggestionView.class.getSimpleName();
    private static final int HEADER_TEXT_SIZE = 16;

    public TextView mSearchTitle;
    public TextView mSearchDynamicTitle;
    public ListView mListView;
    private ImageView mCloseButton;
    private View mSearchHeader;
    private volatile ProgressBar mProgressView;
    private TextView mHeaderTextView;
    /**
     * Cast to MainActivity by the close and item-click handlers, so this view only works inside
     * that activity.
     */
    private Context mContext;
    private boolean mSuggestionMode = false;
    SimpleCursorAdapter mHistoryAdapter;


    /**
     * historyAdapter must be non-null, since init reads its count.
     */
    public SearchSuggestionView(Context context, AttributeSet attrs, SimpleCursorAdapter historyAdapter)
    {
        super(context, attrs);
        mContext = context;
        mHistoryAdapter = historyAdapter;
        init();
    }

    public SearchSuggestionView(Context context, SimpleCursorAdapter historyAdapter)
    {
        super(context);
        mContext = context;
        mHistoryAdapter = historyAdapter;
        init();
    }

    private void init()
    {
        View.inflate(getContext(), R.layout.search_suggestion_layout, this);

        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mSearchTitle = (TextView)findViewById(R.id.searchtitle);
        mSearchDynamicTitle = (TextView)findViewById(R.id.search_dynamic_title);

        mCloseButton = (ImageView)findViewById(R.id.suggest_close);
        mCloseButton.setOnClickListener(new OnClickListener()
        {
            // Closing turns search off, clears the search box, and restarts the suggestion query
            // with a null keyword.
            @Override
            public void onClick(View v)
            {
                ((MainActivity)mContext).turnOffSearch();
                ((MainActivity) mContext).mSearchBox.setText("");
                ((MainActivity) mContext).startSuggestionQuery(null);
            }
        });

        mSearchHeader = findViewById(R.id.search_header);
        mSearchHeader.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // totally eat the event so it doesn't get your your listview
                return true;
            }
        });

        mListView = (ListView)findViewById(R.id.list);

        mProgressView = (ProgressBar)findViewById(R.id.searchprogress);


        // Built in code rather than inflated, and reused for the no-history, no-suggestions and
        // error messages.
        mHeaderTextView = new TextView(mContext);
        mHeaderTextView.setTextColor(getResources().getColor(R.color.search_suggestion_title2_color ));
        mHeaderTextView.setTextSize(25);
        mHeaderTextView.setPadding(10,10,0,0);

        setNoHistoryHeader();
        // The header starts with the no-history text and takes up space only when the adapter has
        // no rows.
        setHeaderVisible(mHistoryAdapter.getCount() == 0);
        // Added before setAdapter and marked not selectable, so it never triggers the item
        // listener. The row positions passed to onItemClick still count it, so the first data row
        // arrives as pos 1.
        mListView.addHeaderView(mHeaderTextView, null, false);

        // attach the initial cursor to the list view
        mListView.setAdapter(mHistoryAdapter);
        mListView.setDividerHeight(1);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // The keyword comes from the row view's String tag, not from the cursor.
                final String keyword = (String)view.getTag();
                // The usage entry joins the keyword and position, such as "novel;1", and is tagged
                // as a suggestion or a recent search by mSuggestionMode.
                Usage.log(mContext, mSuggestionMode ? Usage.Shop__search_suggestion : Usage.Shop__search_recent, keyword + ";" + pos);
                ShopUtil.startResultsActivity(mContext, new ShopQuery(ShopQuery.QueryType.Search).setKeyword(keyword));
                ((MainActivity)mContext).mSearchBox.setText(keyword);
                setVisibility(View.GONE);
                ((InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
            }
        });
    }   

    public void setNoHistoryHeader()
    {
        mHeaderTextView.setText(getResources().getString(R.string.nohistory));
    }

    public void setNoSuggestionsHeader()
    {
        mHeaderTextView.setText(getResources().getString(R.string.nosuggestions));
    }

    public void setErrorHeader()
    {
        mHeaderTextView.setText(Html.fromHtml(getResources().getString(R.string.suggestionsunavailable)));
    }

    public void setHeaderVisible(boolean visible)
    {
        if (visible)
        {

            // Height is the text size in pixels plus 16; for example, a 25-pixel text size gives a
            // 41-pixel header.
            mHeaderTextView.setHeight((int)mHeaderTextView.getTextSize() + 16);
        }
        else
        {
            // A zero height collapses the header while keeping it in the list, so row positions do
            // not shift.
            mHeaderTextView.setHeight(0);
        }
    }

    public void setProgressVisible(boolean visible)
    {
        // INVISIBLE keeps the bar's space in the layout, so hiding it does not move the other
        // views.
        if (visible)
            mProgressView.setVisibility(View.VISIBLE);
        else
            mProgressView.setVisibility(View.INVISIBLE);
    }

    public void setSuggestionMode(boolean isSuggestion)
    {
        // Only changes which usage event an item tap logs.
        mSuggestionMode = isSuggestion;
    }
}

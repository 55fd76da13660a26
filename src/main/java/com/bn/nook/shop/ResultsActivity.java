/*
 * Shows the results of a shop query (search, browse, curated list or custom list) as a grid or
 * list that loads more pages as the user scrolls. processResultsIntent turns intent extras into a
 * ShopQuery and calls getResults, which cancels any running GetResultsTaskDelegator and starts a
 * new one. The delegator's callbacks keep mCursor, mFetching, the progress bar and the enabled
 * state of the sort and view buttons in step. onCursorObtained creates one ResultsCursorAdapter,
 * and updateMediaView builds a fresh AbsListView wrapped in ResultsEndlessAdapter, which pages
 * through doFetchMore. The view and sort drop-downs tag each entry with its type, and onClick acts
 * on those tags.
 */
package com.bn.nook.shop;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.nook.shop.adapter.ResultsCursorAdapter;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.shop.common.cloud.AbstractGetResultsTaskDelegator;
import com.bn.nook.shop.common.constants.ShopConstants;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.shop.util.ShopViewHelper;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ThumbCache;
import com.bn.nook.util.Usage;
import com.bn.nook.widget.DropDownPopup;
import com.bn.nook.widget.EndlessAdapter;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

/**
 * Acts as the click listener for the back button, both drop-down buttons and every drop-down
 * entry, and as the dismiss listener for both popups.
 */
public class ResultsActivity extends MainActivity implements View.OnClickListener,PopupWindow.OnDismissListener{
    private static final String TAG = ResultsActivity.class.getName();
	private Button mViewsButton;
	private Button mSortsButton;
	private PopupWindow mViewsPopup;
	private PopupWindow mSortsPopup;
	private Drawable mDownArrow;
    private AbsListView mMediaView;
    private TextView mBreadcrumb;
    private FrameLayout mTopFrame;
    private TextView mNoResultsFound;
    private TextView mNoResultsFoundMsg;
    private ResultsCursorAdapter mAdapter;
    private View mSortTypeDropDown;
    private View mViewTypeDropDown;
    private ImageButton mBackButton;
    /**
     * Current results cursor, replaced by each onCursorObtained. When no adapter owns it,
     * onPreExecute closes it. onDestroy also closes it.
     */
    private Cursor mCursor;
    private ProgressBar mProgress;
    /**
     * Built from the intent extras. It also carries the sort type, offset, limit and absolute
     * total that fetches, the breadcrumb and hasMoreData read.
     */
    private ShopQuery mQuery;
    /**
     * onPreExecute resets this to SUCCESS and onError overwrites it. Any other value makes
     * ResultsEndlessAdapter report an error row.
     */
    private CloudRequestExecutor.Resolution mCloudRequestResolution = CloudRequestExecutor.Resolution.SUCCESS;
    /**
     * Set in onPreCloudFetch and cleared in onCursorObtained or onError. While it is true,
     * doFetchMore does nothing and onResume leaves the buttons disabled.
     */
    private boolean mFetching = false;
    /**
     * Kept so that a newer getResults or onDestroy can cancel the fetch it started.
     */
    private GetResultsTaskDelegator mGetResultsTaskDelegator;

    @Override
    protected void onInStoreSessionStateChange(boolean inStoreSession) {
        // Redraws the visible rows so they reflect the new in-store session state. Before the
        // first results arrive there is no media view to redraw.
        if (mMediaView != null) {
            mMediaView.invalidateViews();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.results;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onContentViewAdded() {
        mViewsButton = (Button) findViewById(R.id.views_container);
        mSortsButton = (Button) findViewById(R.id.sorts_container);
        mDownArrow = getResources().getDrawable(R.drawable.s_down_arrow);
        mTopFrame = (FrameLayout) findViewById(R.id.top_frame_content);
        mBreadcrumb = (TextView) findViewById(R.id.breadcrumb);
        mNoResultsFound = (TextView) findViewById(R.id.no_results_found);
        mNoResultsFoundMsg = (TextView) findViewById(R.id.no_results_found_msg);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        // The view drop-down depends only on the stored preference, so it is built here. The sort
        // drop-down reads mQuery and waits for processResultsIntent.
        mViewTypeDropDown = setupViewsDropDown();
        mBackButton = (ImageButton) findViewById(R.id.back_button);
        mBackButton.setOnClickListener(this);
        ((View)mBackButton.getParent()).post(mTouchDelegateRunnable);
    }
    
    // Enlarges the touch area of the back button
    private Runnable mTouchDelegateRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable is posted to the parent, so getHitRect runs after layout and reads real
            // bounds. For example, a hit rect of (10,5,50,45) becomes (0,0,110,65): top and left
            // are pinned to 0, the bottom grows by 20 and the right by 60.
            Rect bounds = new Rect();
            mBackButton.getHitRect(bounds);
            bounds.top = 0;
            bounds.bottom += 20;
            bounds.left = 0;
            bounds.right += 60;

            // The parent gets the delegate, and touches inside the enlarged rect are forwarded to
            // the back button.
            TouchDelegate delegate = new TouchDelegate(bounds, mBackButton);
            ((View)mBackButton.getParent()).setTouchDelegate(delegate);
        }
    };

	@Override public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
    
        // Rebuilds the query from getIntent() and starts a new fetch, replacing whatever results
        // are shown.
        processResultsIntent();
	}    
	
	@Override public void onStart() {
        super.onStart();
        Usage.log(this, Usage.Shop__view, "results");
    }
	
    @Override public void onResume() {
        super.onResume();
        if (mMediaView != null) {
            mMediaView.invalidateViews();
        }
        // A fetch still running keeps both buttons disabled. onCursorObtained or onError enables
        // them once results or an error arrive.
        if (!mFetching) {
            mViewsButton.setEnabled(true);
            mSortsButton.setEnabled(true);
        }
        // Custom list queries are fetched again on every resume, once the cloud handler exists and
        // a query has been built. Other query types keep the results they already have.
        if (getCloudRequestHandler() != null && mQuery != null && mQuery.getQueryType() == ShopQuery.QueryType.CustomList) {
            getResults();
        }
    } 
    @Override public void onPause() {
        if (mViewsPopup != null) {
            mViewsPopup.dismiss();
        }
        if (mSortsPopup != null) {
            mSortsPopup.dismiss();
        }
        // Both buttons stay disabled while paused. onResume enables them again unless a fetch is
        // still running.
        mViewsButton.setEnabled(false);
        mSortsButton.setEnabled(false);
        super.onPause();
    }

    @Override public void onDestroy() {
        // Cancelling the task here stops its late callbacks. onCursorObtained also closes any
        // cursor that arrives while the activity is finishing.
        if (mCursor != null) {
            mCursor.close();
        }
        if (mGetResultsTaskDelegator != null) {
            mGetResultsTaskDelegator.cancel();
        }
        super.onDestroy();
    }
    
    @Override protected void onCloudRequestHandlerReady() {
        processResultsIntent();
    }
    
    /**
     * Shortcut extras are expanded into a full ShopQuery bundle and written back into the intent
     * before mQuery is built from it. The precedence is user_query, then user_product_type, then
     * curated_list_id. Without extras, the intent's existing contents decide the query.
     */
    private void processResultsIntent() {
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            
            if (extras != null) {
                String query = extras.getString("user_query");
                if (query != null) {
                    ShopQuery autoPopulateQuery = new ShopQuery();
                    autoPopulateQuery.setQueryType(ShopQuery.QueryType.Search);
                    // For example, user_query "  poems " becomes a Search query with keyword
                    // "poems", while the search box shows the untrimmed text.
                    autoPopulateQuery.setKeyword(query.trim());
                    getIntent().putExtras(autoPopulateQuery.getBundle());
                    mSearchBox.setText(query);
                } else {
                    Integer productType = extras.getInt("user_product_type", -1);
                    // -1 is the default that getInt returns when the extra is absent, so only a
                    // supplied product type builds a Browse query.
                    if (productType != -1) {
                        ShopQuery autoPopulateQuery = new ShopQuery();
                        autoPopulateQuery.setQueryType(ShopQuery.QueryType.Browse);
                        ProductInfo.ProductTypeV1 pt = ProductInfo.ProductTypeV1.valueOf(productType);
                        autoPopulateQuery.setProductType(pt);
                        // Four product types get a localized category title. Any other type leaves
                        // the category unset.
                        switch (pt) {
                            case EBOOK: 
                                autoPopulateQuery.setCategory(getString(R.string.ebook_browse_pane_title));
                                break;
                            case EMAGAZINE:
                                autoPopulateQuery.setCategory(getString(R.string.emagazine_browse_pane_title));
                                break;
                            case ENEWS:
                                autoPopulateQuery.setCategory(getString(R.string.enewspaper_browse_pane_title));
                                break;
                            case EXTRA:
                                autoPopulateQuery.setCategory(getString(R.string.app_browse_pane_title));
                                break;
                            default:
                                break;
                        }
                        getIntent().putExtras(autoPopulateQuery.getBundle());
                    } else {
                        int id = extras.getInt("curated_list_id", -1);
                        if (id != -1) {
                            ShopQuery autoPopulateQuery = new ShopQuery(ShopQuery.QueryType.CuratedList).setId(id);
                            getIntent().putExtras(autoPopulateQuery.getBundle());
                        }
                    }
                }
            }
            
            // When back_button_intent_action is present, the back button's tag holds these extras
            // and handleBackButtonClick launches that action. Otherwise the tag is cleared and
            // back simply finishes.
            boolean hasBackButtonInfo = false;
            if (extras != null) {
                String backButtonIntentAction = extras.getString("back_button_intent_action");
                if (!TextUtils.isEmpty(backButtonIntentAction)) {
                    hasBackButtonInfo = true;
                    mBackButton.setTag(extras);
                    mBackButton.setOnClickListener(this);
                }
            }
            
            if (!hasBackButtonInfo) {
                mBackButton.setTag(null);
            }
            
            mFetching = false;
            mQuery = new ShopQuery(getIntent().getExtras());
            // Curated and custom lists offer no sort choice, so the sort button is hidden and no
            // sort drop-down is built for them.
            if (mQuery.getQueryType() == ShopQuery.QueryType.CuratedList || mQuery.getQueryType() == ShopQuery.QueryType.CustomList) {
                mSortsButton.setVisibility(View.GONE);
                if (mQuery.getQueryType() == ShopQuery.QueryType.CuratedList) {
                    Usage.log(this, Usage.Shop__list, mQuery.getId() + ";" + mQuery.getBreadcrumbLabel());
                } else {
                    // The breadcrumb label "My Wishlist" is what tells wishlist apart from history
                    // here, in showNoResultsView and in getUsageForResultsType.
                    if (mQuery.getBreadcrumbLabel().equals("My Wishlist")) {
                        Usage.log(this, Usage.Shop__ewishlist, null);
                    } else {
                        Usage.log(this, Usage.Shop__history, null);
                    }
                }
            } else {
                // The sort drop-down is rebuilt for each query because its top-match entry depends
                // on the query type. Browse defaults to rank and every other type defaults to top
                // match. setSelectedSortType needs the drop-down and popup this creates.
                mSortTypeDropDown = setupSortsDropDown();
                mSortsButton.setVisibility(View.VISIBLE);
                if (mQuery.getQueryType() == ShopQuery.QueryType.Browse) {
                    setSelectedSortType(ShopViewHelper.sortTypeFromViewId(R.id.sort_by_rank));
                    Usage.log(this, Usage.Shop__browse, mQuery.getId() + ";" + mQuery.getCategory());
                } else {
                    setSelectedSortType(ShopViewHelper.sortTypeFromViewId(R.id.sort_by_topmatch));
                }
            }
            mViewsButton.setVisibility(View.VISIBLE);
            getResults();
        }
    }
    
    private void getResults() {        
        if (mAdapter != null) {
            // The old adapter's listeners are detached during the new fetch. onCursorObtained
            // attaches fresh ones.
            mAdapter.setOnClickListener(null);
            mAdapter.setOnContentChangedListener(null);
        }
        
        if (mBreadcrumb != null) {
            mBreadcrumb.setText(null);
        }
        
        // An earlier fetch still running is cancelled, so its late cursor cannot replace these
        // results.
        if (mGetResultsTaskDelegator != null) {
            mGetResultsTaskDelegator.cancel();
        }
        // The delegator captures mQuery itself, so its callbacks and this activity share one query
        // object.
        mGetResultsTaskDelegator = new GetResultsTaskDelegator(getCloudRequestHandler(), mQuery, getContentResolver());
        mGetResultsTaskDelegator.getResults();
        
        // findViewWithTag works because setupViewsDropDown tagged each entry with its Integer view
        // type. The views button then shows that entry's icon.
        ImageView viewTypeIcon = (ImageView) mViewTypeDropDown.findViewWithTag(ShopApplication.getPreferences().getViewType());
        mViewsButton.setTag(ShopApplication.getPreferences().getViewType());
        mViewsButton.setCompoundDrawablesWithIntrinsicBounds(viewTypeIcon.getDrawable(), null, mDownArrow, null);
    }
    
    private void doFetchMore() {
        // This is the paging path that ResultsEndlessAdapter triggers. It is skipped while a fetch
        // is in flight or before any task exists.
        if (!mFetching && mGetResultsTaskDelegator != null) {
            mGetResultsTaskDelegator.fetchMoreResults();
        }
    }
    
    private void updateBreadcrumbView() {
        if (mQuery != null) {
            // A negative total is shown as 0, for example "Fiction (0)", while the adapter still
            // receives the raw total. The count and parentheses are drawn at size 20, with the
            // span starting right after the label.
            int total = mQuery.getAbsoluteTotal();
            
            if (TextUtils.isEmpty(mQuery.getBreadcrumbLabel())) {
                mQuery.updateBreadCrumbLabel();
            }
          
            if (total < 0) {
                total = 0;
            }
            
            SpannableStringBuilder str = new SpannableStringBuilder();
            // For an EXTRA product type the breadcrumb is the label alone, with no count.
            if (mQuery.getProductType() != ProductInfo.ProductTypeV1.EXTRA) { // apps show the label without a count
                str.append(mQuery.getBreadcrumbLabel()).append(" (").append(getNumberFormatInstance().format(total)).append(')');
                str.setSpan(new AbsoluteSizeSpan(20), mQuery.getBreadcrumbLabel().length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                str.append(mQuery.getBreadcrumbLabel());
            }
            mBreadcrumb.setText(str);
            
            if (mAdapter != null) {
                mAdapter.setTotal(mQuery.getAbsoluteTotal());
            }
        }
    }
    
	/**
	 * saveListTopPosition carries the first visible position of the old view over to the new one,
	 * so switching view type keeps the user's place. A null or empty cursor hides the frame and
	 * shows the no-results text instead.
	 */
	protected void updateMediaView(boolean saveListTopPosition) {
        int index = 0;
        if (mMediaView != null && saveListTopPosition) {
            index = mMediaView.getFirstVisiblePosition();
        }
        
        if (mCursor != null && mCursor.getCount() != 0) {
            // createMediaView removes the old view and makes a new one. Only after the position is
            // set is the new view added to the frame here.
            createMediaView();
            mMediaView.setSelection(index);
            mTopFrame.addView(mMediaView);
            showNoResultsView(false);
            mTopFrame.setVisibility(View.VISIBLE);
        } else {
            mTopFrame.setVisibility(View.GONE);
            showNoResultsView(true);
        }
    }
    
    private void createMediaView() {
        if (mMediaView != null) {
            mTopFrame.removeView(mMediaView);
        }
        
        int errorLayoutId = R.layout.list_error_loading;
        int loadingLayoutId = R.layout.list_loading;
        
        // The grid view type is a three-column grid with its own loading and error rows. The
        // detailed list and list types both use a ListView with the matching adapter layout.
        // mAdapter must already exist before this runs.
        switch (ShopApplication.getPreferences().getViewType()) {
            case ShopConstants.VIEW_TYPE_GRID:
                mMediaView = new GridView(this);
                ((GridView)mMediaView).setColumnWidth(getResources().getDimensionPixelSize(R.dimen.grid_view_item_width));
                ((GridView)mMediaView).setHorizontalSpacing(0);
                ((GridView)mMediaView).setVerticalSpacing(5);
                ((GridView)mMediaView).setNumColumns(3);
                mAdapter.setLayout(ResultsCursorAdapter.GRID_VIEW);
                
                loadingLayoutId = R.layout.grid_loading;
                errorLayoutId = R.layout.grid_error_loading;
                break;
            case ShopConstants.VIEW_TYPE_DETAILED_LIST:
                mMediaView = new ListView(this);
                ((ListView)mMediaView).setDividerHeight(0);
                mAdapter.setLayout(ResultsCursorAdapter.DETAILED_LIST_VIEW);
                break;
            case ShopConstants.VIEW_TYPE_LIST:
                mMediaView = new ListView(this);
                ((ListView)mMediaView).setDividerHeight(0);
                mAdapter.setLayout(ResultsCursorAdapter.LIST_VIEW);
                break;
            default:
                break;
        }
        
        // Every view type gets the same full-size layout and scrolling settings.
        mMediaView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        mMediaView.setSmoothScrollbarEnabled(true);
        mMediaView.setScrollbarFadingEnabled(true);
        mMediaView.setScrollingCacheEnabled(true);
        mMediaView.setVerticalFadingEdgeEnabled(true);
        mMediaView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        // The cursor adapter is wrapped so its last row becomes a loading or error row matching
        // the chosen layout.
        mMediaView.setAdapter(new ResultsEndlessAdapter(ResultsActivity.this, mAdapter, loadingLayoutId, errorLayoutId));
        
        // ThumbCache listeners are attached to each newly built view, using the purchasable cursor
        // type.
        ThumbCache.getInstance(this).attachCachingListenersTo(mMediaView, ThumbCache.CursorType.PURCHASABLE);
    }
    
    private void showNoResultsView(boolean show) {
        int vis = (show ? View.VISIBLE : View.GONE);
        mNoResultsFound.setVisibility(vis);
        mNoResultsFoundMsg.setVisibility(vis);
        
        if (show) {
            // Search, browse and curated lists all use the search wording. Custom lists use
            // wishlist or history wording, with an empty second line.
            int state = ShopConstants.NORESULTS_SEARCH;
            if (mQuery.getQueryType() == ShopQuery.QueryType.CustomList) {
                if (mQuery.getBreadcrumbLabel().equals("My Wishlist")) {
                    state = ShopConstants.NORESULTS_WISHLIST;
                } else {
                    state = ShopConstants.NORESULTS_HISTORY;
                }
            }
                  
            switch (state) {
                case ShopConstants.NORESULTS_SEARCH:
                    mNoResultsFound.setText(R.string.results_not_found);
                    mNoResultsFoundMsg.setText(R.string.results_not_found_search_msg);
                    break;
                case ShopConstants.NORESULTS_WISHLIST:
                    mNoResultsFound.setText(R.string.results_not_found_wishlist);
                    mNoResultsFoundMsg.setText("");
                    break;
                case ShopConstants.NORESULTS_HISTORY:
                    mNoResultsFound.setText(R.string.results_not_found_history);
                    mNoResultsFoundMsg.setText("");
                    break;
            }
        }
    }
    
    private View setupViewsDropDown(){
    	// Each child whose id maps to a view type gets that type as its tag and this activity as
    	// its click listener. Children that map to -1 are left alone. The returned layout is kept
    	// in mViewTypeDropDown for tag lookups.
    	LinearLayout views_dropdown = (LinearLayout) View.inflate(getApplicationContext(),R.layout.views_dropdown, null);
    	int count = views_dropdown.getChildCount();
    	for (int i = 0 ; i < count ; i++){
    		final View v = views_dropdown.getChildAt(i);
    		final int viewType = ShopViewHelper.viewTypeFromViewId(v.getId());
    		if (viewType != -1) {
    			v.setTag(viewType);
    			v.setOnClickListener(this);
    		}
    	}
    	
    	mViewsPopup = new DropDownPopup(getBaseContext(), views_dropdown);
		mViewsPopup.setWidth(90);
		mViewsPopup.setOnDismissListener(this);
    	mViewsPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_menu));
    	mViewsButton.setOnClickListener(this);
    	return views_dropdown;
    }
    
    @Override
    public void onDismiss()
	{
    	// However a popup is dismissed, both buttons lose their pressed-looking selected state.
    	mSortsButton.setSelected(false);
    	mViewsButton.setSelected(false);
	}
    
    private View setupSortsDropDown(){
    	// Works like setupViewsDropDown but maps ids to sort types. The returned layout becomes
    	// mSortTypeDropDown, which setSelectedSortType searches by tag.
    	LinearLayout sorts_dropdown = (LinearLayout) View.inflate(getApplicationContext(),R.layout.sorts_dropdown, null);
    	int count = sorts_dropdown.getChildCount();
    	for (int i = 0 ; i < count ; i++){
    		final View v = sorts_dropdown.getChildAt(i);
    		final int sortType = ShopViewHelper.sortTypeFromViewId(v.getId());
    		// Top match is hidden for Browse queries. This reads mQuery, so the drop-down can
    		// only be built after mQuery is set.
    		if (sortType == ShopQuery.SORT_TYPE_TOPMATCH && mQuery.getQueryType() == ShopQuery.QueryType.Browse) {
    		    v.setVisibility(View.GONE);
    		}
    		if (sortType != -1) {
    			v.setTag(sortType);
    			v.setOnClickListener(this);
    		}
    	}
    	
    	mSortsPopup = new DropDownPopup(getBaseContext(), sorts_dropdown);
    	mSortsPopup.setWidth(230);
    	mSortsPopup.setOnDismissListener(this);
    	mSortsPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_menu));
    	mSortsButton.setOnClickListener(this);
    	return sorts_dropdown;
    }
    
    private void setSelectedSortType(int sortType) {
        // Stores the sort in mQuery and copies the matching entry's text onto the sorts button.
        // The button's tag keeps the sort type, which product-click logging reads to name the
        // sort.
        if (mSortsPopup.isShowing()) {
            mSortsPopup.dismiss();
        }
        mSortsButton.setSelected(false);
        mQuery.setSortType(sortType);
        TextView tv = (TextView) mSortTypeDropDown.findViewWithTag(sortType);
        mSortsButton.setTag(sortType);
        mSortsButton.setText(tv.getText());
    }
    
    @Override
    public void onClick(View v) {
	    switch(v.getId()) {
	        case R.id.views_container:
	            mViewsPopup.showAsDropDown(v,10,0);
	            mViewsButton.setSelected(true);
	            break;
	        case R.id.sorts_container:
	        	mSortsPopup.showAsDropDown(v,10,0);
	        	mSortsButton.setSelected(true);
	            break;
	        case R.id.back_button:
	            handleBackButtonClick(v);
                break;
	        case R.id.sort_by_rank:
	        case R.id.sort_by_title_asc:
            case R.id.sort_by_title_desc:
            case R.id.sort_by_price_asc:
            case R.id.sort_by_price_desc:
            case R.id.sort_by_pubdate_desc:
            case R.id.sort_by_pubdate_asc:
            case R.id.sort_by_topmatch:
	            // The tag was set in setupSortsDropDown and also indexes SORT_TYPE_NAMES. A new
	            // sort starts a fresh fetch, and onPreExecute resets the offset to 0.
	            int sortType = (Integer)v.getTag();
	            Usage.log(this, Usage.Shop__sorttype, ShopQuery.SORT_TYPE_NAMES[sortType]);
	            setSelectedSortType(sortType);
	            getResults();
	            break;
	        case R.id.btn_view_grid:
            case R.id.btn_detail_grid:
            case R.id.btn_list_grid:
                // Choosing the view type already in use only closes the popup. A new type is saved
                // to preferences and reflected on the button's tag and icon.
                int viewType = (Integer) v.getTag();
                mViewsPopup.dismiss();
                if (viewType != ShopApplication.getPreferences().getViewType()) {
                    ShopApplication.getPreferences().setViewType(viewType);
                    ImageView viewTypeIcon = (ImageView) mViewTypeDropDown.findViewWithTag(viewType);
                    viewTypeIcon.setSelected(true);
                    mViewsButton.setTag(viewType);
                    mViewsButton.setCompoundDrawablesWithIntrinsicBounds(viewTypeIcon.getDrawable(), null, mDownArrow, null);
                    mViewsButton.setSelected(false);
                    if (!mFetching) { // wait until done fetching before doing the save positioning
                        updateMediaView(true);
                    }
                    Usage.log(this, Usage.Shop__viewtype, ShopConstants.VIEW_TYPE_NAMES[viewType]);
                }
                break;
            default:
            	// Any other id falls through to MainActivity's handling.
            	super.onClick(v);
            	break;
	    }
	}
   
    /**
     * Wraps mAdapter, asks doFetchMore for the next page when the list needs one, and decides
     * whether a loading or error row is shown.
     */
    private class ResultsEndlessAdapter extends EndlessAdapter {
    
        private ResultsEndlessAdapter(Context context, ListAdapter wrapped, int pendingResource, int errorResource) {
            super(context, wrapped, pendingResource, errorResource);
        }
        
        @Override protected void onFetchMoreData() {
            
            Usage.log(ResultsActivity.this, Usage.Shop__more, null);
            
            // fetch the next set of result
            doFetchMore();
        }

        @Override protected boolean hasMoreData() {
            // For example, 40 rows with a total of 100 gives true, and 40 rows with a total of 40
            // gives false. A negative total is treated as unknown and gives true. A closed cursor
            // never asks for more.
            if (!mCursor.isClosed()) {
                if (mCursor.getCount() < mQuery.getAbsoluteTotal()) {
                    return true;
                }
                return (mQuery.getAbsoluteTotal() < 0);
            } else {
                return false;
            }
        }
        
        @Override protected boolean hasError() {
            // True after onError records a failed resolution, until the next onPreExecute resets
            // it.
            return mCloudRequestResolution != CloudRequestExecutor.Resolution.SUCCESS;
        }
    }
    
    /**
     * Delegator callbacks run against this activity's fields, and getResults creates a new
     * instance for every query or sort change.
     */
    private class GetResultsTaskDelegator extends AbstractGetResultsTaskDelegator  {

        public GetResultsTaskDelegator(IBnCloudRequestHandler cloudRequestHandler, ShopQuery query, ContentResolver cr) {
            super(cloudRequestHandler, query, cr);
        }
        
        @Override protected void onCursorObtained(Cursor cursor) {
            // The cursor is stored even when the activity is finishing. In that case it is closed
            // below instead of being shown.
            mCursor = cursor;
            
            if (!isFinishing()) {
                mFetching = false;
                mProgress.setVisibility(View.GONE);
                if (mSortsButton != null) {
                    mSortsButton.setEnabled(true);
                }
                if (mViewsButton != null) {
                    mViewsButton.setEnabled(true);
                }

                // The adapter is created once, together with the media view. Later fetches swap the
                // cursor into it, and build the media view if the earlier fetch came back empty.
                if (mAdapter == null) {
                    mAdapter = new ResultsCursorAdapter(ResultsActivity.this, mCursor, R.layout.results_detailed_list_item, 
                                    mQuery.getQueryType() == ShopQuery.QueryType.CustomList, mQuery.getProductType() == ProductInfo.ProductTypeV1.EXTRA);
                    updateMediaView(false);
                } else {
                    mAdapter.changeCursor(mCursor);
                    if (mMediaView == null) {
                        updateMediaView(false);
                    }
                }
                
                updateBreadcrumbView();

                // Result views carry a ViewContainer under the views_container tag key. A click
                // opens the details screen and logs "ean;position", plus the sort name when the
                // sorts button has a tag.
                mAdapter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object obj = v.getTag(R.id.views_container);
                        if (obj != null && obj instanceof ResultsCursorAdapter.ViewContainer) {
                        	ResultsCursorAdapter.ViewContainer vc = (ResultsCursorAdapter.ViewContainer)obj;
                          
                            LaunchUtils.launchDetailsActivity(ResultsActivity.this, vc.ean,
                                    vc.product.getProductType(), 1, true);
                            String scriptData = vc.ean + ";"  + vc.position;
                            
                            if (mSortsButton.getTag() != null) {
                                scriptData += ";" + ShopQuery.SORT_TYPE_NAMES[(Integer) mSortsButton.getTag()];
                                Usage.log(ResultsActivity.this, getUsageForResultsType(mQuery), scriptData);
                                Usage.log(ResultsActivity.this, Usage.Shop__prod_select, scriptData);
                            } else {
                                Usage.log(ResultsActivity.this, getUsageForResultsType(mQuery), scriptData);
                                Usage.log(ResultsActivity.this, Usage.Shop__prod_select, scriptData);
                            }
                        }
                    }
                });
    
                // For custom lists, content changes report a new total. The breadcrumb count
                // follows it, and a total of 0 or less shows the empty-list text.
                if (mQuery.getQueryType() == ShopQuery.QueryType.CustomList) {
                    mAdapter.setOnContentChangedListener(new ResultsCursorAdapter.CustomListListener() {
                                @Override
                                public void onContentChanged(int total) {
                                    mQuery.setAbsoluteTotal(total);
                                    updateBreadcrumbView();
                                    showNoResultsView(total <= 0);
                                }
                            });
                } else {
                    mAdapter.setOnContentChangedListener(null);
                }
                
                // Only the first page sets the adapter's total and next offset, which is the
                // current offset plus SEARCH_FETCH_SIZE. If that page came back shorter than the
                // limit, another fetch is started at once, since mFetching was just cleared.
                if (mQuery.getOffset() == 0) {
                    mAdapter.setTotal(mQuery.getAbsoluteTotal());
                    mAdapter.setQueryOffset(mQuery.getOffset() + ShopConstants.SEARCH_FETCH_SIZE);
                    if (mCursor != null && !mCursor.isClosed() && mCursor.getCount() < mQuery.getLimit()) {
                        doFetchMore();
                    }
                }
                
                int count = 0;
                if (cursor != null) {
                    count = cursor.getCount();
                }
                
                if (mQuery.getQueryType() == ShopQuery.QueryType.Search) {
                    Usage.log(ResultsActivity.this, Usage.Shop__search_results_displayed, Integer.toString(count));
                } 
                Usage.log(ResultsActivity.this, Usage.Shop__results_list_loaded, Integer.toString(count));
            } else {
                // A finishing activity keeps nothing, so the cursor is closed here.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override protected void onPreExecute() {
            // Every new query starts from offset 0 with a limit of SEARCH_FETCH_SIZE. The old
            // cursor is either handed back through the adapter or, with no adapter yet, closed
            // directly.
            showNoResultsView(false);
            mQuery.setLimit(ShopConstants.SEARCH_FETCH_SIZE);
            mQuery.setOffset(0);
            mCloudRequestResolution = CloudRequestExecutor.Resolution.SUCCESS;
            if (mAdapter != null) {
                mAdapter.changeCursor(null);
            } else {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }

        /**
         * mFetching makes doFetchMore and onResume leave paging and the buttons alone until the
         * cursor or an error arrives.
         */
        @Override protected void onPreCloudFetch() {
            mFetching = true;
            mProgress.setVisibility(View.VISIBLE);
            if (mSortsButton != null) {
                mSortsButton.setEnabled(false);
            }
            if (mViewsButton != null) {
                mViewsButton.setEnabled(false);
            }
        }

        @Override protected void onError(CloudRequestError error) {
            // Recording the resolution makes the endless adapter show its error row. The controls
            // are re-enabled before the error is handed to processError.
            mCloudRequestResolution = error.getResolution();
            mFetching = false;
            mProgress.setVisibility(View.GONE);
            if (mSortsButton != null) {
                mSortsButton.setEnabled(true);
            }
            if (mViewsButton != null) {
                mViewsButton.setEnabled(true);
            }
            processError(error, true);
        }
        
    }
    
    /**
     * Maps the query type to the usage event logged when a product is picked. Custom lists split
     * on the "My Wishlist" label, and any other type yields null.
     */
    public static Usage getUsageForResultsType(ShopQuery query) {
        switch (query.getQueryType()) {
            case Browse:
                return Usage.Shop__browse_select;
            case Search:
                return Usage.Shop__search_select;
            case CuratedList:
                return Usage.Shop__list_select;
            case CustomList:
                return (query.getBreadcrumbLabel().equals("My Wishlist")) ?
                        Usage.Shop__ewishlist_select : Usage.Shop__history_select;
            default:
                return null;
        }
    }
    
    private void handleBackButtonClick(View v) {
        // The tag is the extras bundle set in processResultsIntent. With a tag, an activity is
        // started for the stored action and this one stays open. Without one, this activity
        // finishes with no transition animation.
        Object tag = v.getTag();
        if (tag != null) {
            Bundle extras = (Bundle)tag;
            String backButtonIntentAction = extras.getString("back_button_intent_action");
            if (!TextUtils.isEmpty(backButtonIntentAction)) {
                startActivity(new Intent().setAction(backButtonIntentAction));
            }
        } else {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * These four overrides tell the base class which of its buttons to show: home, sorts and views
     * are shown, and my account is hidden.
     */
    @Override
    protected boolean isHomeButtonVisible() {
        return true;
    }

    @Override
    protected boolean isMyAccountButtonVisible() {
        return false;
    }

    @Override
    protected boolean isSortsButtonVisible() {
        return true;
    }

    @Override
    protected boolean isViewsButtonVisible() {
        return true;
    }

}

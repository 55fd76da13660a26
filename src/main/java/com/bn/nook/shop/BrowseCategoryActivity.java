/*
 * Runs the store's browse screen: a category list under a breadcrumb, a product gallery, and at
 * the book or app root a set of curated galleries. Once the cloud handler is ready, initView reads
 * the launching intent and takes one of two paths. The first, goToProductType then
 * goToCategoryLevel, runs GetCategoriesTask; that task fills the list and may start
 * GetTopSellingProducts for the gallery. The second, goToListOfLists, runs GetCuratedListsTask,
 * whose first row then feeds GetCuratedListResultsTask. The list tasks share mCursor and
 * mCursorAdapter, the gallery tasks share mProductGalleryCursor, and each execute method cancels
 * the previous task of its kind before starting a new one.
 */
package com.bn.nook.shop;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.shop.common.cloud.AbstractGetCategoriesTask;
import com.bn.nook.shop.common.cloud.AbstractGetCuratedListResultsTask;
import com.bn.nook.shop.common.cloud.AbstractGetCuratedListsTask;
import com.bn.nook.shop.common.cloud.AbstractGetSearchResultsTask;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.shop.widget.CuratedGalleriesList;
import com.bn.nook.shop.widget.ProductGallery;
import com.bn.nook.util.Usage;
import com.bn.nook.widget.ProductView;
import com.lorvoro.cloudcall.CloudRequestError;

import java.util.LinkedList;

/**
 * Browse product categories. For books, apps, etc.
 */
public class BrowseCategoryActivity extends MainActivity {

    private final static String TAG = BrowseCategoryActivity.class.getSimpleName();

    /**
     * Set as the tag of the "see all" list header so onClick can tell it apart from other
     * clickable views.
     */
    public static final int TAG_CATEGORY_SEE_ALL = 4;

    private LinearLayout mLinearLayout;
    private TextView mBreadcrumb;
    /**
     * Parent levels, newest first: drilling into a category pushes the current breadcrumb id and
     * text, and the back button pops one level or finishes when the stack is empty.
     */
    private final LinkedList<BreadcrumbStackItem> mBreadcrumbStack = new LinkedList<BreadcrumbStackItem>();
    private LayoutInflater mInflater;
    private ProgressBar mProgress;
    private ProgressBar mProductGalleryProgress;
    /**
     * Built once by whichever list task delivers rows first, then reused through changeCursor,
     * which also closes the cursor it replaces.
     */
    private CursorAdapter mCursorAdapter;
    /**
     * The latest list cursor, owned by mCursorAdapter once one exists and closed directly by
     * onDestroy or onPreExecute when no adapter was ever built.
     */
    private Cursor mCursor;
    private TextView mErrorTextView;
    private ImageButton mBackButton;
    private ListView mListView;
    private LinearLayout mCategoryHeader;
    /**
     * At most one task of each kind is kept here, so a newer request cancels the older one before
     * its result can reach the views.
     */
    private GetCategoriesTask mGetCategoriesTask;
    private GetCuratedListResultsTask mGetCuratedListResultsTask;
    private GetCuratedListsTask mGetCuratedListsTask;
    private GetTopSellingProducts mGetTopSellingProductsTask;
    private ProductGallery mProductGallery;
    /**
     * The cursor last shown in mProductGallery; each gallery task detaches it from the gallery
     * before closing it.
     */
    private Cursor mProductGalleryCursor;
    /**
     * Created lazily at the book or app root level and removed from mLinearLayout at deeper
     * levels; its having a parent marks the root view as showing.
     */
    CuratedGalleriesList mCuratedGalleriesList;
    private View mProductGalleryContainer;
    /**
     * Enlarges the back button's touch area through a TouchDelegate on its parent, so taps near
     * the small button still reach it.
     */
    private Runnable mTouchDelegateRunnable = new Runnable() {
        @Override
        public void run() {
            // Example with a hit rect of left 10, top 8, right 58, bottom 56: the delegate area
            // becomes left 0, top 0, right 118, bottom 76 in the parent's pixels.
            final Rect b = new Rect();
            mBackButton.getHitRect(b);
            b.top = 0; // Increase hit target top boundary
            b.bottom += 20; // Increase hit target bottom boundary
            b.left = 0; // Increase hit target start
            b.right += 60; // Increase hit target end
            final TouchDelegate d = new TouchDelegate(b, mBackButton);
            ((View) mBackButton.getParent()).setTouchDelegate(d);
        }
    };

    /**
     * Stays NULLPTYPE on the list-of-lists path; goToProductType sets it, and the queries and
     * header and gallery rules read it.
     */
    private ProductInfo.ProductTypeV1 mProductType = ProductInfo.ProductTypeV1.NULLPTYPE;

    /**
     * One saved breadcrumb level: the category id that was held in the breadcrumb view's id, and
     * its displayed text.
     */
    private static class BreadcrumbStackItem {
        private final int id;
        private final String title;

        private BreadcrumbStackItem(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * View holder kept in each row's tag; hasChildren decides whether a click drills down a level
     * or opens results, and curated list rows leave it false.
     */
    private static class CategoryViewContainer {
        public TextView title;
        public ProductView productView;
        public boolean hasChildren;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.browse_categories;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean isMyAccountButtonVisible() {
        return false;
    }

    @Override
    protected boolean isSortsButtonVisible() {
        return false;
    }

    @Override
    protected boolean isViewsButtonVisible() {
        return false;
    }

    @Override
    protected boolean isHomeButtonVisible() {
        return true;
    }

    /**
     * Hides the keyboard, binds the views and builds the reusable "see all" header; loading itself
     * waits for onCloudRequestHandlerReady.
     */
    @Override
    protected void onContentViewAdded() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mLinearLayout = (LinearLayout) findViewById(R.id.browse_categories_layout);
        mListView = (ListView) findViewById(R.id.list_of_lists);

        mBreadcrumb = (TextView) findViewById(R.id.breadcrumb);
        mBackButton = (ImageButton) findViewById(R.id.back_button);
        mBackButton.setOnClickListener(this);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mProductGalleryProgress = (ProgressBar) findViewById(R.id.product_gallery_progress);
        mProductGalleryContainer = findViewById(R.id.product_gallery_container);
        mProductGallery = (ProductGallery) findViewById(R.id.product_gallery);
        mListView.setOnItemClickListener(mCategoryListOnItemClickListener);
        // Inflated once with the list as parent but not attached, so later tasks can add or remove
        // the same header view.
        if (mCategoryHeader == null) {
            mCategoryHeader = (LinearLayout) mInflater.inflate(R.layout.browse_list_item,
                    mListView, false);
        }
        TextView categoryTextView = (TextView) mCategoryHeader.findViewById(R.id.title);
        categoryTextView.setText(R.string.browse_header_see_all);
        categoryTextView.setPadding(12, 0, 0, 0);
        mCategoryHeader.findViewById(R.id.productview).setVisibility(View.GONE);
        // The Integer tag routes a header click through onClick to a see-all query; the header's
        // id is set later to the current category id.
        mCategoryHeader.setTag(TAG_CATEGORY_SEE_ALL);
        mCategoryHeader.setOnClickListener(this);
        mErrorTextView = (TextView) findViewById(R.id.empty_list_text);
        resetBreadcrumb();

        // Posting defers the touch delegate until after layout, when getHitRect returns the
        // button's real bounds rather than zeros.
        final View backBtnParentView = (View) mBackButton.getParent();
        backBtnParentView.post(mTouchDelegateRunnable);
    }

    @Override
    protected void onInStoreSessionStateChange(boolean loggedin) {
        // mListView is null until onContentViewAdded runs; invalidateViews rebinds visible rows so
        // they reflect the new session state.
        if (mListView != null) {
            mListView.invalidateViews();
        }
    }

    @Override
    protected void onLockerCacheRefreshed() {
        if (mListView != null) {
            mListView.invalidateViews();
        }
    }

    /**
     * Chooses the entry path from the intent: a product type extra leads to category browsing, and
     * otherwise the screen shows a curated list of lists.
     */
    private void initView() {
        final Intent intent = getIntent();

        if (intent != null) {
            // -1 means the extra is absent; any other value is looked up as a ProductTypeV1
            // number.
            final int productType = intent.getIntExtra("user_product_type", -1);
            if (productType != -1) {
                goToProductType(ProductInfo.ProductTypeV1.valueOf(productType));
            } else {
                // Missing extras give id -1 and a null title here.
                final int listOfListsPid = intent.getIntExtra("list_of_lists_root_id", -1);
                final String title = intent.getStringExtra("list_of_lists_root_title");
                goToListOfLists(listOfListsPid, title);
            }
        }
    }

    /**
     * Loading starts here rather than in onContentViewAdded because every task needs
     * getCloudRequestHandler.
     */
    @Override
    protected void onCloudRequestHandlerReady() {
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListView != null) {
            mListView.invalidateViews();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Usage.log(this, Usage.Shop__view, "browse;1");
    }

    @Override
    protected void onDestroy() {
        // Cursors are released and the running tasks cancelled before super.onDestroy, and each
        // onCursorObtained also checks isFinishing, so late results close their cursor instead of
        // binding to a destroyed screen.
        closeCursors();
        if (mCuratedGalleriesList != null) {
            mCuratedGalleriesList.release();
        }
        if (mGetCategoriesTask != null) {
            mGetCategoriesTask.cancel(true);

        }
        if (mGetCuratedListsTask != null) {
            mGetCuratedListsTask.cancel(true);
        }
        if (mGetTopSellingProductsTask != null) {
            mGetTopSellingProductsTask.cancel(true);
        }
        Usage.log(this, Usage.Shop__view, "browse;0");
        super.onDestroy();
    }

    private void showUnavailableMessage(boolean show) {
        final int visibility = (show ? View.VISIBLE : View.GONE);
        mErrorTextView.setVisibility(visibility);
    }

    /**
     * With an adapter, changeCursor(null) closes the cursor the adapter holds, which is mCursor;
     * only without an adapter is mCursor closed directly, so the cursor is never closed twice.
     */
    private void closeCursors() {
        if (mCursorAdapter != null) {
            mCursorAdapter.changeCursor(null);
        } else if (mCursor != null) {
            mCursor.close();
        }
        if (mProductGalleryCursor != null) {
            mProductGalleryCursor.close();
        }
    }

    /**
     * The view's id doubles as storage for the current category id, which the breadcrumb stack and
     * usage logs read back.
     */
    private void updateBreadcrumbView(String label, int id) {
        mBreadcrumb.setText(label.toUpperCase());
        mBreadcrumb.setId(id);
    }

    /**
     * Clears the back stack so the first back press from the starting level finishes the activity.
     */
    private void resetBreadcrumb() {
        mBreadcrumb.setText(R.string.browse_store_front);
        mBreadcrumbStack.clear();
    }

    /**
     * Picks the pane title for the type; EXTRA also resizes the gallery container to the app
     * gallery height, and any type not listed falls back to the ebook title.
     */
    private void goToProductType(ProductInfo.ProductTypeV1 type) {
        String pageTitle;
        switch (type) {
            case EMAGAZINE:
                pageTitle = getString(R.string.emagazine_browse_pane_title);
                break;
            case ENEWS:
                pageTitle = getString(R.string.enewspaper_browse_pane_title);
                break;
            case EXTRA:
                pageTitle = getString(R.string.app_browse_pane_title);
                mProductGalleryContainer.getLayoutParams().height = getResources()
                        .getDimensionPixelOffset(R.dimen.browse_product_gallery_height_apps);
                break;
            case EBOOK:
            default:
                pageTitle = getString(R.string.ebook_browse_pane_title);
                break;
        }

        mProductType = type;
        // Id 0 is the root category level for the chosen type.
        goToCategoryLevel(pageTitle, 0);
    }

    /**
     * Builds a Category query for the given id under the current product type, replacing any
     * category fetch still running.
     */
    private void executeGetCategoriesTask(String label, int id) {
        final ShopQuery query = new ShopQuery(ShopQuery.QueryType.Category).setId(id).setProductType(
                mProductType);
        if (mGetCategoriesTask != null) {
            mGetCategoriesTask.cancel(true);
        }
        mGetCategoriesTask = new GetCategoriesTask(getContentResolver(),
                getCloudRequestHandler(), query, label, id);
        mGetCategoriesTask.execute();
    }

    /**
     * The tag check handles the "see all" header; the case falls into default and break, so no
     * other tag does anything. The id switch then runs for every view, so the header, whose id is
     * a category id, also reaches super.onClick.
     */
    @Override
    public void onClick(View view) {
        final Object tag = view.getTag();
        if (tag != null) {
            int numTag = ((Integer) tag).intValue();
            switch (numTag) {
                case TAG_CATEGORY_SEE_ALL:
                    startResultsActivity(getSeeAllProductsQuery());
                default:
                    break;
            }
        }

        switch (view.getId()) {
            case R.id.back_button:
                handleBackButtonClick();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    private void updateProgressBar(boolean visible) {
        mProgress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Going back reloads the popped level with goToCategoryLevel, which pushes nothing, so each
     * press removes exactly one level.
     */
    private void handleBackButtonClick() {
        if (mBreadcrumbStack.isEmpty()) {
            finish();
            overridePendingTransition(0, 0);
        } else {
            final BreadcrumbStackItem item = mBreadcrumbStack.removeFirst();
            goToCategoryLevel(item.getTitle(), item.getId());
        }
    }

    /**
     * Results open through an implicit action carrying the query's bundle, with the transition
     * animation turned off.
     */
    private void startResultsActivity(ShopQuery query) {
        final Intent intent = new Intent().setAction("com.bn.nook.shop.action.show.results")
                .putExtras(query.getBundle());
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Updates the breadcrumb and fetches the level's categories. The book or app root shows the
     * curated galleries in place of the single ranked gallery, and every other level shows the
     * single gallery titled by rank.
     */
    private void goToCategoryLevel(String parent, int id) {
        updateBreadcrumbView(parent, id);
        executeGetCategoriesTask(parent, id);
        // For example, EBOOK or EXTRA at id 0 takes the curated branch, while EMAGAZINE at id 0 or
        // EBOOK at id 12 takes the gallery branch.
        if ((mProductType == ProductInfo.ProductTypeV1.EBOOK || mProductType == ProductInfo.ProductTypeV1.EXTRA)
                && id == 0) {
            mProductGalleryContainer.setVisibility(View.GONE);
            addBooksCuratedGalleryList();
        } else {
            // Detaches the curated galleries when leaving the root, so going back to the root can
            // add them again.
            mLinearLayout.removeView(mCuratedGalleriesList);
            mProductGallery.setTitle(getString(R.string.sort_by_rank));
            mProductGallery.setOnItemClickListener(mGalleryOnItemClickListener);
            mProductGallery.setSeeAllClickListener(mSeeAllClickListener);
            mProductGalleryContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The list-of-lists path shows the gallery at once and leaves the see-all listener for
     * GetCuratedListResultsTask to set after results arrive.
     */
    private void goToListOfLists(int id, String title) {
        updateBreadcrumbView(title, id);
        mProductGallery.setOnItemClickListener(mGalleryOnItemClickListener);
        mProductGalleryContainer.setVisibility(View.VISIBLE);
        executeGetCuratedListsTask(id);
    }

    /**
     * The galleries view is built and populated only on first use; later visits to the root re-add
     * the same instance with the height for the current type.
     */
    private void addBooksCuratedGalleryList() {
        if (mCuratedGalleriesList == null) {
            mCuratedGalleriesList = new CuratedGalleriesList(this, getCloudRequestHandler(),
                    mProductType);
            mCuratedGalleriesList.populateLists();
        }
        final int height;
        if (mProductType == ProductInfo.ProductTypeV1.EXTRA) {
            height = getResources().getDimensionPixelOffset(
                    R.dimen.browse_product_curated_gallery_height_apps);
        } else {
            height = getResources().getDimensionPixelOffset(
                    R.dimen.browse_product_curated_gallery_height_default);
        }
        // Weight 0 keeps the given height fixed instead of taking a share of the remaining space.
        mLinearLayout.addView(mCuratedGalleriesList, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height, 0f));
    }

    /**
     * Rows with children push the current level and drill down into the clicked category; leaf
     * rows open ranked browse results for that category id.
     */
    private final AdapterView.OnItemClickListener mCategoryListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            final Object tag = v.getTag();
            if (tag != null) {
                final CategoryViewContainer viewContainer = (CategoryViewContainer) tag;
                if (viewContainer.hasChildren) {
                    mBreadcrumbStack.addFirst(new BreadcrumbStackItem(mBreadcrumb.getId(), mBreadcrumb
                            .getText().toString()));
                    goToCategoryLevel(viewContainer.title.getText().toString(), v.getId());
                } else {
                    // The row's view id is the category's _id, which
                    // CategoryCursorAdapter.bindView sets.
                    startResultsActivity(new ShopQuery(ShopQuery.QueryType.Browse).setId(v.getId())
                            .setCategory(viewContainer.title.getText().toString())
                            .setProductType(mProductType)
                            .setSortType(ShopQuery.SORT_TYPE_RANK));
                }
                // Logged as "name;id", for example "Fiction;42".
                Usage.log(BrowseCategoryActivity.this, Usage.Shop__category_select,
                        viewContainer.title.getText().toString() + ";" + v.getId());
            }
        }
    };

    /**
     * Gallery clicks are only logged here, as "ean;breadcrumb text;breadcrumb id;position".
     */
    private final AdapterView.OnItemClickListener mGalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            final Object tag = v.getTag();
            if (tag != null) {
                final Product product = (Product) tag;
                Usage.log(BrowseCategoryActivity.this, Usage.Shop__topseller_picked,
                          product.getEan() + ";"
                          + mBreadcrumb.getText().toString() + ";"
                          + mBreadcrumb.getId() + ";"
                          + position);
            }
        }
    };

    /**
     * Used by the ranked gallery at non-root levels and opens the same query as the list's "see
     * all" header.
     */
    private final ProductGallery.OnSeeAllClickListener mSeeAllClickListener = new ProductGallery.OnSeeAllClickListener() {
        @Override
        public void onSeeAllClick() {
            startResultsActivity(getSeeAllProductsQuery());
        }
    };

    /**
     * Opens the clicked curated list's results by its _id, which the row holds as its view id.
     */
    private final AdapterView.OnItemClickListener mCuratedListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            final CategoryViewContainer viewContainer = (CategoryViewContainer) v.getTag();
            Usage.log(BrowseCategoryActivity.this, Usage.Shop__list_select,
                    viewContainer.title.getText().toString() + ";" + v.getId());
            startResultsActivity(new ShopQuery(ShopQuery.QueryType.CuratedList).setId(v.getId()));
        }
    };

    /**
     * The header's id is the category id set in GetCategoriesTask.onPreExecute, and the breadcrumb
     * text is the category name, so this query browses the current category sorted by rank.
     */
    private ShopQuery getSeeAllProductsQuery() {
        return new ShopQuery(ShopQuery.QueryType.Browse).setId(mCategoryHeader.getId())
                .setProductType(mProductType)
                .setCategory(mBreadcrumb.getText().toString())
                .setSortType(ShopQuery.SORT_TYPE_RANK);
    }

    /**
     * Fetches the ranked products for the current category into the gallery, replacing any earlier
     * fetch.
     */
    private void executeGetTopSellingProductsTask() {
        if (mGetTopSellingProductsTask != null) {
            mGetTopSellingProductsTask.cancel(true);
        }
        mGetTopSellingProductsTask = new GetTopSellingProducts(getContentResolver(),
                getCloudRequestHandler(), getSeeAllProductsQuery());
        mGetTopSellingProductsTask.execute();
    }

    /**
     * Loads the curated lists under the given list-of-lists id into the main list.
     */
    private void executeGetCuratedListsTask(int listOfListsPid) {
        if (mGetCuratedListsTask != null) {
            mGetCuratedListsTask.cancel(true);
        }
        mGetCuratedListsTask = new GetCuratedListsTask(getContentResolver(),
                getCloudRequestHandler(),
                new ShopQuery(ShopQuery.QueryType.ListOfLists).setId(listOfListsPid));
        mGetCuratedListsTask.execute();
    }

    /**
     * Loads one curated list's products into the gallery; the title goes into the query as its
     * breadcrumb label.
     */
    private void executeGetCuratedListResultsTask(String title, int pid) {
        if (mGetCuratedListResultsTask != null) {
            mGetCuratedListResultsTask.cancel(true);
        }
        mGetCuratedListResultsTask = new GetCuratedListResultsTask(getContentResolver(),
                getCloudRequestHandler(),
                new ShopQuery(ShopQuery.QueryType.CuratedList).setId(pid).setBreadcrumbLabel(title));
        mGetCuratedListResultsTask.execute();
    }

    /**
     * Binds category rows from columns name, _id, child_count and image_url; each row's id becomes
     * the category id and the holder records whether it has children.
     */
    private class CategoryCursorAdapter extends CursorAdapter {

        public CategoryCursorAdapter(Context context, Cursor c) {
            super(context, c, false);
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            final CategoryViewContainer viewContainer = (CategoryViewContainer) v.getTag();
            viewContainer.title.setText(cursor.getString(cursor
                    .getColumnIndex("name")));
            v.setId(cursor.getInt(cursor
                    .getColumnIndex("_id")));
            // A child_count of 0 or less makes the row a leaf that opens results; for example 3
            // makes it drill down.
            final int childCount = cursor.getInt(cursor
                    .getColumnIndex("child_count"));
            viewContainer.hasChildren = (childCount > 0);

            final String imageUrl = cursor.getString(cursor
                    .getColumnIndexOrThrow("image_url"));
            // An empty image_url gives a badge without an image, so a recycled row drops the
            // previous category's picture.
            if (!TextUtils.isEmpty(imageUrl)) {
                final BadgeInfo badgeInfo = new BadgeInfo.ImageOnlyBuilder().create(imageUrl);
                viewContainer.productView.setBadgeInfo(badgeInfo);
            } else {
                viewContainer.productView.setBadgeInfo(new BadgeInfo.ImageOnlyBuilder().create(imageUrl));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without attaching to the parent because the list attaches rows itself; the
            // holder stored in the tag saves repeated findViewById calls in bindView.
            final View v = mInflater.inflate(R.layout.browse_list_item, parent, false);
            final CategoryViewContainer viewContainer = new CategoryViewContainer();
            viewContainer.title = (TextView) v.findViewById(R.id.title);
            viewContainer.productView = (ProductView) v.findViewById(R.id.productview);
            viewContainer.productView.setBlankWhileLoading(true);
            v.setTag(viewContainer);
            return v;
        }
    }

    /**
     * Binds curated list rows from name, _id and image_url, leaving hasChildren false; each row's
     * id becomes the list id used by mCuratedListOnItemClickListener.
     */
    private class CuratedListsCursorAdapter extends CursorAdapter {

        public CuratedListsCursorAdapter(Context context, Cursor c) {
            super(context, c, false);
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            final CategoryViewContainer viewContainer = (CategoryViewContainer) v.getTag();
            viewContainer.title.setText(cursor.getString(cursor
                    .getColumnIndexOrThrow("name")));
            v.setId(cursor.getInt(cursor
                    .getColumnIndex("_id")));

            final String imageUrl = cursor.getString(cursor
                    .getColumnIndexOrThrow("image_url"));
            if (!TextUtils.isEmpty(imageUrl)) {
                final BadgeInfo badgeInfo = new BadgeInfo.ImageOnlyBuilder().create(imageUrl);
                viewContainer.productView.setBadgeInfo(badgeInfo);
            } else {
                viewContainer.productView.setBadgeInfo(new BadgeInfo.ImageOnlyBuilder().create(imageUrl));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View v = mInflater.inflate(R.layout.browse_list_item, parent, false);
            final CategoryViewContainer viewContainer = new CategoryViewContainer();
            viewContainer.title = (TextView) v.findViewById(R.id.title);
            viewContainer.productView = (ProductView) v.findViewById(R.id.productview);
            viewContainer.productView.setBlankWhileLoading(true);
            v.setTag(viewContainer);
            return v;
        }
    }

    /**
     * Fetches one category level and feeds the main list, the "see all" header and, below the
     * root, the ranked gallery; mTitle and mId remember the level being loaded.
     */
    private class GetCategoriesTask extends AbstractGetCategoriesTask {

        private final String mTitle;
        private final int mId;

        protected GetCategoriesTask(ContentResolver contentResolver,
                IBnCloudRequestHandler cloudRequestHandler,
                ShopQuery query, String title, int id) {
            super(contentResolver, cloudRequestHandler, query);
            mTitle = title;
            mId = id;
        }

        @Override
        protected void onPreExecute() {
            ((TextView) mCategoryHeader.findViewById(R.id.title)).setText(getString(
                    R.string.browse_header_see_all));
            // The header's id carries the level's category id, which getSeeAllProductsQuery reads.
            mCategoryHeader.setId(mId);
            updateProgressBar(false);
            showUnavailableMessage(false);
            mListView.setOnItemClickListener(null);
            if (mCursorAdapter != null) {
                mCursorAdapter.changeCursor(null);
            } else if (mCursor != null) {
                mCursor.close();
            }
            // The gallery is given a null cursor before the old one is closed, so it never holds a
            // closed cursor.
            mProductGallery.setProductCursor(null, ProductInfo.ProductTypeV1.EBOOK);
            if (mProductGalleryCursor != null) {
                mProductGalleryCursor.close();
            }
        }

        @Override
        protected void onPreCloudFetch() {
            mProductGalleryProgress.setVisibility(View.VISIBLE);
            updateProgressBar(true);
        }

        @Override
        protected void onCursorObtained(Cursor c) {
            // A finishing activity or a cancelled task still owns the cursor it received, so it
            // closes that cursor and leaves the views alone.
            if (BrowseCategoryActivity.this.isFinishing() || isCancelled()) {
                if (c != null) {
                    c.close();
                }
                return;
            }
            updateProgressBar(false);
            mCursor = c;
            // A null or empty result shows the unavailable text. The list stays empty because
            // onPreExecute already detached the previous cursor. An existing adapter takes the
            // empty cursor, so that its changeCursor(null) closes it later.
            if (mCursor == null || mCursor.getCount() <= 0) {
                if (mCursorAdapter != null) {
                    mCursorAdapter.changeCursor(mCursor);
                }
                showUnavailableMessage(true);
                return;
            }
            // The adapter built here stays for the activity's life; a later list task only swaps
            // its cursor.
            if (mCursorAdapter == null) {
                mCursorAdapter = new CategoryCursorAdapter(BrowseCategoryActivity.this, mCursor);
            } else {
                mCursorAdapter.changeCursor(mCursor);
            }
            mListView.setOnItemClickListener(mCategoryListOnItemClickListener);
            // Clear old data.
            if (mListView.getHeaderViewsCount() > 0) {
                mListView.removeHeaderView(mCategoryHeader);
            }
            // Clearing the adapter first lets the header be added while no adapter is set, the
            // order ListView needs on older platform versions before a header can be added.
            mListView.setAdapter(null);
            // Add header if not root level or not in extra (Apps).
            if (mProductType != ProductInfo.ProductTypeV1.EXTRA || mId != 0) {
                mListView.addHeaderView(mCategoryHeader);
            }
            mListView.setAdapter(mCursorAdapter);

            // Get top selling items unless at the books or apps root level.
            if (!((mProductType == ProductInfo.ProductTypeV1.EBOOK || mProductType == ProductInfo.ProductTypeV1.EXTRA) && mId == 0)) {
                executeGetTopSellingProductsTask();
            }
        }

        /**
         * A failed fetch shows the unavailable text and leaves the list as onPreExecute emptied
         * it.
         */
        @Override
        protected void onError(CloudRequestError cre) {
            showUnavailableMessage(true);
            updateProgressBar(false);
        }
    }

    /**
     * Fills the single product gallery with ranked results for a see-all query of the current
     * category.
     */
    private class GetTopSellingProducts extends AbstractGetSearchResultsTask {

        protected GetTopSellingProducts(ContentResolver contentResolver,
                IBnCloudRequestHandler cloudRequestHandler, ShopQuery query) {
            super(contentResolver, cloudRequestHandler, query);
        }

        @Override
        protected void onPreExecute() {
            // Detaches the old gallery cursor before closing it, as GetCategoriesTask does.
            mProductGallery.setProductCursor(null, ProductInfo.ProductTypeV1.EBOOK);
            if (mProductGalleryCursor != null) {
                mProductGalleryCursor.close();
            }
        }

        @Override
        protected void onPreCloudFetch() {
            mProductGalleryProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCursorObtained(Cursor c) {
            if (BrowseCategoryActivity.this.isFinishing() || isCancelled()) {
                if (c != null) {
                    c.close();
                }
                return;
            }
            mProductGalleryProgress.setVisibility(View.GONE);
            mProductGalleryCursor = c;
            // A null result hides the gallery, and so does an attached curated galleries list,
            // since that means the root view is showing in the gallery's place.
            if (c == null || (mCuratedGalleriesList != null && mCuratedGalleriesList
                    .getParent() != null)) {
                mProductGalleryContainer.setVisibility(View.GONE);
                return;
            }

            mProductGalleryContainer.setVisibility(View.VISIBLE);
            mProductGallery.setProductCursor(c, mProductType);
        }

        @Override
        protected void onError(CloudRequestError cre) {
            mProductGalleryContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the curated lists for a list of lists into the main list, then starts loading the
     * products of the first list into the gallery.
     */
    private class GetCuratedListsTask extends AbstractGetCuratedListsTask {

        protected GetCuratedListsTask(ContentResolver contentResolver,
                IBnCloudRequestHandler cloudRequestHandler, ShopQuery query) {
            super(contentResolver, cloudRequestHandler, query);
        }

        @Override
        protected void onPreExecute() {
            updateProgressBar(false);
            showUnavailableMessage(false);
            // Removing the listener while the list is empty keeps clicks from reaching rows of the
            // closed cursor.
            mListView.setOnItemClickListener(null);
            if (mCursorAdapter != null) {
                mCursorAdapter.changeCursor(null);
            } else if (mCursor != null) {
                mCursor.close();
            }
        }

        @Override
        protected void onPreCloudFetch() {
            updateProgressBar(true);
            mProductGalleryProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCursorObtained(Cursor c) {
            if (BrowseCategoryActivity.this.isFinishing() || isCancelled()) {
                if (c != null) {
                    c.close();
                }
                return;
            }
            updateProgressBar(false);
            mCursor = c;
            if (mCursor == null || mCursor.getCount() <= 0) {
                if (mCursorAdapter != null) {
                    mCursorAdapter.changeCursor(mCursor);
                }
                showUnavailableMessage(true);
                return;
            }

            if (mCursorAdapter == null) {
                mCursorAdapter = new CuratedListsCursorAdapter(BrowseCategoryActivity.this, mCursor);
            } else {
                mCursorAdapter.changeCursor(mCursor);
            }
            // Curated rows use their own listener because a row opens a curated list query, not a
            // category browse.
            mListView.setOnItemClickListener(mCuratedListOnItemClickListener);
            // Clear old data.
            if (mListView.getHeaderViewsCount() > 0) {
                mListView.removeHeaderView(mCategoryHeader);
            }
            mListView.setAdapter(mCursorAdapter);
            // The first row's name and _id pick the gallery's initial list; for example a first
            // row "Staff Picks" with _id 9 loads list 9 titled "Staff Picks".
            if (mCursor.moveToPosition(0)) {
                executeGetCuratedListResultsTask(c.getString(c
                        .getColumnIndexOrThrow("name")), c.getInt(c
                        .getColumnIndex("_id")));
            }
        }

        @Override
        protected void onError(CloudRequestError cre) {
            showUnavailableMessage(true);
            updateProgressBar(false);
        }
    }

    /**
     * Shows one curated list's products in the gallery, titled with mQuery's breadcrumb label,
     * with a see-all link to that list.
     */
    private class GetCuratedListResultsTask extends AbstractGetCuratedListResultsTask {

        protected GetCuratedListResultsTask(ContentResolver contentResolver,
                IBnCloudRequestHandler cloudRequestHandler, ShopQuery query) {
            super(contentResolver, cloudRequestHandler, query);
        }

        @Override
        protected void onPreExecute() {
            mProductGallery.setProductCursor(null, ProductInfo.ProductTypeV1.EBOOK);
            if (mProductGalleryCursor != null) {
                mProductGalleryCursor.close();
            }
        }

        @Override
        protected void onPreCloudFetch() {
            mProductGalleryProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCursorObtained(Cursor c) {
            if (BrowseCategoryActivity.this.isFinishing() || isCancelled()) {
                if (c != null) {
                    c.close();
                }
                return;
            }
            mProductGalleryProgress.setVisibility(View.GONE);
            mProductGalleryCursor = c;
            if (c == null) {
                mProductGalleryContainer.setVisibility(View.GONE);
                return;
            }

            mProductGalleryContainer.setVisibility(View.VISIBLE);
            // Add a "See All" results link.
            mProductGallery.setSeeAllClickListener(new ProductGallery.OnSeeAllClickListener() {
                @Override
                public void onSeeAllClick() {
                    startResultsActivity(new ShopQuery(ShopQuery.QueryType.CuratedList)
                            .setId(mQuery.getId()).setProductType(mProductType));
                }
            });
            // The gallery title comes from mQuery's breadcrumb label, not from the breadcrumb
            // view.
            mProductGallery.setTitle(mQuery.getBreadcrumbLabel());
            mProductGallery.setProductCursor(c, mProductType);
        }

        @Override
        protected void onError(CloudRequestError cre) {
            mProductGalleryContainer.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows a product's customer reviews: its title, a write-review button, like/dislike controls, a
 * sort drop-down, a review count and a list that loads more reviews as it is scrolled. The
 * constructor inflates and wires the views, and init() must then be called to install a
 * placeholder list adapter and start the first fetch. A GetCustomerReviewTask loads pages from the
 * cloud, and its callbacks update the shared loading state and total count, then install or swap
 * the cursor behind CustomerReviewAdapter. EndlessReviewAdapter wraps that adapter and asks for
 * the next page at the end of the list. A sort change cancels the running task and starts from the
 * first page, and release() on detach drops the adapter, closes the cursor and cancels the task.
 */
package com.bn.nook.shop.productdetails;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.util.GPBAppConstants;
import com.bn.nook.model.ContactInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.shop.R;
import com.bn.nook.shop.common.cloud.AbstractGetCustomReviewsTask;
import com.bn.nook.shop.widget.ReviewFeedback;
import com.bn.nook.util.DateUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.Usage;
import com.bn.nook.widget.ContactView;
import com.bn.nook.widget.DropDownTextView;
import com.bn.nook.widget.EndlessAdapter;
import com.bn.nook.widget.ProductLikeLayout;
import com.bn.nook.widget.StringResourceArrayAdapter;
import com.lorvoro.cloudcall.CloudRequestError;

public class CustomerReviewsView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = CustomerReviewsView.class.getSimpleName();

    /**
     * Each row pairs a label string resource with a ReviewSortOrder ordinal. The sort listener
     * indexes ReviewSortOrder.values() with the clicked item's id, so the ids the drop-down
     * reports must be valid ordinals.
     */
    public static final int[][] SORT_OPTIONS = {
        {R.string.sort_most_helpful, GPBAppConstants.ReviewSortOrder.MOST_HELPFUL.ordinal()},
        {R.string.sort_most_recent, GPBAppConstants.ReviewSortOrder.MOST_RECENT.ordinal()},
        {R.string.sort_high_to_low, GPBAppConstants.ReviewSortOrder.HIGHEST_TO_LOWEST.ordinal()},
        {R.string.sort_low_to_high, GPBAppConstants.ReviewSortOrder.LOWEST_TO_HIGHEST.ordinal()}
    };

    private final LayoutInflater mInflater;
    private final Product mProduct;
    private final int mColorType;

    // Customer reviews
    private CustomerReviewAdapter mCustomerReviewAdapter;
    private final IBnCloudRequestHandler mCloudRequestHandler;
    /**
     * The value -1 means no page has arrived yet, and hasMoreData() then keeps asking for data.
     * The value 0 is forced by showResultsOrErrorText when the list is empty. The count text is
     * drawn only while this is above 0.
     */
    private int mTotalReviewCount = -1;
    /**
     * Written by the task callbacks and init(), and read by EndlessReviewAdapter to suppress
     * duplicate page requests and to choose the error row.
     */
    private volatile LoadingState mStateRetrievingCustomerReviews = LoadingState.Initial;
    private TextView mCustomerReviewCount;
    private ListView mCustomerReviewsList;
    /**
     * Set once by release() and never cleared. A cursor that arrives after this point is closed
     * instead of being shown.
     */
    private boolean mReleased;
    private final String mEan;

    private StringResourceArrayAdapter mSortOptionsAdapter;
    private DropDownTextView mSortsDropDown;
    private GetCustomerReviewTask mGetCustomerReviewTask;
    /**
     * Starts on the first SORT_OPTIONS row so the drop-down and the first fetch agree.
     */
    private GPBAppConstants.ReviewSortOrder mSortType = GPBAppConstants.ReviewSortOrder.MOST_HELPFUL;

    private ProductLikeLayout mLikeLayout;

    public CustomerReviewsView(Context context, Product product, int colorType,
            IBnCloudRequestHandler cloudRequestHandler) {
        super(context);

        this.setOrientation(LinearLayout.VERTICAL);
        this.setPadding(10, 10, 10, 10);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mProduct = product;
        // Reviews are fetched by the purchasable EAN, and the write-review check also uses this
        // value.
        mEan = mProduct.getPurchaseableEan();
        mColorType = colorType;
        mCloudRequestHandler = cloudRequestHandler;

        mInflater.inflate(R.layout.product_details_tab_customer_reviews, this, true);
        final TextView titleView = (TextView) findViewById(R.id.pd_title);
        titleView.setText(mProduct.getTitle());

        View button = findViewById(R.id.write_review);
        // INVISIBLE rather than GONE keeps the button's space in the header, so the layout doesn't
        // shift when reviews are not allowed.
        if (ProductDetailsUtil.writeReviewAllowed(mProduct, mEan)) {
            button.setOnClickListener(this);
        } else {
            button.setVisibility(View.INVISIBLE);
        }

        mCustomerReviewCount = (TextView)findViewById(R.id.review_count);
        mCustomerReviewsList = (ListView) findViewById(R.id.pd_reviews_list);
        mCustomerReviewsList.setVerticalFadingEdgeEnabled(true);

        // Product Like/Dislike buttons
        mLikeLayout = (ProductLikeLayout) findViewById(R.id.like_layout);
        mLikeLayout.setCloudRequestHandler(cloudRequestHandler);
        mLikeLayout.setOnClickListener(this);
        mLikeLayout.setProductInfo(mProduct);
        mLikeLayout.setComponent("product_details");

        setupSortTypeDropDown();
    }

    /**
     * This must be called after creating an instance of this class
     */
    public void init() {
        // Only the Initial state starts a fetch, and any other state is just reset to Initial.
        // With three calls, the first fetches (the task then sets InProgress), the second only
        // resets, and the third cancels the old task and fetches again.
        if (mStateRetrievingCustomerReviews == LoadingState.Initial) {
            mLikeLayout.retrieveLikeInfo();
            // This placeholder wraps an empty adapter, so its count is 0 and the total is -1.
            // hasMoreData() is true, and the loading row shows until the first cursor arrives.
            // Once a cursor has arrived, the list keeps the adapter that takes the next one.
            if (mCustomerReviewAdapter == null) {
                mCustomerReviewsList.setAdapter(new EndlessReviewAdapter(getContext(), new ArrayAdapter(getContext(),-1),
                        R.layout.list_loading, R.layout.list_error_loading));
            }
            fetchCustomerReviews(true);
        } else {
            mStateRetrievingCustomerReviews = LoadingState.Initial;
        }
    }

    /**
     * Fills the drop-down from SORT_OPTIONS and routes item clicks to
     * mSortsDropDownOnClickListener.
     */
    private void setupSortTypeDropDown() {
        mSortsDropDown = (DropDownTextView) findViewById(R.id.sorts_dropdown);
        mSortOptionsAdapter = new StringResourceArrayAdapter(getContext(), SORT_OPTIONS);
        mSortsDropDown.setAdapter(mSortOptionsAdapter);
        mSortsDropDown.setOnItemClickListener(mSortsDropDownOnClickListener);
    }

    /**
     * Fetches review data from cloud for this product.
     * 
     * @param refresh
     * Indicates whether to fetch data from server starting at first page. If false, fetches next
     * page of current sort type. If true, just fetches first page for current sort type
     */
    private void fetchCustomerReviews(boolean refresh) {
        // A next-page request reuses the current task so the page position and sort stay together.
        // A refresh, or the very first call, cancels any running task and starts a new one for
        // mSortType. The new task's onPreExecute clears the shown cursor, and the cancelled task
        // closes its own late cursor in onCursorObtained.
        if (!refresh && mGetCustomerReviewTask != null) {
            mGetCustomerReviewTask.fetchMoreResults();
        } else {
            if (mGetCustomerReviewTask != null) {
                mGetCustomerReviewTask.cancel(true);
            }
            mGetCustomerReviewTask = new GetCustomerReviewTask(
                    getContext().getContentResolver(), mCloudRequestHandler, mEan,
                    mSortType);
            mGetCustomerReviewTask.execute();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing first means the cursor is closed and the task cancelled while the view is
        // still attached.
        release();
        super.onDetachedFromWindow();
    }

    public void release() {
        // The list loses its adapter before the cursor is closed, so it can't bind rows from a
        // closed cursor. changeCursor(null) closes the previous cursor.
        mCustomerReviewsList.setAdapter(null);
        if (mCustomerReviewAdapter != null) {
            mCustomerReviewAdapter.changeCursor(null);
        }

        if (mGetCustomerReviewTask != null) {
            mGetCustomerReviewTask.cancel(true);
        }

        mReleased = true;
    }

    /**
     * Hides the empty text if the reviews list has items, otherwise shows the given error text.
     * 
     * @param stringId
     * resource id of error string
     */
    private void showResultsOrErrorText(int stringId) {
        // Counts through the list's current adapter. When nothing is shown, the total is forced to
        // 0, so hasMoreData() becomes false (0 < 0 fails) and the endless adapter stops asking for
        // pages. updateTotalReviewCount then leaves the count text as it was.
        if (mCustomerReviewsList != null &&
                mCustomerReviewsList.getAdapter() != null &&
                mCustomerReviewsList.getAdapter().getCount() > 0) {
            findViewById(R.id.pd_reviews_empty_txt).setVisibility(View.GONE);
        } else {
            // change count to zero to avoid "x of y" text.
            mTotalReviewCount = 0;
            TextView errText = (TextView) findViewById(R.id.pd_reviews_empty_txt);
            errText.setVisibility(View.VISIBLE);
            errText.setText(stringId);
        }
    }

    @Override
    public void onClick(View view) {
        // The like layout also uses this listener, but its clicks match no case here and do
        // nothing.
        switch (view.getId()) {
            case R.id.write_review: {
                LaunchUtils.launchRateAndReviewActivity(getContext(), mProduct.getEan(),
                        mColorType, "product_details");
                break;
            }
        }
    }

    /**
     * Binds one cursor row per review. autoRequery is off, and new data arrives only through
     * changeCursor from the task.
     */
    private class CustomerReviewAdapter extends CursorAdapter {

        private LayoutInflater mInflater;

        public CustomerReviewAdapter(Context context, LayoutInflater inflater, Cursor c) {
            super(context, c, false);
            mInflater = inflater;
        }

        /**
         * Column indices are read once per row view in newView and reused by bindView. Every
         * cursor swapped in later must therefore keep the same column layout.
         */
        class ViewHolder {
            int reviewIdIndex;
            int reviewIndex;
            int ratingIndex;
            int sourceIndex;
            int dateIndex;

            // for real nook friends only
            int isNookFriendIndex;
            int contactPictureUrlIndex;
            int accountIdIndex;

            ReviewFeedback reviewFeedback;
            TextView review;
            RatingBar rating;
            TextView poster;
            ContactView picture;
            
            private void setIndices(final Cursor c) {
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so
                // a cursor without any of these eight columns fails at view creation.
                reviewIdIndex = c.getColumnIndexOrThrow("review_id");
                reviewIndex = c.getColumnIndexOrThrow("review");
                ratingIndex = c.getColumnIndexOrThrow("rating");
                sourceIndex = c.getColumnIndexOrThrow("author");
                dateIndex = c.getColumnIndexOrThrow("date");
                isNookFriendIndex = c.getColumnIndexOrThrow("is_nook_friend");
                contactPictureUrlIndex = c.getColumnIndexOrThrow("image_url");
                accountIdIndex = c.getColumnIndexOrThrow("account_id");
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder views = (ViewHolder) view.getTag();

            // The bold span is set before the date is appended, so only the author is bold. For a
            // 5-character author, the span covers 0 to 5, and " on " plus the date follow
            // unstyled.
            SpannableStringBuilder sourceStr = new SpannableStringBuilder();
            sourceStr.append(cursor.getString(views.sourceIndex));
            sourceStr.setSpan(new StyleSpan(Typeface.BOLD), 0,
                    sourceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            sourceStr.append(" on ").append(
                    DateUtils.getFormattedDateString(cursor.getLong(views.dateIndex), false, false, true));

            views.poster.setText(sourceStr, TextView.BufferType.SPANNABLE);
            views.rating.setRating(cursor.getInt(views.ratingIndex));
            views.review.setText(cursor.getString(views.reviewIndex));

            // if it is real nook friend, need to show the picture
            if (cursor.getInt(views.isNookFriendIndex) == 1) {
                views.picture.setVisibility(View.VISIBLE);

                ContactInfo.Builder builder = new ContactInfo.Builder();
                builder.pictureUrl(cursor.getString(views.contactPictureUrlIndex));
                views.picture.setContactInfo(builder.create());

                // The account id, author and picture URL are stored as view tags keyed by existing
                // resource ids. The click handler reads them when the picture is clicked, so a
                // recycled row opens the profile of the row last bound to it.
                views.picture.setTag(R.id.error_dialog_action, cursor.getLong(views.accountIdIndex));
                views.picture.setTag(R.id.error_dialog_background, cursor.getString(views.sourceIndex));
                views.picture.setTag(R.id.error_dialog_close, cursor.getString(views.contactPictureUrlIndex));
                views.picture.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // go to the profile page
                        if(v.getTag(R.id.error_dialog_action) != null && (Long) v.getTag(R.id.error_dialog_action) > 0) {
                            LaunchUtils.launchSingleFriendFeedActivity(
                                    CustomerReviewsView.this.getContext(),
                                    (Long) v.getTag(R.id.error_dialog_action),
                                    (String) v.getTag(R.id.error_dialog_background),
                                    (String) v.getTag(R.id.error_dialog_close),
                                    CustomerReviewsView.this.getClass().getName());
                        }
                    }
                });
            } else {
                views.picture.setVisibility(View.GONE);
            }

            // Re-initialized on every bind because row views are reused for different reviews.
            views.reviewFeedback.initialize(cursor.getInt(views.reviewIdIndex), mCloudRequestHandler);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Row views are created only here, so this is where the holder's views and column
            // indices are cached.
            View view = mInflater.inflate(
                    R.layout.product_details_customer_review_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.reviewFeedback = (ReviewFeedback) view.findViewById(R.id.review_feedback);
            viewHolder.review = (TextView) view.findViewById(R.id.review);
            viewHolder.rating = (RatingBar) view.findViewById(R.id.rating);
            viewHolder.poster = (TextView) view.findViewById(R.id.poster);
            viewHolder.picture = (ContactView) view.findViewById(R.id.picture);
            viewHolder.setIndices(cursor);
            view.setTag(viewHolder);
            return view;
        }
    }

    private class EndlessReviewAdapter extends EndlessAdapter {
        private EndlessReviewAdapter(Context context, ListAdapter wrapped, int pendingResource, int errorResource) {
            super(context, wrapped, pendingResource, errorResource);
        }

        @Override
        protected boolean hasMoreData() {
            // Example: a total of 25 with 10 rows loaded gives true, and with 25 loaded gives
            // false. A total of -1 always gives true, which keeps the loading row during the first
            // fetch.
            return getWrappedAdapter().getCount() < mTotalReviewCount || mTotalReviewCount < 0;
        }

        @Override
        protected void onFetchMoreData() {
            // Skipped while a fetch is running, so scrolling at the end of the list doesn't queue
            // several requests for the same page.
            if (mStateRetrievingCustomerReviews != LoadingState.InProgress) {
                fetchCustomerReviews(false);
            }
        }

        @Override
        protected boolean hasError() {
            return mStateRetrievingCustomerReviews == LoadingState.Error;
        }
    }

    /**
     * Its callbacks run on this view's state. They set the loading state, record the total,
     * install or replace the adapter's cursor and refresh the count and empty text.
     */
    private class GetCustomerReviewTask extends AbstractGetCustomReviewsTask {

        public GetCustomerReviewTask(ContentResolver contentResolver,
                IBnCloudRequestHandler cloudRequestHandler, String ean, GPBAppConstants.ReviewSortOrder reviewSortOrder) {
            super(contentResolver, cloudRequestHandler, ean, reviewSortOrder);
        }

        @Override
        protected void onCursorObtained(Cursor cursor) {
            // A cancelled or released task's cursor is owned by no adapter, so it is closed here,
            // and the loading state stays the newer task's.
            if (isCancelled() || mReleased) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            // Recorded before the adapter changes, so hasMoreData() sees the new total when the
            // list redraws.
            mTotalReviewCount = getTotalReviewCount();

            mStateRetrievingCustomerReviews = LoadingState.Success;
            // The first cursor creates the real adapter and replaces the placeholder. Later
            // cursors swap in through changeCursor, which closes the previous one.
            if (mCustomerReviewAdapter == null) {
                mCustomerReviewAdapter = new CustomerReviewAdapter(getContext(), mInflater, cursor);
                mCustomerReviewsList.setAdapter(new EndlessReviewAdapter(getContext(), mCustomerReviewAdapter,
                        R.layout.list_loading, R.layout.list_error_loading));
            } else {
                mCustomerReviewAdapter.changeCursor(cursor);
            }

            updateTotalReviewCount();
            // An empty first page shows the invite-to-review text and sets the total to 0.
            showResultsOrErrorText(R.string.pd_be_the_first_to_review);
        }

        @Override
        protected void onPreCloudFetch() {
            // Marks a cloud fetch in progress, including page fetches on an existing task, so
            // onFetchMoreData won't start another.
            mStateRetrievingCustomerReviews = LoadingState.InProgress;
        }

        @Override
        protected void onError(CloudRequestError cre) {
            // Tells the list to redraw so the endless adapter can replace its loading row with the
            // error row.
            if (mCustomerReviewsList.getAdapter() != null){
                ((BaseAdapter)mCustomerReviewsList.getAdapter()).notifyDataSetChanged();
            }

            mStateRetrievingCustomerReviews = LoadingState.Error;

            // If rows are already shown, the error text stays hidden and only the list's error row
            // signals the failure.
            showResultsOrErrorText(R.string.error_service_unavailable);
        }

        @Override
        protected void onPreExecute() {
            // Clearing the cursor empties the list for a new sort. The count is redrawn with 0
            // shown against the old total; for example, a previous total of 40 shows 0 and 40
            // until the new cursor arrives.
            mStateRetrievingCustomerReviews = LoadingState.InProgress;
            if (mCustomerReviewAdapter != null) {
                mCustomerReviewAdapter.changeCursor(null);
            }
            updateTotalReviewCount();
        }
    }

    /**
     * The shown count comes from the adapter's cursor, and 0 is used when there is none. With a
     * total of 0 or -1 the text view is left unchanged.
     */
    private void updateTotalReviewCount() {

        int currentCount = 0;
        if (mCustomerReviewAdapter != null && mCustomerReviewAdapter.getCursor() != null) {
            currentCount = mCustomerReviewAdapter.getCursor().getCount();
        }

        if (mTotalReviewCount > 0) {
            SpannableStringBuilder countBuilder = new SpannableStringBuilder();

            // First show how many are being show, vs. total
            countBuilder.append(Integer.toString(currentCount));
            // Only the digits are bold. For 10 and 25, the span covers 0 to 2, then the resource
            // text follows, and a second span starts at the length before "25" is appended.
            countBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, countBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            countBuilder.append(getContext().getResources().getString(R.string.review_x_of_y));

            // Now the total count
            int index = countBuilder.length();
            countBuilder.append(Integer.toString(mTotalReviewCount));
            countBuilder.setSpan(new StyleSpan(Typeface.BOLD), index, countBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            countBuilder.append(getContext().getResources().getString(R.string.review_count));

            mCustomerReviewCount.setText(countBuilder, TextView.BufferType.SPANNABLE);
            mCustomerReviewCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Initial applies only before init() has fetched, or after a reset by a repeated init() call.
     */
    private enum LoadingState {
        Initial, InProgress, Error, Success
    }

    private final AdapterView.OnItemClickListener mSortsDropDownOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The usage log records every selection, even if the sort order does not change.
            Usage.log(getContext(), Usage.Shop__reviews_sorted,
                    mSortOptionsAdapter.getItem(position).toString());
            // Choosing the current sort again does nothing else. A different sort sets mSortType
            // and refetches from the first page.
            if (mSortType.ordinal() != (int) id) {
                mSortType = GPBAppConstants.ReviewSortOrder.values()[(int) id];
                fetchCustomerReviews(true);
            }
        }
    };
}

/*
 * Shows a product's title and its editorial reviews in a vertical list, and fetches those reviews
 * from the cloud on demand. `init` starts an `EditorialReviewExecutor`. Its parse step replaces
 * this EAN's review rows in the `ShopItems.ProductReviews` provider and opens a cursor over them.
 * Its response step hands that cursor to an `EditorialReviewAdapter` and reports to the optional
 * `OnCloudFetchListener`. A cursor opened after `release` has run is closed at once, and
 * `showResultsOrErrorText` chooses between the list and a message once a fetch ends.
 */
package com.bn.nook.shop.productdetails;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.model.product.Product;
import com.bn.nook.shop.R;
import com.bn.nook.shop.common.util.ProductDetailsCloudExecutors;
import com.bn.nook.util.FormatUtils;
import com.lorvoro.cloudcall.CloudRequestError;

import java.util.ArrayList;
import java.util.List;

public class EditorialReviewsView extends LinearLayout{
    @SuppressWarnings("unused")
    private static final String TAG = EditorialReviewsView.class.getSimpleName();
    /**
     * Set once a response has been parsed, so later `init` calls do not fetch again; volatile
     * makes the write visible to every thread that reads it.
     */
    private volatile boolean mEditorialReviewsFetched = false;
    
    private ListView mEditorialReviewsList;
    
    /**
     * Cursor over this EAN's stored reviews, newest first; it stays null if no response held a
     * review.
     */
    private Cursor mEditorialReviewsCursor;

    /**
     * Set by `release` and checked when a response arrives, so a view that is already detached
     * never binds a new cursor.
     */
    private boolean mReleased;
    
    private final IBnCloudRequestHandler mCloudRequestHandler;
    
    private final Product mProduct;
    
    private final String mEan;
    
    private final LayoutInflater mInflater;
    
    private final OnCloudFetchListener mOnCloudFetchListener;
    
    /**
     * Told whether a fetch ended with reviews: false on error, and on success only when the
     * response held at least one review.
     */
    public interface OnCloudFetchListener {
        void onCloudFetchComplete(boolean hasResults);
    }
    
    public EditorialReviewsView(Context context, Product product, IBnCloudRequestHandler cloudRequestHandler, OnCloudFetchListener onCloudFetchListener) {
        super(context);
        
        // use a linear layout for main details overview
        setOrientation(VERTICAL);
        // Padding is in pixels: 10 above and 10 below, none at the sides.
        setPadding(0, 10, 0, 10);
        
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mProduct = product;
        // The purchasable EAN both keys the cloud request and scopes the stored review rows.
        mEan = product.getPurchaseableEan();
        mCloudRequestHandler = cloudRequestHandler;
        mOnCloudFetchListener = onCloudFetchListener;
        
        // sets the content of this view
        mInflater.inflate(R.layout.product_details_tab_editorial_reviews, this, true);
        // The layout was inflated with attachToRoot true, so its children are found directly on
        // this view.
        mEditorialReviewsList = (ListView) findViewById(R.id.pd_editorial_reviews_list);
        mEditorialReviewsList.setVerticalFadingEdgeEnabled(true);
        ((TextView) findViewById(R.id.pd_title)).setText(mProduct.getTitle());
    }
    
    public void init() {
        // Once a response has been parsed, repeated calls do nothing; until then, each call starts
        // another fetch.
        if (!mEditorialReviewsFetched) {
            findViewById(R.id.pd_editorial_progress).setVisibility(View.VISIBLE);
            fetchEditorialReviews();
        }
    }
    
    /**
     * Closes the cursor the adapter reads from. It is called on detach, so the list must not be
     * scrolled or bound after that. A fetch answered later closes its cursor too.
     */
    public void release() {
        if (mEditorialReviewsCursor != null) {
            mEditorialReviewsCursor.close();
        }
        mReleased = true;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    private void fetchEditorialReviews() {        
        new EditorialReviewExecutor(mCloudRequestHandler, mEan).execute();
    }
    
    private void showResultsOrErrorText(int errorTextId) {
        findViewById(R.id.pd_editorial_progress).setVisibility(View.GONE);
        // The error text is used only when the list has no rows, for example when the adapter's
        // cursor is null because the response was empty; a list with rows hides the message
        // whatever id is passed.
        if (mEditorialReviewsList.getAdapter() != null && mEditorialReviewsList.getAdapter().getCount() > 0) {
            findViewById(R.id.pd_editorial_empty_txt).setVisibility(View.GONE);
        }
        else {
            TextView errText = (TextView) findViewById(R.id.pd_editorial_empty_txt);
            errText.setVisibility(View.VISIBLE);
            errText.setText(errorTextId);
        }
    }

    /**
     * Reads the source and review columns by the fixed indexes of `EDITORIAL_REVIEW_PROJECTION`,
     * so that projection and these indexes must stay in step.
     */
    private class EditorialReviewAdapter extends CursorAdapter {
        private static final int TYPE_COLORED_BACKGROUND = 0;
        private static final int TYPE_STANDARD_BACKGROUND = 1;
        private static final int TYPE_COUNT_MAX = 2; // always at the last TYPE + 1

        public EditorialReviewAdapter(Context context, Cursor c) {
            super(context, c, false);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let the list recycle striped and plain rows separately, so a recycled
            // row keeps its background.
            return TYPE_COUNT_MAX;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.BaseAdapter#getItemViewType(int)
         */
        @Override
        public int getItemViewType(int position) {
            // Odd positions are striped: position 3 gives 3 & 1 = 1, a colored row, and position 0
            // gives a standard row.
            return ((position & 1) == 1) ? TYPE_COLORED_BACKGROUND : TYPE_STANDARD_BACKGROUND;
        }
        
        
        /* (non-Javadoc)
         * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The tag holds the `ViewHolder` that `newView` set, so binding skips the
            // `findViewById` lookups.
            ViewHolder holder = (ViewHolder) view.getTag();
            // Both values go through FormatUtils.prepareHtmlText.
            holder.source.setText(FormatUtils.prepareHtmlText(cursor.getString(ProductDetailsCloudExecutors.EDITORIAL_REVIEW_INDEX_SOURCE)));
            holder.review.setText(FormatUtils.prepareHtmlText(cursor.getString(ProductDetailsCloudExecutors.EDITORIAL_REVIEW_INDEX_REVIEW)));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = null;
            
            // get the view type for this item
            int type = getItemViewType(cursor.getPosition());

            // Both branches inflate the same item layout; only the colored type also sets a
            // background color.
            if (type == TYPE_STANDARD_BACKGROUND) {
                // don't change the background for this item
                view = mInflater.inflate(R.layout.product_details_editorial_review_item, parent, false);
            }
            else { // for TYPE_COLORED_BACKGROUND and any other value
                // change the background for this item
                view = mInflater.inflate(R.layout.product_details_editorial_review_item, parent, false);
                view.setBackgroundResource(R.color.product_details_editorial_reviews__item_background);
            }
            ViewHolder holder = new ViewHolder();
            holder.source = (TextView) view.findViewById(R.id.headline);
            holder.review = (TextView) view.findViewById(R.id.review); 
            view.setTag(holder);

            return view;
        }
        
        class ViewHolder {
            TextView source;
            TextView review;
        }
    }
    
    private class EditorialReviewExecutor extends ProductDetailsCloudExecutors.EditorialReviewExecutor {

        public EditorialReviewExecutor(IBnCloudRequestHandler cloudRequestHandler, 
                String ean) {
            super(cloudRequestHandler, ean);
        }

        @Override
        protected void main_pre() {
            findViewById(R.id.pd_editorial_progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected void binder_onParseResponse(ProductInfo.EditorialReviewResponseV1 reviewResponseV1) {
            // Removes this EAN's earlier editorial rows (type 1) before inserting, so a repeated
            // fetch does not leave duplicate reviews.
            getContext().getContentResolver().delete(ShopItems.ProductReviews.CONTENT_URI, 
                    "type=1 AND ean=?", new String[] { String.valueOf(mEan) });
            // The flag is set even when the response holds no reviews, so an empty answer is not
            // fetched again.
            mEditorialReviewsFetched = true;
            
            List<ProductInfo.EditorialReviewV1> list = reviewResponseV1.getReviews().getReviewsList();  
            if(!list.isEmpty()){
                List<ContentValues> cvs = new ArrayList<ContentValues>(list.size());
                for (ProductInfo.EditorialReviewV1 reviewV1 : list) {
                    // Each row gets type 1 and the EAN, so the query below, and the next delete,
                    // match only this product's editorial reviews.
                    ContentValues cv = new ContentValues(4);
                    cv.put("type", 1);
                    cv.put("ean", mEan);
                    cv.put("author", reviewV1.getSource());
                    cv.put("review", reviewV1.getContent());                                        
                    cvs.add(cv);
                }
                getContext().getContentResolver().bulkInsert(ShopItems.ProductReviews.CONTENT_URI, cvs.toArray(new ContentValues[cvs.size()]));
                // The cursor is opened here, in the parse step, and is passed to the adapter only
                // in the response step.
                mEditorialReviewsCursor = getContext().getContentResolver().query(
                        ShopItems.ProductReviews.CONTENT_URI,
                        ProductDetailsCloudExecutors.EDITORIAL_REVIEW_PROJECTION,
                        "type=1 AND ean=?", new String[] { String.valueOf(mEan) },
                        "date DESC");
            }                
        }

        @Override
        protected void main_processError(CloudRequestError cre) {
            // If the list already has rows from an earlier fetch, they stay visible and no error
            // text appears.
            showResultsOrErrorText(R.string.error_service_unavailable);
            if (mOnCloudFetchListener != null) {
                mOnCloudFetchListener.onCloudFetchComplete(false);
            }
        }

        @Override
        protected void main_processResponse(ProductInfo.EditorialReviewResponseV1 editorialReviewResponseV1) {
            // A view released before the response arrived closes the cursor it just received and
            // leaves the list as it is.
            if (mReleased) {
                release();
                return;
            }
	        // If this response held no reviews, the cursor may be null, or the one from an earlier
	        // fetch, and the adapter takes it as it is.
	        mEditorialReviewsList.setAdapter(new EditorialReviewAdapter(getContext(), mEditorialReviewsCursor));
            showResultsOrErrorText(R.string.pd_no_editorial_reviews);
            if (mOnCloudFetchListener != null) {
                // Reports results only when the response held at least one review.
                mOnCloudFetchListener.onCloudFetchComplete(editorialReviewResponseV1.getReviews().getReviewsCount()>0);
            }
        }
    }
}

/*
 * Builds the screen shown after a book ends: it loads the book's product in the background, shows
 * title, author, a rating bar and a recommend button, then fills up to three shelf galleries with
 * related products. Filling runs as a chain of cloud requests, each started from the previous
 * one's completion: next in series, more by the author, more like this, then shop curated lists.
 * Each stage takes the first gallery that is not yet visible, so earlier stages get the upper
 * shelves and later ones get nothing once all three are shown. Several callbacks discard their
 * results when the view is not shown or release() has cleared the product.
 */
package com.bn.nook.shop.widget;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.p13n.PnR;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.shop.R;
import com.bn.nook.shop.common.cloud.AbstractGetCuratedListResultsTask;
import com.bn.nook.shop.common.cloud.AbstractGetCuratedListsTask;
import com.bn.nook.shop.common.util.ProductDetailsCloudExecutors;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.Usage;
import com.bn.nook.widget.ProductRatingBar;
import com.lorvoro.cloudcall.CloudRequestError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles clicks for the close and recommend buttons; the rating bar is registered too but has no
 * case in onClick, so its clicks do nothing here.
 */
public class EndOfBookView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = EndOfBookView.class.getSimpleName();

    /**
     * EAN of the finished book, also set as the view's tag; FillDetailsTask loads the product from
     * it.
     */
    private final String mEAN;

    private ProductRatingBar mProductRatingBar;
    private ProgressBar mProgress;
    private ProductGallery mProductGallery1;
    private ProductGallery mProductGallery2;
    private ProductGallery mProductGallery3;
    /**
     * Set by FillDetailsTask and cleared by release(); later stages check it for null and stop or
     * drop their results once it is gone.
     */
    private Product mProduct = null;

    private final IBnCloudRequestHandler mCloudRequestHandler;

    /**
     * A cancelled AsyncTask does not run onPostExecute, so cancelling this in refreshDetails means
     * only the newest load sets mProduct.
     */
    private FillDetailsTask mEndBookTask = null;

    private ImageView mCloseButton;

    /**
     * Author searches still unanswered; each MoreByAuthorExecutor response or error lowers it, and
     * processMoreByAuthorResponse goes on only when it is zero or below.
     */
    private int mMoreByAuthorResponsesLeft;
    /**
     * Merged results of all author searches, created on the first non-empty one; mMoreByAuthorEans
     * holds the same EANs so a book listed under two authors appears once.
     */
    private List<ProductInfo.ProductV2> mMoreByAuthorProducts;
    private Set<String> mMoreByAuthorEans;

    /**
     * One slot per curated list, in list order. A slot that is not done is waiting for its
     * results; a list that failed or has no products is done with a null cursor.
     */
    private CuratedListItem[] mCursorsArray;
    /**
     * Kept so executeGetCuratedListsTask can cancel an earlier list fetch before starting another.
     */
    private GetCuratedListsTask mGetCuratedListsTask;

    /**
     * Fixed at construction from the orientation at that time: landscape uses the smaller item
     * layout and cover width.
     */
    private final int mGalleryItemWidth;
    private final int mGalleryItemLayoutId;
    private final boolean mIsLandscape;
    private final Context mContext;

    /**
     * fillDetails makes the bar submit ratings on change; this listener only toasts whether that
     * submission succeeded or failed.
     */
    private final ProductRatingBar.OnProductRatingBarChangeListener mProductRatingBarChangeListener = new ProductRatingBar.OnProductRatingBarChangeListener() {

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        }

        @Override
        public void onSubmitSuccess() {
            Toast.makeText(getContext(), R.string.success_post, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSubmitFail() {
            Toast.makeText(getContext(), R.string.error_while_posting, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPreCloudFetch() {
        }
    };

    /**
     * The context must be an Activity: its layout inflater is used here and onClick finishes it.
     * Loading starts at once through refreshDetails, so the cloud handler must be usable when the
     * view is built.
     */
    public EndOfBookView(Context context, String EAN, IBnCloudRequestHandler cloudRequestHandler) {
        super(context);
        ((Activity) context).getLayoutInflater().inflate(R.layout.end_of_book_view_pane, this,
                true);

        this.setTag(EAN);
        this.mEAN = EAN;
        this.mCloudRequestHandler = cloudRequestHandler;
        this.mContext = context;

        // Orientation also decides, in fillShopCuratedLists and the curated-list results, whether
        // one shelf is kept empty.
        mIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        this.mGalleryItemLayoutId = mIsLandscape ? R.layout.eb_more_item_small
                : R.layout.eb_more_item;
        this.mGalleryItemWidth = mIsLandscape ? getContext().getResources().getDimensionPixelSize(
                R.dimen.cover_eb_width_small) : getContext().getResources().getDimensionPixelSize(
                R.dimen.cover_eb_width);

        initViews();
        refreshDetails();
    }

    private void initViews() {

        mProductRatingBar = (ProductRatingBar) findViewById(R.id.eb_rating);
        mProgress = (ProgressBar) findViewById(R.id.eob_progress);

        mProductGallery1 = (ProductGallery) findViewById(R.id.product_gallery1);
        mProductGallery2 = (ProductGallery) findViewById(R.id.product_gallery2);
        mProductGallery3 = (ProductGallery) findViewById(R.id.product_gallery3);

        // TODO move to xml
        mProductGallery1.setBackgroundResource(R.drawable.eb_s_shelves_small);
        mProductGallery2.setBackgroundResource(R.drawable.eb_s_shelves_small);
        mProductGallery3.setBackgroundResource(R.drawable.eb_s_shelves_small);

        mProductGallery1.setTitleDropShadow(false);
        mProductGallery2.setTitleDropShadow(false);
        mProductGallery3.setTitleDropShadow(false);

        // Rating bar, close and recommend clicks all go to onClick.
        findViewById(R.id.eb_rating).setOnClickListener(this);
        findViewById(R.id.eb_close).setOnClickListener(this);
        findViewById(R.id.eb_btn_recommend).setOnClickListener(this);

        mCloseButton = (ImageView) findViewById(R.id.eb_close);
    }

    @Override
    public void onClick(final View v) {

        switch (v.getId()) {

            // release() closes the product and cursors before the activity finishes. Leaving any
            // other way closes them when the view is detached.
            case R.id.eb_close:
                release();
                ((Activity) mContext).finish();
                break;

            // Sends the book's EAN, the theme type from the launching intent (2 when the extra is
            // absent) and the source tag to the recommendation screen.
            case R.id.eb_btn_recommend: {
                LaunchUtils.launchRecommendationActivity(mContext, mProduct.getEan(),
                        ((Activity) mContext).getIntent().getIntExtra("theme_type", 2), "end_of_book");

            }
                break;

        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Redone on every layout because the close button's hit rectangle can move.
        super.onLayout(changed, left, top, right, bottom);
        // Increases the touchable area of the close button
        View touchArea = (View) mCloseButton.getParent().getParent();
        Rect hitRect = new Rect();
        mCloseButton.getHitRect(hitRect);
        // A negative inset grows the rectangle by 25 pixels on each side; a 40x40 hit rect becomes
        // 90x90.
        hitRect.inset(-25, -25);
        touchArea.setTouchDelegate(new TouchDelegate(hitRect, mCloseButton));
    }

    /**
     * Reloads everything. Galleries already shown stay visible, so a second run's stages find
     * fewer free shelves.
     */
    public void refreshDetails() {
        if (mEndBookTask != null)
            mEndBookTask.cancel(true);
        mEndBookTask = new FillDetailsTask();
        mEndBookTask.execute();
    }

    @Override
    protected void onDetachedFromWindow() {
        // release() sets mProduct to null, which makes callbacks arriving later skip their work or
        // close their cursor.
        release();
        super.onDetachedFromWindow();
    }

    /**
     * The product reference is cleared after closing. Slots that are null or have no cursor (lists
     * still loading, failed or empty) are skipped; cursors not placed in a gallery are closed too.
     */
    private void release() {
        if (mProduct != null) {
            mProduct.close();
            mProduct = null;
        }
        if (mCursorsArray != null) {
            final int len = mCursorsArray.length;
            for (int i = 0; i < len; i++) {
                if (mCursorsArray[i] != null && mCursorsArray[i].cursor != null)
                    mCursorsArray[i].cursor.close();
            }
        }
    }

    private void fillDetails() {

        // Requires a valid mProduct. Ratings are tied to the purchasable EAN, not mEAN, and tagged
        // with the end_of_book component.
        mProductRatingBar.setCloudRequestHandler(mCloudRequestHandler)
                .setEan(mProduct.getPurchaseableEan()).setComponent("end_of_book")
                .setSubmitRatingOnChange(true);

        mProductRatingBar.setEnabled(true);
        mProductRatingBar.setProductRatingBarChangeListener(mProductRatingBarChangeListener);
        ((TextView) findViewById(R.id.title)).setText(mProduct.getTitle());
        ((TextView) findViewById(R.id.author)).setText(mProduct.getAuthor());
        findViewById(R.id.eb_rating).setVisibility(View.VISIBLE);
        findViewById(R.id.eb_btn_recommend).setVisibility(View.VISIBLE);
    }

    /**
     * Runs the blocking product lookups off the main thread; onPostExecute then starts the gallery
     * chain on the main thread.
     */
    private class FillDetailsTask extends AsyncTask<Void, Void, Product> {

        @Override
        protected Product doInBackground(Void... params) {
            Product p = Products.newPurchasableProductFromEanBlocking(mContext, mEAN,
                    mCloudRequestHandler, null);
            // If the store lookup gives no valid product it is closed and the book is read from
            // the locker instead; that result is returned even if also invalid, and onPostExecute
            // checks it.
            if (!p.isValid()) {
                p.close();
                p = Products.newLockerProductFromEanBlocking(getContext(), mEAN);
            }
            return p;
        }

        @Override
        protected void onPostExecute(Product result) {
            // act on results of the asynchronous task by updating the UI
            mProduct = result;
            // Only a valid product starts the chain; the spinner shown here stays until
            // fillShopCuratedLists or a curated-list task hides it.
            if (mProduct != null && mProduct.isValid()) {
                fillDetails();
                mProgress.setVisibility(View.VISIBLE);
                fetchMoreInSeries();
            } else {
                Log.d(TAG, "product not valid");
            }

            // Runs whether or not the product was valid.
            if (!SystemUtils.isConnectedNoThrowable(getContext())) {
                Log.d(TAG, "disconnected");
                findViewById(R.id.disconnected_text_view).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Second stage, started after the series request. With one author the counter is set to 1 and
     * one search is made; with several, the product details are fetched first to get each
     * contributor's formatted name; with none, this stage is skipped.
     */
    public void fetchMoreByAuthorItems() {
        if (mProduct != null) {
            List<String> authors = CloudUtils.getAuthorList(mProduct.getAuthor());
            if (authors != null && authors.size() > 0) {
                if (authors.size() == 1) {
                    // Must be set before the search, since its handler lowers the counter and
                    // processMoreByAuthorResponse waits for zero.
                    mMoreByAuthorResponsesLeft = 1;
                    makeAuthorRequest(authors.get(0));
                } else {
                    new MultiAuthorRequestExecutor(mCloudRequestHandler,
                            mProduct.getPurchaseableEan()).execute();
                }
            } else {
                fetchMoreLikeThisItems(); // No author is available, so go to "more like this"
            }
        }
    }

    private void makeAuthorRequest(String author) {
        // Each author search asks for up to 20 results; duplicate EANs across authors are dropped
        // when results are merged.
        new MoreByAuthorExecutor(mCloudRequestHandler,
                mProduct.getPurchaseableEan(), author, 20).execute();
    }

    /**
     * Checks whether the "more by (author)" section is available, and fills-out the gallery w/
     * products
     */
    private void processMoreByAuthorResponse() {

        // Returns while author searches are outstanding, so with three authors only the call after
        // the third answer falls through; it also ends the chain if the product was released or is
        // invalid.
        if (mProduct == null || !mProduct.isValid() || mMoreByAuthorResponsesLeft > 0) {
            return;
        }

        // When the view is not shown, the collected products are not displayed but the chain still
        // moves on to more like this.
        if (isShown() && mProduct != null) {
            if (mMoreByAuthorProducts != null && !mMoreByAuthorProducts.isEmpty()) {
                // if there is an open gallery slot
                ProductGallery gallery = getAvailableGallery();
                // If every shelf is already shown, the author list is not displayed.
                if (gallery != null) {
                    gallery.setProducts(mMoreByAuthorProducts, mGalleryItemLayoutId,
                            mGalleryItemWidth);
                    gallery.setVisibility(View.VISIBLE);
                    gallery.setTitle(mContext.getString(R.string.eb_more_by_author_text,
                            mProduct.getAuthor()));
                    gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Items here are tagged with an EAN string; the click only logs the
                            // EAN and position joined by a semicolon.
                            final Object o = view.getTag();
                            if (o != null) {
                                final String ean = (String) o;
                                Usage.log(getContext(), Usage.Shop__morethisauthor_select,
                                        ean + ";" + position);
                            }
                        }
                    });
                }
            }
        }
        // Reached only when no author search is pending, which moves the chain on to more like
        // this.
        fetchMoreLikeThisItems();
    }

    /**
     * First stage, started by FillDetailsTask: asks for up to 20 titles in the same series, and
     * its main_post starts the author stage whether or not a gallery was filled.
     */
    public void fetchMoreInSeries() {
        Log.d(TAG, "fetchMoreByAuthorItems called ");
        if (mProduct != null) {
            MoreInSeriesExecutor request = new MoreInSeriesExecutor(mCloudRequestHandler,
                    mProduct.getPurchaseableEan(), 20);
            request.execute();
        }
    }

    /**
     * Third stage: up to 20 related products; its main_post starts the curated-list stage.
     */
    private void fetchMoreLikeThisItems() {
        if (mProduct != null) {
            GetRelatedProductsExecutor request = new GetRelatedProductsExecutor(mCloudRequestHandler,
                    mProduct.getPurchaseableEan(), 20);
            request.execute();
        }
    }

    // Get galleries for shop curated lists and fill in them with the candidate products
    public void fillShopCuratedLists() {
        // Worked cases: portrait with two free shelves asks for two lists; landscape with one free
        // shelf skips lists and hides the spinner; landscape with three free shelves asks for
        // three but the results task fills only two.
        final int avail_galleries = getAvailableGalleryCount();
        if (avail_galleries <= 0 || mProduct == null) {
            mProgress.setVisibility(View.GONE);
        } else if (!mIsLandscape || avail_galleries > 1) {
            executeGetCuratedListsTask(avail_galleries);
        } else {
            mProgress.setVisibility(View.GONE);
        }

    }

    /**
     * The free shelf count is the list limit, so no more lists are fetched than could be shown.
     */
    private void executeGetCuratedListsTask(final int avail_galleries) {
        if (mGetCuratedListsTask != null)
            mGetCuratedListsTask.cancel(true);
        mGetCuratedListsTask = new GetCuratedListsTask(getContext().getContentResolver(),
                mCloudRequestHandler, new ShopQuery(ShopQuery.QueryType.ListOfLists).setLimit(avail_galleries));
        mGetCuratedListsTask.execute();
    }

    /**
     * Shelves are taken top to bottom: the first of galleries 1, 2, 3 that is not VISIBLE, or null
     * when all three are shown.
     */
    private ProductGallery getAvailableGallery() {
        return mProductGallery1.getVisibility() != View.VISIBLE ? mProductGallery1
                : mProductGallery2.getVisibility() != View.VISIBLE ? mProductGallery2
                        : mProductGallery3.getVisibility() != View.VISIBLE ? mProductGallery3 : null;
    }

    /**
     * Same visibility test as getAvailableGallery, giving 0 to 3.
     */
    private int getAvailableGalleryCount() {
        int count = 0;
        if (mProductGallery1.getVisibility() != View.VISIBLE)
            count++;
        if (mProductGallery2.getVisibility() != View.VISIBLE)
            count++;
        if (mProductGallery3.getVisibility() != View.VISIBLE)
            count++;
        return count;
    }

    /**
     * Used when the author string names several people: fetches the book's details and searches
     * once per distinct contributor.
     */
    private class MultiAuthorRequestExecutor extends ProductDetailsCloudExecutors.ProductDetailExecutor {

        public MultiAuthorRequestExecutor(IBnCloudRequestHandler cloudRequestHandler,
                String searchEan) {
            super(cloudRequestHandler, searchEan);
        }

        @Override
        protected void main_processResponse(ProductInfo.ProductDetailsResponseV2 resp) {
            ProductInfo.ProductV2 prod = resp.getProduct();
            if (prod != null && mProduct != null && mProduct.isValid()) {
                // A set, so contributors who format to the same name are searched once.
                Set<String> authorsList = new HashSet<String>(prod.getContributorsCount());
                for (com.bn.gpb.productinfo.ProductInfo.ContributorV1 contributor : prod
                        .getContributorsList()) {
                    String author = CloudUtils.formatAuthor(contributor);
                    authorsList.add(author);
                }

                // Set before the loop so it equals the number of searches issued.
                mMoreByAuthorResponsesLeft = authorsList.size();
                for (String author : authorsList) {
                    makeAuthorRequest(author);
                }
                // With no contributor no author request is made, so the chain goes on from here.
                if (authorsList.isEmpty())
                    processMoreByAuthorResponse();
            }
        }

        @Override
        protected void main_processError(CloudRequestError cre) {
            // A failed detail lookup makes no author search and moves straight on, provided no
            // earlier search is still pending.
            processMoreByAuthorResponse();
        }

    }

    /**
     * One per author; all of them share the counter and merged list of the enclosing view.
     */
    private class MoreByAuthorExecutor extends ProductDetailsCloudExecutors.MoreByAuthorExecutor {

        public MoreByAuthorExecutor(IBnCloudRequestHandler cloudRequestHandler, String searchEan,
                String author_query, int result_limit) {
            super(cloudRequestHandler, searchEan, author_query, result_limit);
        }

        @Override
        protected void main_processResponseImpl(List<ProductInfo.ProductV2> response) {
            // Lowered before the shown check, so results dropped for a hidden view still count as
            // answered.
            mMoreByAuthorResponsesLeft--;
            if (isShown() && mProduct != null) {
                if (response != null && !response.isEmpty()) {
                    // Created lazily; if every author returns nothing the list stays null and
                    // processMoreByAuthorResponse shows no author gallery.
                    if (mMoreByAuthorProducts == null) {
                        mMoreByAuthorProducts = new ArrayList<ProductInfo.ProductV2>();
                        mMoreByAuthorEans = new HashSet<String>();
                    }
                    for (ProductInfo.ProductV2 p : response) {
                        // The first occurrence wins: answers [A, B] then [B, C] give A, B, C in
                        // arrival order.
                        if (!mMoreByAuthorEans.contains(p.getEan())) {
                            mMoreByAuthorProducts.add(p);
                            mMoreByAuthorEans.add(p.getEan());
                        }
                    }
                }
            }
        }

        @Override
        protected void main_processError(CloudRequestError cre) {
            // Errors count as answered so a failed search cannot hold back the rest of the chain.
            mMoreByAuthorResponsesLeft--;
        }

        @Override
        protected void main_post() {
            // processMoreByAuthorResponse ignores every call made while a search is still pending.
            processMoreByAuthorResponse();
        }

    }

    private class MoreInSeriesExecutor extends ProductDetailsCloudExecutors.MoreInSeriesExecutor {

        public MoreInSeriesExecutor(IBnCloudRequestHandler cloudRequestHandler, String searchEan,
                int resultLimit) {
            super(cloudRequestHandler, searchEan, resultLimit);
        }

        @Override
        protected void main_processResponseImpl(final List<ProductInfo.ProductV2> response) {
            // Series results take the first free shelf, which is the top one unless galleries
            // remain shown from an earlier refresh.
            if (isShown() && mProduct != null && response != null && !response.isEmpty()) {
                // if there is an open gallery slot
                ProductGallery gallery = getAvailableGallery();
                if (gallery != null) {
                    gallery.setProducts(response, mGalleryItemLayoutId, mGalleryItemWidth);
                    gallery.setVisibility(View.VISIBLE);
                    gallery.setTitle(mContext.getString(R.string.eb_next_in_series));
                    gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            final Object o = view.getTag();
                            if (o != null) {
                                final String ean = (String) o;
                                Usage.log(getContext(), Usage.Shop__moreinseries_select,
                                        ean + ";" + position);
                            }
                        }
                    });
                }
            }
        }

        @Override
        protected void main_processError(CloudRequestError cre) {
        }

        @Override
        protected void main_post() {
            fetchMoreByAuthorItems();
        }
    }

    private class GetRelatedProductsExecutor extends ProductDetailsCloudExecutors.GetRelatedProductsExecutor {

        public GetRelatedProductsExecutor(IBnCloudRequestHandler cloudRequestHandler,
                String searchEan, int result_limit) {
            super(cloudRequestHandler, searchEan, result_limit);
        }

        @Override
        protected void main_processResponse(PnR.GetRelatedProductsResponseV1 resp) {
            // Related products arrive as a list inside the response message; an empty list leaves
            // the shelf for the curated lists.
            if (resp != null && resp.getRelatedProductsCount() > 0) {
                // if there is an open gallery slot
                ProductGallery gallery = getAvailableGallery();
                if (gallery != null) {
                    gallery.setProducts(resp.getRelatedProductsList(), mGalleryItemLayoutId,
                            mGalleryItemWidth);
                    gallery.setVisibility(View.VISIBLE);
                    gallery.setTitle(mContext.getString(R.string.eb_more_like_this_text));
                    gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            final Object o = view.getTag();
                            if (o != null) {
                                final String ean = (String) o;
                                Usage.log(getContext(), Usage.Shop__morelikethis_select,
                                        ean + ";" + position);
                            }
                        }
                    });
                }
            }
        }

        @Override
        protected void main_processError(CloudRequestError cre) {
        }

        @Override
        protected void main_post() {
            // fillShopCuratedLists hides the spinner itself when no lists will be fetched.
            fillShopCuratedLists();
        }
    }

    /**
     * Loads the products of one curated list and records them in its slot of mCursorsArray by
     * position.
     */
    private class GetCuratedListResultsTask extends AbstractGetCuratedListResultsTask {
        private final int mPositionInList;

        protected GetCuratedListResultsTask(ContentResolver contentResolver,
                IBnCloudRequestHandler cloudRequestHandler, ShopQuery query, int positionInList) {
            super(contentResolver, cloudRequestHandler, query);
            mPositionInList = positionInList;
        }

        @Override
        protected void onCursorObtained(Cursor cursor) {
            // After release or while hidden, the cursor is closed here because it never reaches a
            // slot that release() would close; the slot stays not done, so no galleries are
            // filled.
            if (!isShown() || mProduct == null) {
                if (cursor != null)
                    cursor.close();
                return;
            }
            mCursorsArray[mPositionInList].cursor = cursor; // null on error or for an empty list
            mCursorsArray[mPositionInList].done = true;

            boolean areAllCursorsObtained = true;

            // check if all cursors are in. If one of them is still missing, proceed.
            final int len = mCursorsArray.length;
            // Any slot not done keeps the flag false; with three lists and only slots 0 and 2
            // done, nothing is drawn yet.
            for (int i = 0; i < len; i++) {
                if (!mCursorsArray[i].done)
                    areAllCursorsObtained = false;
            }

            // Galleries are filled only once every slot is done, so lists appear in list
            // order rather than in arrival order.
            if (areAllCursorsObtained) {
                // Portrait example with all shelves free and slots [cursor, null, cursor]: list 0
                // goes to gallery 1, slot 1 is skipped, list 2 goes to gallery 2.
                ProductGallery gallery = getAvailableGallery();
                int i = 0;
                mProgress.setVisibility(View.GONE);

                // Stops when shelves run out or every slot has been looked at; cursors left
                // unplaced are closed later by release().
                while (gallery != null && i < len) {
                    // A list without results takes no gallery.
                    if (mCursorsArray[i].cursor == null) {
                        i++;
                        continue;
                    }
                    gallery.setProductCursor(mCursorsArray[i].cursor, mGalleryItemLayoutId,
                            mGalleryItemWidth);
                    gallery.setVisibility(View.VISIBLE);
                    final String title = mCursorsArray[i].title;
                    gallery.setTitle(title);
                    gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Cursor-backed items are tagged with a Product, not an EAN string as
                            // in the other galleries; the log puts the list title between EAN and
                            // position.
                            final Object o = view.getTag();
                            if (o != null) {
                                final Product p = (Product) o;
                                Usage.log(getContext(), Usage.Shop__list_select,
                                        p.getEan() + ";" + title + ";" + position);
                            }
                        }
                    });

                    gallery = getAvailableGallery();
                    i++;
                    // Landscape keeps the last free shelf empty.
                    if (mIsLandscape && getAvailableGalleryCount() == 1) {
                        break;
                    }
                }

            }

        }

        @Override
        protected void onError(CloudRequestError cre) {
            // The failed list's slot is done without a cursor, so the other lists still show.
            onCursorObtained(null);
        }

        @Override
        protected void onPreCloudFetch() {
        }

    }

    /**
     * Slot for one curated list: title from the list of lists, with cursor and done set when its
     * results arrive.
     */
    private static class CuratedListItem {
        Cursor cursor;
        String title;
        boolean done;

        private CuratedListItem(Cursor c, String t) {
            cursor = c;
            title = t;
        }
    }

    private class GetCuratedListsTask extends AbstractGetCuratedListsTask {
        protected GetCuratedListsTask(ContentResolver contentResolver,
                IBnCloudRequestHandler cloudRequestHandler, ShopQuery query) {
            super(contentResolver, cloudRequestHandler, query);
        }

        @Override
        protected void onCursorObtained(Cursor cursor) {
            // Lists are fetched only for a non-empty list of lists while shown and with a product;
            // otherwise the spinner is hidden.
            if (isShown() && mProduct != null && cursor != null && cursor.getCount() > 0) {
                // The array is sized to the row count and each slot is created before its task
                // starts, because result callbacks index it by position.
                mCursorsArray = new CuratedListItem[cursor.getCount()];
                while (cursor.moveToNext()) {
                    final ShopQuery shopQuery = new ShopQuery(ShopQuery.QueryType.CuratedList).setId(
                            cursor.getLong(cursor.getColumnIndexOrThrow("_id")))
                            .setLimit(30);

                    final int pos = cursor.getPosition();
                    mCursorsArray[pos] = new CuratedListItem(null, cursor.getString(cursor
                            .getColumnIndexOrThrow("name")));
                    GetCuratedListResultsTask cur_list_result_task = new GetCuratedListResultsTask(
                            mContentResolver, mCloudRequestHandler, shopQuery, pos);
                    cur_list_result_task.execute();
                }
            } else {
                mProgress.setVisibility(View.GONE);
            }
            // The list-of-lists cursor is only read here, so it is closed once the per-list tasks
            // are started; they already hold the id and name.
            if (cursor != null)
                cursor.close();
        }

        @Override
        protected void onError(CloudRequestError cre) {
            // With no lists to fetch, the spinner is the only thing left to clear.
            mProgress.setVisibility(View.GONE);
        }

        @Override
        protected void onPreCloudFetch() {
        }

        @Override
        protected void onPreExecute() {
        }

    }

}

/*
 * Builds a vertical panel for a product details page with two horizontal shelves, one of titles
 * customers also bought and one of more titles by the product's authors, and fills both from cloud
 * requests started in init. The related-products executor fills its gallery directly. The author
 * shelf may first need a product-details request to list the contributors, then makes one request
 * per distinct author. Those replies merge into one de-duplicating adapter while a counter tracks
 * the replies still outstanding. Two volatile flags record when each shelf is done, and once both
 * are set the listener learns whether either shelf has anything to show.
 */
package com.bn.nook.shop.productdetails;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.p13n.PnR;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.model.product.Product;
import com.bn.nook.shop.R;
import com.bn.nook.shop.common.util.ProductDetailsCloudExecutors;
import com.bn.nook.shop.common.util.ShopUtil;
import com.bn.nook.shop.util.EncoreShopUtil;
import com.bn.nook.shop.util.ShopViewHelper;
import com.bn.nook.util.Usage;
import com.bn.nook.widget.ProductView;
import com.lorvoro.cloudcall.CloudRequestError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Layout view for a details page related titles tab.
 */
public class RelatedTitlesView extends LinearLayout {
    
    private static final String TAG = RelatedTitlesView.class.getSimpleName();
    
    private String mEan;
    private Product mProduct;

    private LayoutInflater mInflater;

    private Gallery mMoreByAuthorGallery;
    private Gallery mCustomersAlsoBoughtGallery;

    private ProgressBar mCustomersAlsoBoughtProgress;
    private ProgressBar mMoreByAuthorProgress;

    private ProductDetailsLayout mProductDetailsLayout;
    private IBnCloudRequestHandler mCloudRequestHandler;

    /**
     * Number of more-by-author replies still expected. It is set before requests are issued and
     * decremented by each reply or error, and the shelf is finalised only when it reaches zero or
     * below.
     */
    private int mMoreByAuthorResponsesLeft;
    /**
     * Shared by every author request so that results for several authors land in one gallery;
     * stays null until the first non-empty reply arrives.
     */
    private MoreLikeThisAdapter mMoreByAuthorAdapter;

    /**
     * init checks only this flag before starting fetches, so a later init call after the
     * related-products request has finished reuses the shelves already loaded.
     */
    private volatile boolean mMoreLikeThisFetched = false;
    /**
     * Also set for the no-author case; both flags must be true before the listener is notified.
     */
    private volatile boolean mMoreByAuthorFetched = false;

    private OnCloudFetchListener mOnCloudFetchListener;

    /**
     * One listener serves both galleries and tells them apart by comparing the clicked AdapterView
     * with each gallery field, so the matching usage event is logged; for example, a tap at
     * position 3 on the author shelf logs the EAN followed by ";3".
     */
    private final AdapterView.OnItemClickListener mMoreLikeThisListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, View view, int position, long id) {
            Log.d(TAG, "mMoreLikeThisView: onItemClickListener, position = " + position);
            ProductInfo.ProductV2 product = (ProductInfo.ProductV2) adapterView.getItemAtPosition(position);
            String ean = product.getEan();

            if (adapterView == mMoreByAuthorGallery) {
                Usage.log(getContext(), Usage.Shop__morethisauthor_select, ean + ";" + position);
            } else if (adapterView == mCustomersAlsoBoughtGallery) {
                Usage.log(getContext(), Usage.Shop__morelikethis_select, ean + ";" + position);
            }

            // Opens the tapped title as a new pane, converting its cloud product type to the local
            // type and passing on the same cloud handler.
            mProductDetailsLayout.addPane(ean, ShopUtil.cloudToLocal(product.getProductType()), mCloudRequestHandler);
        }
    };

    public RelatedTitlesView(Context context) {
        super(context);
        setupViews();
    }

    public RelatedTitlesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    /**
     * Called from both constructors, so the galleries and progress bars are inflated and cached
     * before init runs.
     */
    private void setupViews() {
        setOrientation(VERTICAL);
        setPadding(0, 10, 0, 10);
        setBackgroundColor(Color.WHITE);

        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mInflater.inflate(R.layout.product_details_tab_more_like_this, this, true);
        mCustomersAlsoBoughtGallery = (Gallery) findViewById(R.id.customers_also_bought_gallery);
        mCustomersAlsoBoughtProgress = (ProgressBar) findViewById(R.id.customers_also_bought_progress);

        mMoreByAuthorGallery = (Gallery) findViewById(R.id.more_by_author_gallery);
        mMoreByAuthorProgress = (ProgressBar) findViewById(R.id.more_by_author_progress);
    }

    /**
     * Cloud updatable view.
     *
     * @param product              The product whose related titles are shown.
     * @param productDetailsLayout The {@link ProductDetailsLayout} that is containing this view.
     * @param cloudRequestHandler  Handler for making cloud calls.
     * @param onCloudFetchListener Notified once all cloud fetches have completed.
     */
    public void init(Product product, ProductDetailsLayout productDetailsLayout,
                     IBnCloudRequestHandler cloudRequestHandler, OnCloudFetchListener onCloudFetchListener) {
        mProduct = product;
        mProductDetailsLayout = productDetailsLayout;
        mCloudRequestHandler = cloudRequestHandler;
        mOnCloudFetchListener = onCloudFetchListener;

        // The purchasable EAN is the key used by the related-products request and by every author
        // request.
        mEan = mProduct.getPurchaseableEan();

        // Set the 'more by author' header text.
        TextView moreByAuthorHeader = (TextView) findViewById(R.id.more_by_author_header);
        moreByAuthorHeader.setText(getContext().getResources().getString(R.string.eb_more_by_author_text, mProduct.getAuthor()));

        if (!mMoreLikeThisFetched) {
            // Fetch the customers also bought titles.
            new GetRelatedProductsExecutor(mCloudRequestHandler,
                    mEan,
                    20).execute();

            // Get all authors for mProduct and retrieve other titles by those authors.
            List<String> authors = CloudUtils.getAuthorList(mProduct.getAuthor());

            // A single author skips the details lookup: the counter is set to 1 before its
            // request, so its one reply brings it to zero. Several authors need the product
            // details so that each contributor can be requested separately.
            if (authors != null && authors.size() > 0) {
                if (authors.size() == 1) {
                    mMoreByAuthorResponsesLeft = 1;
                    makeAuthorRequest(authors.get(0));
                } else {
                    new MultiAuthorRequestExecutor(mCloudRequestHandler, mEan).execute();
                }
            } else {
                // There are no authors, hide the more by author shelf.
                findViewById(R.id.more_by_author_shelf).setVisibility(View.GONE);
                // Marked done at once so the listener can still fire when the
                // customers-also-bought request finishes.
                mMoreByAuthorFetched = true;
            }
        }
    }

    private void makeAuthorRequest(String author) {
        new MoreByAuthorExecutor(mCloudRequestHandler,
                mEan,
                author,
                20).execute();
    }

    /**
     * Runs after each author reply or error and acts only once every expected reply is in and the
     * product is still valid. It then hides the spinner, hides the shelf if nothing was merged,
     * and checks overall completion.
     */
    private void processMoreByAuthorResponse() {
        if (mProduct.isValid() && mMoreByAuthorResponsesLeft <= 0) {
            mMoreByAuthorFetched = true;
            mMoreByAuthorProgress.setVisibility(View.GONE);

            // Hide the shelf if the adapter has nothing to show.
            if (mMoreByAuthorAdapter == null || mMoreByAuthorAdapter.getCount() == 0) {
                findViewById(R.id.more_by_author_shelf).setVisibility(View.GONE);
            }

            onCloudFetchComplete();
        }
    }

    /**
     * Both shelves call this when they finish, and it acts only on the second call; success means
     * at least one gallery holds one or more items.
     */
    private void onCloudFetchComplete() {
        if (mMoreByAuthorFetched && mMoreLikeThisFetched && mOnCloudFetchListener != null) {
            boolean success = (mCustomersAlsoBoughtGallery.getAdapter() != null && mCustomersAlsoBoughtGallery.getAdapter().getCount() > 0)
                    || (mMoreByAuthorAdapter != null && mMoreByAuthorAdapter.getCount() > 0);

            // Align the galleries to the left once there is something to show.
            if (success) {
                // Posted to the view's message queue so the alignment runs later on the UI thread;
                // afterwards both galleries are laid out again and this view is redrawn.
                post(new Runnable() {
                    @Override
                    public void run() {
                        Resources resources = getContext().getResources();
                        int defaultWidth = resources.getDimensionPixelSize(R.dimen.related_titles_gallery_width);

                        // Align the related titles galleries to the left.
                        EncoreShopUtil.alignProductGalleryToLeft(getContext(), getRootView(),
                                mCustomersAlsoBoughtGallery, defaultWidth);
                        EncoreShopUtil.alignProductGalleryToLeft(getContext(), getRootView(),
                                mMoreByAuthorGallery, defaultWidth);

                        mMoreByAuthorGallery.requestLayout();
                        mCustomersAlsoBoughtGallery.requestLayout();
                        RelatedTitlesView.this.invalidate();
                    }
                });
            }

            // The listener is notified whether or not anything was found.
            mOnCloudFetchListener.onCloudFetchComplete(success);
        }
    }

    /**
     * Remembers the EAN of every product it holds so that later author replies add only titles not
     * already shown.
     */
    private class MoreLikeThisAdapter extends ArrayAdapter<ProductInfo.ProductV2> {

        private Set<String> mProductEans = new HashSet<String>();

        public MoreLikeThisAdapter(Context context, ArrayList<ProductInfo.ProductV2> products) {
            super(context, 0, products);

            // Track the products.
            for (ProductInfo.ProductV2 p : products) {
                mProductEans.add(p.getEan());
            }
        }

        /**
         * Example: while holding A and B, a reply of B and C adds only C. Duplicates within one
         * reply are also dropped, because each EAN is recorded as it is added.
         */
        public void addResults(List<ProductInfo.ProductV2> products) {
            // Only add products we don't already have.
            for (ProductInfo.ProductV2 p : products) {
                if (!mProductEans.contains(p.getEan())) {
                    add(p);
                    mProductEans.add(p.getEan());
                }
            }
        }


        @Override
        public View getView(int position, View view, ViewGroup container) {
            Log.d(TAG, "position: " + position);
            if (view == null) {
                int layout;
                // App products get the app item layout. The layout is chosen only when a new row
                // is inflated; recycled rows keep the layout they already have.
                if (mProduct != null && mProduct.isValid() && mProduct.isApp()) {
                    layout = R.layout.more_like_this_item_app;
                } else {
                    layout = R.layout.more_like_this_item;
                }

                view = mInflater.inflate(layout, container, false);
            }

            // Tag the view with the product's EAN.
            view.setTag(getItem(position).getEan());

            // Every bind, including a recycled view, is tagged with the product's EAN and refilled
            // from that product.
            ShopViewHelper.adaptProductV2ToMoreLikeThisItem(
                    (ProductView) view, getItem(position));

            return view;
        }
    }

    // Sub-classed so we can override main_processError.
    private class GetRelatedProductsExecutor extends ProductDetailsCloudExecutors.GetRelatedProductsExecutor {

        public GetRelatedProductsExecutor(IBnCloudRequestHandler cloudRequestHandler, String ean, int max) {
            super(cloudRequestHandler, ean, max);
        }

        /**
         * On an error the customers-also-bought shelf is hidden.
         */
        @Override
        protected void main_processError(CloudRequestError cre) {
            // If getting a error, just hide the shelf.
            findViewById(R.id.customers_also_bought_shelf).setVisibility(View.GONE);
        }

        @Override
        protected void main_processResponse(PnR.GetRelatedProductsResponseV1 response) {
            // Results are shown only when there is at least one product and the page's product is
            // still valid; otherwise the shelf is hidden.
            if (response != null && response.getRelatedProductsCount() > 0 && mProduct.isValid()) {
                mCustomersAlsoBoughtProgress.setVisibility(View.GONE);
                MoreLikeThisAdapter adapter = new MoreLikeThisAdapter(getContext(),
                        new ArrayList<ProductInfo.ProductV2>(response.getRelatedProductsList()));
                mCustomersAlsoBoughtGallery.setAdapter(adapter);
                mCustomersAlsoBoughtGallery.setOnItemClickListener(mMoreLikeThisListener);
            } else {
                // If there isn't any related products, just hide the shelf.
                findViewById(R.id.customers_also_bought_shelf).setVisibility(View.GONE);
            }
        }

        @Override
        protected void main_post() {
            // Mark the related products as fetched once the request has finished.
            mMoreLikeThisFetched = true;
            // Success is judged from whatever adapter the gallery holds at this point.
            onCloudFetchComplete();
        }
    }

    // Sub-classed so we can override main_processError.
    private class MoreByAuthorExecutor extends ProductDetailsCloudExecutors.MoreByAuthorExecutor {

        public MoreByAuthorExecutor(IBnCloudRequestHandler cloudRequestHandler, String ean, String author, int max) {
            super(cloudRequestHandler, ean, author, max);
        }

        @Override
        protected void main_processResponseImpl(List<ProductInfo.ProductV2> products) {

            // Decremented before the result check, so empty or discarded replies still count
            // toward completion.
            mMoreByAuthorResponsesLeft--;

            if (products != null && !products.isEmpty() && mProduct.isValid()) {
                // The first non-empty reply creates the shared adapter and attaches it to the
                // gallery; later replies merge into it.
                if (mMoreByAuthorAdapter != null) {
                    mMoreByAuthorAdapter.addResults(products);
                } else {
                    mMoreByAuthorAdapter = new MoreLikeThisAdapter(getContext(),
                            new ArrayList<ProductInfo.ProductV2>(products));
                    mMoreByAuthorGallery.setAdapter(mMoreByAuthorAdapter);
                    mMoreByAuthorGallery.setOnItemClickListener(mMoreLikeThisListener);
                }
            }

            processMoreByAuthorResponse();
        }

        @Override
        protected void main_processError(CloudRequestError cre) {
            // An error counts as a finished reply, so one failing author does not keep the shelf
            // pending.
            mMoreByAuthorResponsesLeft--;

            processMoreByAuthorResponse();
        }
    }

    private class MultiAuthorRequestExecutor extends ProductDetailsCloudExecutors.ProductDetailExecutor {

        public MultiAuthorRequestExecutor(IBnCloudRequestHandler cloudRequestHandler, String ean) {
            super(cloudRequestHandler, ean);
        }

        @Override
        protected void main_processError(CloudRequestError cre) {
            // On a first fetch no author request has been made yet, so the counter is still zero
            // and the shelf is finalised as empty.
            processMoreByAuthorResponse();
        }

        @Override
        protected void main_processResponse(ProductInfo.ProductDetailsResponseV2 response) {
            ProductInfo.ProductV2 p = response.getProduct();

            if (p != null && mProduct.isValid()) {
                // Formatted names go into a set, so contributors that format to the same name
                // produce one request; for example, three contributors with two distinct names set
                // the counter to 2.
                Set<String> authorsSet = new HashSet<String>(p.getContributorsCount());

                for (com.bn.gpb.productinfo.ProductInfo.ContributorV1 contributor : p.getContributorsList()) {
                    authorsSet.add(CloudUtils.formatAuthor(contributor));
                }

                // The counter gets the full count before the first author request is issued.
                mMoreByAuthorResponsesLeft = authorsSet.size();

                // Go get all titles.
                for (String author : authorsSet) {
                    makeAuthorRequest(author);
                }
            }
            // With no author request issued the counter is still zero, so this finishes the shelf.
            if (mMoreByAuthorResponsesLeft <= 0) {
                processMoreByAuthorResponse();
            }
        }
    }

    /**
     * Implemented by the owner of this view and called once both shelves have finished loading.
     */
    public interface OnCloudFetchListener {
        /**
         * @param hasResults True if the cloud requests for related products or more by author
         *                   returned results; false otherwise.
         */
        void onCloudFetchComplete(boolean hasResults);
    }
}

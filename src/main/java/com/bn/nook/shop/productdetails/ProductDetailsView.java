/*
 * Shows one product's details, looked up by EAN, as a fixed-size pane inside a
 * ProductDetailsLayout. The constructor inflates a layout chosen by product type, shows a spinner
 * and starts a GetProductAndRefreshViewTask. That task fetches the product off the main thread,
 * plus its subscription product when it is an issue. Its onPostExecute then either builds the
 * overview and tabs or shows the error state. Tab contents come from a per-tab factory and are
 * initialised in onTabChanged. release() tears down child views, cancels the task and closes both
 * products; it runs on the close button and again on detach.
 */
package com.bn.nook.shop.productdetails;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.shop.R;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.StyleUtilities;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.Usage;

/**
 * Handles clicks on the close button and on the pane itself, and tab switches for usage logging
 * and lazy init of tab contents.
 */
public class ProductDetailsView extends FrameLayout implements View.OnClickListener
                                                             , TabHost.OnTabChangeListener
{
    private static final String TAG = ProductDetailsView.class.getSimpleName();
    private final Activity mActivity;
    private final LayoutInflater mInflater;
    private final IBnCloudRequestHandler mCloudRequestHandler;
    private final ProductDetailsLayout mDetailsLayout;

    /**
     * Key for every product fetch and every Usage.log call made by this pane.
     */
    private String mEan;
    /**
     * Owned by this pane once onPostExecute stores it; closed and nulled in release().
     */
    private Product mProduct;
    /**
     * Only fetched when mProduct is a valid issue; otherwise stays null.
     */
    private Product mSubscriptionProduct;
    private TabHost mTabHost;

    private View mCloseBtn;
    private ProgressBar mLoadingSpinner;
    private View mServiceError;

    private OverviewView mOverviewView;
    private EditorialReviewsView mEditorialReviewsView;
    private CustomerReviewsView mCustomerReviewsView;
    private ScreenshotsView mScreenshotsView;

    /**
     * The latest load task; each getProductAndRefreshView call cancels and replaces it.
     */
    private GetProductAndRefreshViewTask mGetProductAndRefreshViewTask = null;

    /**
     * Written in doInBackground on a worker thread and read on the main thread, hence volatile.
     * True when only a locker copy of the product exists, which limits fillTabs to the overview
     * tab.
     */
    private volatile boolean mLockerOnlyMode = false;

    public ProductDetailsView(Activity activity, IBnCloudRequestHandler cloudRequestHandler,
            String ean, int productType, ProductDetailsLayout detailsLayout)
    {
        super(activity);

        mActivity = activity;
        mInflater = mActivity.getLayoutInflater();

        mCloudRequestHandler = cloudRequestHandler;

        mEan = ean;
        mDetailsLayout = detailsLayout;

        // Must run before the task starts, because onPostExecute uses the spinner and error views
        // that initViews looks up.
        initViews(productType);
        getProductAndRefreshView(false);
    }

    /**
     * Asynchronously loads the product and refreshes the view.
     * If onlyRefreshBadgeAndButton is true, then only the badge and buttons are refreshed.
     */
    public void getProductAndRefreshView(boolean onlyRefreshBadgeAndButton)
    {
        // If there is a pending async task to refresh, then cancel it
        if (mGetProductAndRefreshViewTask != null)
        {
            // cancel(false) lets a running doInBackground finish; its onPostExecute is skipped,
            // and products it fetched are closed by its own isCancelled check.
            mGetProductAndRefreshViewTask.cancel(false);
        }

        mGetProductAndRefreshViewTask = new GetProductAndRefreshViewTask(onlyRefreshBadgeAndButton);
        mGetProductAndRefreshViewTask.execute();
    }

    private void goToErrorScreen()
    {
        // check network connection
        if (!SystemUtils.isConnectedNoThrowable(mActivity))
        {
            // With no connection the pane opens the Wi-Fi dialog by intent action and finishes the
            // whole activity, instead of showing its error view.
            mActivity.startActivity(new Intent("com.android.settings.WIFI_DIALOG"));
            mActivity.finish();
        }
        else
        {
            // Indicate there has been an error
            mServiceError.setVisibility(View.VISIBLE);
        }
    }

    private void fillTabs()
    {
        // setup() has to be called before any addTab here.
        mTabHost = (TabHost) findViewById(R.id.tab_host);
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);
        // The overview tab is always added first, so index 0 selects it.
        addTab(R.string.pd_tab_lbl_overview);
        mTabHost.setCurrentTab(0);
        mTabHost.setVisibility(View.VISIBLE);

        if (!mLockerOnlyMode)
        {
            // Types 2 and 3 keep only the overview. Type 4 adds reviews and screenshots unless it
            // is a bundled app. Any other type adds reviews and starts an editorial fetch; its
            // listener adds the editorial tab only if results arrive.
            switch (mProduct.getProductType())
            {
                case 2:
                case 3:
                    break;
                case 4:
                    if (!mProduct.isBundledApp())
                    {
                        addTab(R.string.pd_tab_lbl_reviews);
                        addTab(R.string.pd_tab_lbl_screenshots);
                    }
                    break;
                default:
                    addTab(R.string.pd_tab_lbl_reviews);

                    mEditorialReviewsView = 
                            new EditorialReviewsView(getContext(), mProduct, mCloudRequestHandler,
                                    mEditorialReviewsOnCloudFetchListener);
                    mEditorialReviewsView.init();
            }
        }
    }

    private void initViews(int productType)
    {
        // Fixed pane size in pixels, applied through FrameLayout layout params.
        final int width = 576;
        final int height = 920;

        setLayoutParams(new FrameLayout.LayoutParams(width, height));

        // Type 4 uses the app layout. Both layouts need pd_progress, pd_load_error, pd_close and
        // tab_host, since these are looked up without null checks.
        if (productType == 4)
        {
            mInflater.inflate(R.layout.product_details_view_pane_app, this, true);
        }
        else
        {
            mInflater.inflate(R.layout.product_details_view_pane, this, true);
        }

        mLoadingSpinner = (ProgressBar) findViewById(R.id.pd_progress);
        mLoadingSpinner.setVisibility(View.VISIBLE);
        mLoadingSpinner.setIndeterminate(true);

        mServiceError = findViewById(R.id.pd_load_error);
        // Stays hidden until goToErrorScreen finds a connection but no valid product.
        mServiceError.setVisibility(View.INVISIBLE);

        mCloseBtn = findViewById(R.id.pd_close);
        mCloseBtn.setOnClickListener(this);

        // Registering a listener makes the pane clickable, so taps on empty areas are consumed
        // here and reach the default no-op case.
        setOnClickListener(this);
    }

    /**
     * The label's resolved string doubles as the tab tag. onTabChanged and goToCustomerReviews
     * match tabs by comparing against these same strings.
     */
    private void addTab(final int labelId)
    {
        TextView tv = (TextView)mInflater.inflate(
                R.layout.product_details_tab, mTabHost.getTabWidget(), false);

        tv.setText(labelId);

        TabHost.TabSpec spec =
                mTabHost.newTabSpec(getResources().getString(labelId)).setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag)
                    {
                        View response = null;

                        // Content is chosen by the label resource; an unknown label yields null
                        // content.
                        switch (labelId)
                        {
                            case R.string.pd_tab_lbl_overview:
                            {
                                response = mOverviewView;
                                break;
                            }
                            case R.string.pd_tab_lbl_reviews:
                            {
                                // A fresh CustomerReviewsView each time the factory runs; its
                                // colour type comes from the activity intent, default 0.
                                mCustomerReviewsView = new CustomerReviewsView(
                                        getContext(),
                                        mProduct,
                                        StyleUtilities.getColorType(mActivity.getIntent(), 0),
                                        mCloudRequestHandler);

                                response = mCustomerReviewsView;
                                break;
                            }
                            case R.string.pd_tab_lbl_editorial_reviews:
                            {
                                // Normally already created and fetched by fillTabs; this fallback
                                // builds one with no fetch listener.
                                if (mEditorialReviewsView == null)
                                {
                                    mEditorialReviewsView = 
                                            new EditorialReviewsView(getContext(), mProduct, mCloudRequestHandler, null);
                                }

                                response = mEditorialReviewsView;
                                break;
                            }
                            case R.string.pd_tab_lbl_screenshots:
                            {
                                mScreenshotsView = new ScreenshotsView(
                                        getContext(),
                                        mProduct,
                                        StyleUtilities.getColorType(mActivity.getIntent(), 0));

                                response = mScreenshotsView;
                                break;
                            }
                            default:
                                break;
                        }
                        return response;
                    }
                });

        spec.setIndicator(tv);
        mTabHost.addTab(spec);
    }

    public void refreshBadgeAndButtons()
    {
        // Does nothing until a load has shown a product; a failed first load builds no overview.
        if (mOverviewView != null)
        {
            mOverviewView.update(mProduct, mSubscriptionProduct);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.pd_close:
                // release() runs before removal; the detach that follows calls it again, which is
                // harmless because each field is nulled after being released.
                release();
                mDetailsLayout.removePane(this);

                Usage.log(mActivity, Usage.Shop__detail_exit_press, mEan);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        release();
        super.onDetachedFromWindow();
    }

    public void release()
    {
        if (mEditorialReviewsView != null)
        {
            mEditorialReviewsView.release();
            mEditorialReviewsView = null;
        }

        if (mOverviewView != null)
        {
            mOverviewView.release();
            mOverviewView = null;
        }

        if (mCustomerReviewsView != null)
        {
            mCustomerReviewsView.release();
            mCustomerReviewsView = null;
        }

        if (mGetProductAndRefreshViewTask != null)
        {
            // cancel(true) may interrupt the blocking fetch in doInBackground.
            mGetProductAndRefreshViewTask.cancel(true);
            mGetProductAndRefreshViewTask = null;
        }

        if (mProduct != null)
        {
            mProduct.close();
            mProduct = null;
        }

        if (mSubscriptionProduct != null)
        {
            mSubscriptionProduct.close();
            mSubscriptionProduct = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // Expand the touchable area for the close button
        View parent = (View) mCloseBtn.getParent().getParent();
        Rect r1 = new Rect();
        mCloseBtn.getHitRect(r1);
        // A negative inset grows the rectangle by 35 px on each side, e.g. a 40×40 hit rect
        // becomes 110×110. The delegate is rebuilt on every layout so it follows the button's
        // position.
        r1.inset(-35, -35);
        parent.setTouchDelegate(new TouchDelegate(r1, mCloseBtn));

    }

    private final EditorialReviewsView.OnCloudFetchListener mEditorialReviewsOnCloudFetchListener =
            new EditorialReviewsView.OnCloudFetchListener()
            {
                @Override
                public void onCloudFetchComplete(boolean hasResults)
                {
                    // The tab is added only if the pane is still on screen when the fetch
                    // finishes; otherwise the view is released here, since no tab will ever own
                    // it.
                    if (hasResults && isShown())
                    {
                        addTab(R.string.pd_tab_lbl_editorial_reviews);
                    }
                    else
                    {
                        // add tab never called, so release to free resources
                        if (mEditorialReviewsView != null)
                        {
                            mEditorialReviewsView.release();
                            mEditorialReviewsView = null;
                        }
                    }
                }
            };

    public String getEan()
    {
        return mEan;
    }

    @Override
    public void onTabChanged(String tabId)
    {
        // The factory has built the tab's content before this listener runs, so the init() calls
        // find their view set. A discussions tab is never added by this class, but it is logged if
        // present.
        if (tabId.equals(getResources().getString(R.string.pd_tab_lbl_reviews)))
        {
            Usage.log(mActivity, Usage.Shop__product_customerreview, mEan);
            mCustomerReviewsView.init();
        }
        else if (tabId.equals(getResources().getString(R.string.pd_tab_lbl_editorial_reviews)))
        {
            Usage.log(mActivity, Usage.Shop__product_editorialreview, mEan);
            mEditorialReviewsView.init();
        }
        else if (tabId.equals(getResources().getString(R.string.pd_tab_lbl_overview)))
        {
            Usage.log(mActivity, Usage.Shop__product_overview, mEan);
        }
        else if (tabId.equals(getResources().getString(R.string.pd_tab_lbl_discussions)))
        {
            Usage.log(mActivity, Usage.Shop__product_discussions, mEan);
        }
        else if (tabId.equals(getResources().getString(R.string.pd_tab_lbl_screenshots)))
        {
            Usage.log(mActivity, Usage.Shop__product_screenshots, mEan);
            mScreenshotsView.init();
        }
    }

    public ProductDetailsLayout getDetailsLayout()
    {
        return mDetailsLayout;
    }

    public void goToCustomerReviews()
    {
        // Needs mTabHost, which exists only after fillTabs ran; types 2 and 3 never get one.
        mTabHost.setCurrentTabByTag(getResources().getString(R.string.pd_tab_lbl_reviews));
    }

    private class GetProductAndRefreshViewTask extends
            AsyncTask<Void, Void, Pair<Product, Product>>
    {
        private final boolean onlyRefreshBadgeAndButton;

        private GetProductAndRefreshViewTask(boolean onlyRefreshBadgeAndButton)
        {
            this.onlyRefreshBadgeAndButton = onlyRefreshBadgeAndButton;
        }

        @Override
        protected Pair<Product, Product> doInBackground(Void... params)
        {
            // A null mProduct means first load. Otherwise the existing objects are requeried in
            // place and returned as the same references.
            Product product = mProduct;
            Product subscriptionProduct = mSubscriptionProduct;
            mLockerOnlyMode = false;
            if (product == null)
            {
                // Blocking network fetch; it must stay on the worker thread.
                product =
                        Products.newPurchasableProductFromEanBlocking(getContext(), mEan, mCloudRequestHandler, null);
                if (product.isValid())
                {
                    // Browse history records only products that loaded as purchasable and valid.
                    ShopProviderHelper.addBrowseHistoryItem(getContext().getContentResolver(), product.getEan());
                }
                else
                {
                    // An invalid purchasable product that is in the locker is swapped for the
                    // locker copy, and the pane switches to locker-only mode.
                    if (product.isInLocker())
                    {
                        product.close();
                        product =
                                Products.newLockerProductFromEanBlocking(getContext(), mEan);
                        mLockerOnlyMode = true;
                    }
                }
            }
            else
            {
                mProduct.requery();
            }

            // Issues also need their subscription product, fetched by the EAN the issue reports.
            if (product != null && product.isValid() && product.isIssue())
            {
                if (subscriptionProduct == null)
                {
                    subscriptionProduct =
                            Products.newPurchasableProductFromEanBlocking(getContext(), product.getSubscriptionEan(), mCloudRequestHandler, null);
                }
                else
                {
                    mSubscriptionProduct.requery();
                }
            }

            // onPostExecute does not run for a cancelled task, so the products it fetched are
            // closed here instead of being handed back. Requeried ones are still the view's own.
            if (isCancelled())
            {
                if (product != null && product != mProduct)
                {
                    product.close();
                }
                if (subscriptionProduct != null && subscriptionProduct != mSubscriptionProduct)
                {
                    subscriptionProduct.close();
                }
            }

            return new Pair<>(product, subscriptionProduct);
        }

        @Override
        protected void onPostExecute(Pair<Product, Product> products)
        {
            // The pane takes ownership here. On a refresh these are the same objects it already
            // held.
            mProduct = products.first;
            mSubscriptionProduct = products.second;
            // The spinner is hidden whether the load succeeded or failed.
            mLoadingSpinner.setVisibility(View.INVISIBLE);

            if (mProduct != null && mProduct.isValid())
            {
                mServiceError.setVisibility(View.INVISIBLE);

                if (onlyRefreshBadgeAndButton)
                {
                    // Only apply the new badge and buttons.
                    refreshBadgeAndButtons();
                }
                else
                {
                    // Each full load builds a new OverviewView bound to the current locker mode.
                    mOverviewView = new OverviewView(getContext(), mEan, ProductDetailsView.this, mCloudRequestHandler, mLockerOnlyMode);
                    mOverviewView.update(mProduct, mSubscriptionProduct);

                    if (mProduct.getProductType() == 2
                            || mProduct.getProductType() == 3)
                    {
                        // Types 2 and 3 get the overview inserted at child index 1 with no tabs at
                        // all.
                        addView(mOverviewView, 1);
                    }
                    else
                    {
                        fillTabs();
                    }

                    // Runs only on a full load, so badge-and-button refreshes do not show the
                    // dialog again.
                    checkDeclinedPurchase();
                }
            }
            else
            {
                // There was no available product
                goToErrorScreen();
            }

            // Logged after every completed load, including refreshes and failures.
            Usage.log(mActivity, Usage.Shop__detail_initial_shown, mEan);
        }
    }

    private void checkDeclinedPurchase()
    {
        final int purchaseStatus = mProduct.getPurchaseStatus();
        // Declined always triggers the dialog; disabled triggers it only for non-periodical
        // products.
        boolean showDeclinedDialog =
                (purchaseStatus == Product.PURCHASE_STATUS_DECLINED) ||
                (purchaseStatus == Product.PURCHASE_STATUS_DISABLED &&
                        !mProduct.isPeriodical());
        if (showDeclinedDialog)
        {
            final String title =
                    getContext().getString(R.string.dialog_error_purchase_declined_title);
            final String msg =
                    getContext().getString(R.string.dialog_error_purchase_declined_msg);
            LaunchUtils.launchErrorDialog(getContext(), title, msg, 0, "", null);
        }
    }
}

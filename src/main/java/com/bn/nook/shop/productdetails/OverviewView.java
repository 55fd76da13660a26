/*
 * Shows the overview tab of a product details pane: cover with badges, title and author lines,
 * publisher, rating, a content-type label, a row of action buttons, a wishlist checkbox, share,
 * manage and report actions, the synopsis and a related-titles drawer. The host calls update with
 * the product, which fills the one-time details through initialize on the first call and rebuilds
 * the badge and buttons on every call. A purchase/download/install callback is registered while
 * the view is attached to a window; it hides buttons or asks ProductDetailsView to reload the
 * product when a state changes. Archiving, deleting, the synopsis fetch and the wishlist lookups
 * and toggles run off the main thread and report back through toasts, the checkbox or a refresh.
 * Most handlers read mProduct, so update must have run before they are used.
 */
package com.bn.nook.shop.productdetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.PdiState;
import com.bn.nook.model.PurchaseDownloadInstallCallback;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.shop.R;
import com.bn.nook.shop.ReportProblemActivity;
import com.bn.nook.shop.common.cloud.WishListHelper;
import com.bn.nook.shop.common.util.ProductDetailsCloudExecutors;
import com.bn.nook.shop.common.util.ShopUtil;
import com.bn.nook.shop.widget.PurchaseFlowButton;
import com.bn.nook.shop.widget.RatingDrawable;
import com.bn.nook.shop.widget.RelatedTitlesSlidingDrawer;
import com.bn.nook.shop.widget.SampleFlowButton;
import com.bn.nook.util.AppsUtils;
import com.bn.nook.util.DateUtils;
import com.bn.nook.util.FileUtils;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.StyleUtilities;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.Usage;
import com.bn.nook.widget.ProductView;
import com.lorvoro.cloudcall.CloudRequestError;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The dynamic buttons from ProductDetailsUtil carry string resource ids as their view ids, which
 * is why onClick and the callback look them up and switch on R.string values next to the layout's
 * R.id values.
 */
public class OverviewView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = OverviewView.class.getSimpleName();

    private final Context mContext;
    private final ProductDetailsView mProductDetailsView;
    /**
     * Only one wishlist lookup is kept; a new one cancels the old one, and release cancels it.
     */
    private FetchWishlistStatusTask mFetchWishlistStatusTask = null;
    /**
     * The toggle in flight, cancelled when a newer toggle or a new lookup starts.
     */
    private ToggleWishlistTask mToggleWishlistTask = null;
    /**
     * Null until update is first called; almost every method reads it.
     */
    private Product mProduct;
    private Product mSubscriptionProduct;
    /**
     * Starts as the EAN the pane was opened with and is replaced by the full product's EAN when a
     * viewed sample's product is bought.
     */
    private String mEan;
    private final TextView mTitle, mAuthor, mOverviewDesc;
    private TextView mDetailsInfo;
    private final ProductView mCoverImage;
    private final TextView mRatingCount;
    private final LinearLayout mWishlistLayout;
    private final CheckBox mWishlist;
    private TextView mContentIndicator;
    private LinearLayout mButtonPanel;
    private Button mShareButton;
    private Button mManageButton;
    private ArchiverTask mArchiverTask;
    /**
     * Groups the rating count by locale, e.g. 1234 becomes "1,234" where the locale uses commas.
     */
    private final NumberFormat mNF;
    /**
     * When true, wishlist and share are hidden, no purchase callbacks are requested, related
     * titles are not loaded, and the product info string is not appended to the synopsis.
     */
    private final boolean mLockerOnlyMode;
    private RelatedTitlesSlidingDrawer mRelatedTitlesSlidingDrawer;
    private final IBnCloudRequestHandler mCloudRequestHandler;
    /**
     * Set only at the end of initialize, so title, details and synopsis are filled once per view
     * while buttons and badge refresh on every update.
     */
    private boolean mIsInitialized;
    /**
     * Width in pixels given to every button when the panel holds more than one view, or when the
     * single view is a Button.
     */
    private final int mDefaultButtonWidth;

    private final PurchaseDownloadInstallManager mPurchaseDownloadInstallMgr = PurchaseDownloadInstallManager
            .getInstance();
    private final PurchaseDownloadInstallCallback mPurchaseDownloadInstallCallback = new PurchaseDownloadInstallCallback() {
        @Override
        public void onStateChanged(String ean, PdiState state) {
            // Events for EANs set with setInterested in update arrive here; the handled states
            // either change button visibility directly or reload the whole pane.
            switch (state) {
            case APP_INSTALL_SUCCEEDED:
            case APP_INSTALL_FAILED:
            case APP_INSTALLING:
            case DOWNLOAD_SUCCEEDED:
                // These states change what is installed or stored on the device, so the details
                // view reloads the product and redraws rather than patching single buttons.
                mProductDetailsView.getProductAndRefreshView(true);
                break;
            case PURCHASE_REQUESTED:
                // The sample button goes away only when the purchase is for the product being
                // shown.
                if (mSampleFlowButton != null && mProduct.getEan().equals(ean))
                    mSampleFlowButton.setVisibility(View.GONE);
                // For a periodical subscription the buy button is hidden once its subscription EAN
                // is being purchased.
                if (mProduct.isPeriodical() && mProduct.isSubscription()
                        && mProduct.getSubscriptionEan().equals(ean) && mPurchaseFlowButton != null)
                    mPurchaseFlowButton.setVisibility(View.GONE);

                break;
            case PURCHASE_FAILED:
                // Puts the sample button back after any failed purchase, without checking the EAN.
                if (mSampleFlowButton != null)
                    mSampleFlowButton.setVisibility(View.VISIBLE);
                break;
            case PURCHASE_SUCCEEDED:
                // A completed purchase of this product makes its sample button and wishlist
                // pointless, so both are hidden.
                if (mProduct.getEan().equals(ean)) {
                    if (mSampleFlowButton != null)
                        mSampleFlowButton.setVisibility(View.GONE);
                    mWishlistLayout.setVisibility(View.GONE);
                }
                // When viewing a sample whose full product was just bought, mEan switches to that
                // product's EAN and the pane reloads; the inequality check stops a second event
                // for the same EAN from reloading again.
                if (mProduct.isSample() && mProduct.getProductEan().equals(ean)
                        && !ean.equals(mEan)) {
                    mEan = ean;
                    mProductDetailsView.getProductAndRefreshView(true);
                }
                break;
            case DOWNLOAD_FAILED: {
                // A tapped download button had its id swapped to btn_downloading, so it is found
                // by that id; giving it back the download id and label lets onClick treat the next
                // tap as a new download.
                final TextView button = (TextView) findViewById(R.string.btn_downloading);
                if (button != null) {
                    button.setText(R.string.btn_download);
                    button.setId(R.string.btn_download);
                    button.setEnabled(true);
                }
                break;
            }
            case DOWNLOAD_REQUESTED:
            case DOWNLOADING:
                // Mirrors the change onClick makes to a tapped download button, for downloads
                // started elsewhere.
                updateButtonDownloading();
                break;
            default:
                break;
            }
        }
    };


    /**
     * Returns a status code that onPostExecute turns into a toast and follow-up work: 1 archived,
     * -1 archive failed, 2 unarchived, -2 unarchive failed.
     */
    private class ArchiverTask extends AsyncTask<Boolean, Void, Integer> {
        @Override
        protected Integer doInBackground(Boolean... params) {
            boolean archived = params[0];

            String ean;
            // A sample is archived under its sample EAN; everything else under the product EAN.
            if (mProduct.isSample()) {
                ean = mProduct.getSampleEan();
            } else {
                ean = mProduct.getEan();
            }

            // The flag update runs on the background thread; the file deletion and broadcast for
            // archiving wait until onPostExecute on the main thread.
            boolean result = Products.updateArchived(getContext(), ean, archived);

            if (archived) {
                return result ? 1 : -1;
            } else {
                // unarchiving
                if (result) {
                    Usage.log(getContext(), Usage.Shop__product_unarchive, ean);
                    // For unarchiving the usage log and library sync happen here in the
                    // background; for archiving they happen in onPostExecute after the local copy
                    // is removed.
                    CloudUtils.syncLibraryCategory(getContext());
                    return 2;
                } else {
                    return -2;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            String ean;
            if (mProduct.isSample()) {
                ean = mProduct.getSampleEan();
            } else {
                ean = mProduct.getEan();
            }

            switch (status) {
                case 1: { // Archiving succeeded
                    if (mProduct.isApp()) {
                        // delete any app via app inst/uninst svc
                        String appPackage = mProduct.getAppPackageName();
                        // Apps are removed through the uninstall intent instead of deleting a
                        // file.
                        AppsUtils.sendUninstallIntent(getContext(), appPackage, true);
                    } else {
                        // Delete original epub or pdf (non-apks) file directly here rather than via
                        // app inst/uninst svc
                        String filepath = mProduct.getLocalFilePath();
                        // Other content is deleted from its local path, and the broadcast passes
                        // the EAN and that path so listeners for the delete action can drop the
                        // item.
                        FileUtils.deleteFile(filepath);
                        Intent i = new Intent("com.bn.nook.intent.action.sync.delete");
                        i.putExtra("com.bn.nook.intent.extra.sync.delete.ean", ean);
                        i.putExtra("com.bn.nook.intent.extra.sync.delete.path", filepath);
                        getContext().sendBroadcast(i);
                    }
                    Usage.log(getContext(), Usage.Shop__product_archive, ean);
                    CloudUtils.syncLibraryCategory(getContext());
                    Toast.makeText(getContext(), R.string.archive_success, Toast.LENGTH_LONG).show();
                    break;
                }
                case -1: { // Archiving failed
                    Toast.makeText(getContext(), R.string.archive_err, Toast.LENGTH_LONG).show();
                    break;
                }
                case 2: { // Unarchiving succeeded
                    Toast.makeText(getContext(), R.string.unarchive_success, Toast.LENGTH_LONG)
                            .show();
                    // Only non-preorders are downloaded again after unarchiving.
                    if (!mProduct.isPreorder()) {
                        // If the item is a preorder, don't try to download it. Otherwise do.
                        try{
                           // Any exception from the download request is dropped, so the toast
                           // already shown and the refresh below still happen.
                           CloudUtils.sendDownloadIntent(getContext(), ean,
                                                 mProduct.getProductType());
                        }catch(Exception e){
                        }

                    }
                    break;
                }
                case -2: { // Unarchiving failed
                    Toast.makeText(getContext(), R.string.unarchive_err, Toast.LENGTH_LONG).show();
                    break;
                }
            }
            // Runs for every status, so the pane reflects the archive flag whether the update
            // worked or not; it does not run if the task was cancelled.
            mProductDetailsView.getProductAndRefreshView(true);
        }
    }

    /**
     * Keeps the checkbox disabled from the start of the toggle until its cloud request has
     * finished, so the user cannot start a second toggle through the checkbox meanwhile.
     */
    public class ToggleWishlistTask extends WishListHelper.AbstractToggleWishListTask {
        public ToggleWishlistTask(Context context, IBnCloudRequestHandler cloudRequestHandler,
                String ean, boolean add) {
            super(context, cloudRequestHandler, ean, add);
        }

        @Override
        protected void onPreExecute() {
            mWishlist.setEnabled(false);
        }

        @Override
        protected void onPostCloudRequest() {
            mWishlist.setEnabled(true);
        }
    }

    /**
     * Fetches the long synopsis from the cloud; main_post hides the progress spinner, and the
     * response or error fills the description.
     */
    private class SynopsisExecutor extends ProductDetailsCloudExecutors.ProductSynopsisExecutor {

        public SynopsisExecutor(IBnCloudRequestHandler cloudRequestHandler, String ean) {
            super(cloudRequestHandler, ean);
        }

        @Override
        protected void main_post() {
            // Hides the spinner that initialize showed before starting this request.
            findViewById(R.id.synopsis_progress).setVisibility(View.GONE);
        }

        @Override
        protected void main_processError(CloudRequestError cre) {
            // Results that arrive after the view has left the window are dropped without updating
            // the text. A view only hidden behind another tab or pane takes them.
            if (OverviewView.this.isAttachedToWindow()) {
                // On error the description falls back to the short synopsis with an ellipsis; if
                // that is empty the description stays hidden, as initialize left it.
                if (mProduct.isValid() && !TextUtils.isEmpty(mProduct.getShortSynopsis())) {
                    // fall back to short synopsis
                    updateOverviewText(mProduct.getShortSynopsis() + "...");
                }
            }
        }

        @Override
        protected void main_processResponse(ProductInfo.ProductSynopsisResponseV1 psr) {
            if (OverviewView.this.isAttachedToWindow()) {
                if (mProduct.isValid() == false)
                    return;

                // The synopsis is written to the products table even if it turns out empty after
                // HTML preparation below.
                String synopsis = psr.getSynopsis();
                // Cache the synopsis to the table so we don't need to
                // fetch it again.
                ContentValues cv = new ContentValues();
                cv.put("long_synopsis", synopsis);
                // The row is matched by _id equal to the product EAN, even when the request was
                // made with the purchasable EAN.
                mContext.getContentResolver().update(ShopItems.Products.CONTENT_URI, cv,
                        "_id=?", new String[] { String.valueOf(mProduct.getEan()) });

                String txt = FormatUtils.prepareHtmlText(synopsis);
                // If HTML preparation leaves nothing, the short synopsis plus an ellipsis is shown
                // instead.
                if (TextUtils.isEmpty(txt)) {
                    txt = mProduct.getShortSynopsis() + "...";
                }
                updateOverviewText(txt);
            }
        }
    }

    /**
     * Inflates the overview layout into this frame and wires listeners for the fixed views;
     * nothing product-specific happens until update is called.
     */
    public OverviewView(Context context, String ean, ProductDetailsView productDetailsView,
            IBnCloudRequestHandler cloudRequestHandler, boolean lockerOnlyMode) {
        super(context);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEan = ean;
        mContext = context;
        mNF = NumberFormat.getIntegerInstance();
        mCloudRequestHandler = cloudRequestHandler;
        mLockerOnlyMode = lockerOnlyMode;
        mProductDetailsView = productDetailsView;

        inflater.inflate(R.layout.product_details_tab_overview, this, true);

        mTitle = (TextView) findViewById(R.id.pd_title);
        mAuthor = (TextView) findViewById(R.id.pd_author);
        mOverviewDesc = (TextView) findViewById(R.id.pd_overview_tab_text);
        mDetailsInfo = (TextView) findViewById(R.id.details_info);

        mCoverImage = (ProductView) findViewById(R.id.pd_cover_image);
        // Default shadow for the cover; updateBadge replaces it for apps.
        mCoverImage.setShadowType(1);

        mRatingCount = (TextView) findViewById(R.id.ratingCount);
        mRatingCount.setOnClickListener(this);

        mWishlistLayout = (LinearLayout) findViewById(R.id.btn_wishlist);
        mWishlistLayout.setOnClickListener(this);
        mWishlist = (CheckBox) findViewById(R.id.checkbox_wishlist);
        mContentIndicator = (TextView) findViewById(R.id.contentIdIndicator);
        mButtonPanel = (LinearLayout) findViewById(R.id.variable_button_panel);

        mShareButton = (Button) findViewById(R.id.btn_share);
        mShareButton.setOnClickListener(this);
        mManageButton = (Button) findViewById(R.id.btn_manage);
        mManageButton.setOnClickListener(this);
        findViewById(R.id.report_problem).setOnClickListener(this);

        mRelatedTitlesSlidingDrawer = (RelatedTitlesSlidingDrawer) findViewById(R.id.related_titles_drawer);
        // Opening the related-titles drawer is only logged; its content is set up in update.
        mRelatedTitlesSlidingDrawer.setOnDrawerOpenListener(mDrawerOpenListener);

        // Read once here because every button layout in updateButtons reuses it.
        mDefaultButtonWidth = getContext().getResources().getDimensionPixelSize(
                R.dimen.shop_button_large_width);
    }

    /**
     * Must be called before the view is used, and again whenever the product or its subscription
     * product changes.
     */
    public void update(Product product, Product subscriptionProduct) {
        mProduct = product;
        mSubscriptionProduct = subscriptionProduct;

        // The callback is given mEan together with the paired EAN: the full product's EAN when a
        // sample is shown, otherwise the sample EAN.
        if (!mLockerOnlyMode) {
            if (mProduct.isSample())
                mPurchaseDownloadInstallCallback.setInterested(mEan, mProduct.getProductEan());
            else
                mPurchaseDownloadInstallCallback.setInterested(mEan, mProduct.getSampleEan());
        }


        // overview
        if (!mIsInitialized) {
            // initialize itself calls fillGeneralDetails, which already runs updateButtons and
            // updateBadge, so on the first call both run twice.
            initialize();
        }
        updateBadge();
        updateButtons();

        if (!mLockerOnlyMode) {
            // The drawer content is a RelatedTitlesView that fetches related products; its
            // listener decides whether the drawer is shown.
            RelatedTitlesView rtv = (RelatedTitlesView) mRelatedTitlesSlidingDrawer.getContent();
            rtv.init(mProduct,
                     mProductDetailsView.getDetailsLayout(),
                     mCloudRequestHandler,
                     mRelatedTitlesOnCloudFetchListener);
        }
    }

    /**
     * Builds the cover badge from the product each time, so download progress and lending state
     * follow the latest product.
     */
    private void updateBadge() {
        final BadgeInfo.Builder badgeInfoBuilder = new BadgeInfo.Builder().showDownloadProgress()
                .showTitleAuthorIfImageIsUnavailable().showLendingInfo().showStandardBadgeInfo()
                .showMagnificationBadge();
        if (!mLockerOnlyMode) {
            // The read-in-store badge is only considered outside locker-only mode.
            badgeInfoBuilder.showReadInStore(ShopUtil.isReadableInStore(mProduct));
        }
        // Apps are shown without a cover shadow.
        if (mProduct.isApp()) {
            // Apps get shadow type 0; no branch sets the shadow back for other products.
            mCoverImage.setShadowType(0);
        }
        mCoverImage.setBadgeInfo(badgeInfoBuilder.create(mProduct));
    }

    /**
     * Fills the one-time parts of the tab: general details, app details and the synopsis, which
     * comes from the stored long synopsis, the short one when offline, or a cloud fetch.
     */
    private void initialize() {
        fillGeneralDetails();

        if (mProduct.isApp()) {
            StringBuilder extrasInfo = new StringBuilder();
            // App details are built as HTML, sections separated by blank lines, and converted once
            // with Html.fromHtml at the end.
            extrasInfo.append(mProduct.getTitle()).append("<br /><br />");

            // Trial terms appear only outside locker mode, for non-bundled apps that have a
            // sample.
            if (!mLockerOnlyMode && !mProduct.isBundledApp()
                    && ProductDetailsUtil.hasSample(mProduct)) {
                extrasInfo.append("<b>Free Trial Terms</b><br />")
                        .append(getContext().getResources().getString(R.string.free_trial_terms))
                        .append("<br /><br />");
            }

            if (!TextUtils.isEmpty(mProduct.getAgeRange())) {
                extrasInfo.append("<b>Ages: </b>").
                        append(mProduct.getAgeRange()).append("<br /><br />");
            }

            if (!TextUtils.isEmpty(mProduct.getAuthor())) {
                // The report-problem link is shown only for apps that list a developer.
                findViewById(R.id.report_problem).setVisibility(View.VISIBLE);
                extrasInfo.append("<b>Developer</b><br />")
                        .append(mProduct.getAuthor()).append("<br />");
                if (!TextUtils.isEmpty(mProduct.getAppSupportUrl())) {
                    extrasInfo.append(mProduct.getAppSupportUrl()).append("<br />");
                }
                if (!TextUtils.isEmpty(mProduct.getAppSupportEmail())) {
                    extrasInfo.append(mProduct.getAppSupportEmail()).append("<br />");
                }
            }
            final String versionDate = mProduct.getAppVersionDate();
            if (!TextUtils.isEmpty(versionDate)) {
                extrasInfo.append("<br /><b>Release Date: </b>").
                        append(versionDate).append("<br />");
            }
            mDetailsInfo.setText(Html.fromHtml(extrasInfo.toString()));
        }

        final View progress = findViewById(R.id.synopsis_progress);

        if (!mLockerOnlyMode
                && ProductDetailsUtil.isValid(mProduct.getLongSynopsis()) == true) {
            progress.setVisibility(View.GONE);
            updateOverviewText(FormatUtils.prepareHtmlText(mProduct.getLongSynopsis()));
        } else if (!SystemUtils.isConnectedNoThrowable(getContext())) {
            progress.setVisibility(View.GONE);
            updateOverviewText(FormatUtils.prepareHtmlText(ProductDetailsUtil
                    .ellipsizeText(mProduct.getShortSynopsis())));
        } else {
            progress.setVisibility(View.VISIBLE);
            // The description stays hidden until SynopsisExecutor shows a result or falls back.
            mOverviewDesc.setVisibility(View.GONE);
            // The purchasable EAN is preferred for the request, with the product EAN when it is
            // empty.
            String ean = mProduct.getPurchaseableEan();
            if (TextUtils.isEmpty(ean)) {
                ean = mProduct.getEan();
            }
            new SynopsisExecutor(mCloudRequestHandler, ean).execute();
        }

        mIsInitialized = true;
    }

    /**
     * Used when the product's content is not supported: wishlist and share are hidden and tapping
     * the rating no longer opens reviews.
     */
    private void disableUnsupportedActions() {
        mWishlistLayout.setVisibility(View.GONE);
        mRatingCount.setOnClickListener(null);
        mShareButton.setVisibility(View.GONE);
    }

    /**
     * Shows the description; empty text becomes the not-available string, and otherwise the
     * trimmed text gets the product info string after a blank line unless in locker-only mode.
     */
    private void updateOverviewText(String txt) {
        mOverviewDesc.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(txt)) {
            mOverviewDesc.setText(R.string.pd_not_available);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(txt.trim());
            if (!mLockerOnlyMode) {
                sb.append("\n\n").append(ProductDetailsUtil.getProductInfoString(getContext(), mProduct));
            }
            mOverviewDesc.setText(sb);
        }
    }

    /**
     * Fills title, author lines, publisher, rating and content label; periodicals take their own
     * details path and hide rating and author.
     */
    private void fillGeneralDetails() {
        updateButtons();
        updateBadge();
        mTitle.setText(mProduct.getTitle());
        if (mProduct.isPeriodical()) {
            fillPeriodicalDetails();
        } else if (mProduct.isApp()) {
            if (mProduct.isBundledApp()) {
                // Bundled apps show no rating line.
                mRatingCount.setVisibility(View.GONE);
            }
            // App author line holds developer and version on separate lines, each only when
            // present.
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(mProduct.getAuthor())) {
                sb.append("Developer: ");
                sb.append(mProduct.getAuthor()).append("\n");
            }
            if (!TextUtils.isEmpty(mProduct.getAppVersionString())) {
                sb.append("Version: ").append(mProduct.getAppVersionString());
            }
            mAuthor.setText(sb.toString());
        } else {
            mAuthor.setText(mProduct.getAuthor());
        }

        // Publisher text
        final TextView publisherTextView = (TextView) findViewById(R.id.publisher_text);
        // Apps show no publisher line; other products always show it, with the publication date
        // only when it is positive.
        if (mProduct.isApp()) {
            publisherTextView.setVisibility(View.GONE);
        } else {
            final long pubDate = mProduct.getPublicationDate();
            String text = getContext().getResources().getString(R.string.pd_publisher_text,
                    mProduct.getPublisher())
                    + "\n";
            if (pubDate > 0) {
                text += getContext().getResources().getString(
                        R.string.pd_pubdate_text,
                        DateUtils.getFormattedDateString(mProduct.getPublicationDate(),
                        		false, false, true));
            }
            publisherTextView.setText(text);
        }

        // Rating string
        final int ratingCount = mProduct.getRatingCount();
        RatingDrawable rating = new RatingDrawable(getContext(), R.drawable.rate_star_big_on,
                R.drawable.rate_star_small_off, R.drawable.rate_star_small_half, 25);
        rating.setRating(mProduct.getRating());
        String reviewString = mContext.getResources().getQuantityString(
                R.plurals.numberOfRatings, ratingCount);
        // With two or more ratings the count and average are shown, e.g. 1234 ratings at 3.66 give
        // "(1,234 <plural text> / 3.7 average)", since %.2g keeps two significant digits.
        if (ratingCount > 1) {
            mRatingCount.setText("(" + mNF.format(ratingCount) + " " + reviewString + " / " + String
                    .format("%.2g", mProduct.getRating()) + " average)");
        } else if (ratingCount == 1) {
            mRatingCount.setText("(" + reviewString + " / " + String.format("%.2g", mProduct.getRating())
                    + " average)");
        }
        mRatingCount.setCompoundDrawablesWithIntrinsicBounds(rating, null, null, null);

        // Content Id. Icons next to the rating.
        String formatCode = mProduct.getFormatCode();
        // The format codes map to labels as listed; the app and comic labels apply only when no
        // format code matches.
        if ("K2".equals(formatCode)) {
            addContentIdView(R.drawable.content_id_readtome_icon, "read to me");
        } else if ("K3".equals(formatCode)) {
            addContentIdView(R.drawable.content_id_readandplay_icon, "read and play");
        } else if ("K5".equals(formatCode)) {
            addContentIdView(R.drawable.content_id_enhanced_icon, "enhanced");
        } else if (mProduct.isApp()) {
            addContentIdView(R.drawable.content_id_nook_app_icon, "NOOK app");
        } else if (mProduct.isComic()) {
            addContentIdView(R.drawable.content_id_comic_icon, "NOOK Comics");
        } else {
            mContentIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Shows delivery frequency and current issue when known, plus trial and price lines for
     * non-subscribers outside locker-only mode.
     */
    private void fillPeriodicalDetails() {
        mRatingCount.setVisibility(View.GONE);
        mAuthor.setVisibility(View.GONE);

        final TextView publicationDetailsTV = (TextView) findViewById(R.id.pd_periodical_details);
        final SpannableStringBuilder ssb = new SpannableStringBuilder();

        final String deliveryFrequency = mProduct.getDeliveryFrequency();
        // Frequency is skipped only when null, while the issue date is skipped when null or empty.
        if (deliveryFrequency != null) {
            setPeriodicalDetailsField("Delivered: ", ssb);
            ssb.append(deliveryFrequency);
            ssb.append("\n");
        }
        if (!TextUtils.isEmpty(mProduct.getDateOfCurrentIssue())) {
            setPeriodicalDetailsField("Current issue: ", ssb);
            ssb.append(mProduct.getDateOfCurrentIssue());
            ssb.append("\n\n");
        }

        if (!mLockerOnlyMode && !mProduct.isSubscribed()) {
            // Prices are formatted in the default locale's currency.
            final NumberFormat nf = NumberFormat.getCurrencyInstance();
            setPeriodicalDetailsField("Free Trial Subscription:", ssb);
            ssb.append(" Available For New Customers\n");
            setPeriodicalDetailsField("Monthly Subscription Price: ", ssb);
            ssb.append(Product.getPriceString(nf, mProduct.getSubscriptionPrice()));
            ssb.append('\n');
            setPeriodicalDetailsField("Current Issue Price: ", ssb);
            ssb.append(Product.getPriceString(nf, mProduct.getIssuePrice()));
        }
        publicationDetailsTV.setText(ssb, TextView.BufferType.SPANNABLE);
        publicationDetailsTV.setVisibility(View.VISIBLE);
    }

    /**
     * Appends a bold, colored label; the spans cover only the label because EXCLUSIVE_EXCLUSIVE
     * keeps text appended afterwards unstyled.
     */
    private void setPeriodicalDetailsField(String field, SpannableStringBuilder ssb) {
        final int i = ssb.length();
        ssb.append(field);
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.product_details_periodical_text_field)),
                      i, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), i, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Shows the content label with its icon on the left and 5 pixels of padding.
     */
    private void addContentIdView(int resDrawableId, String text) {
        mContentIndicator.setVisibility(View.VISIBLE);
        mContentIndicator.setText(text);
        mContentIndicator.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources()
                .getDrawable(resDrawableId), null, null, null);
        mContentIndicator.setCompoundDrawablePadding(5);
    }

    /**
     * Cancels any earlier lookup and any pending toggle before starting a new lookup, so an old
     * result cannot overwrite the checkbox for the current product.
     */
    private void fetchWishlistData() {
        if (mFetchWishlistStatusTask != null) {
            mFetchWishlistStatusTask.cancel(true);
        }
        if (mToggleWishlistTask != null) {
            mToggleWishlistTask.cancel(true);
        }
        mFetchWishlistStatusTask = new FetchWishlistStatusTask(mProduct.getPurchaseableEan());
        mFetchWishlistStatusTask.execute();
    }
    /**
     * Set by updateButtons from the views it adds; the callback and the touch interception use
     * them and must handle null.
     */
    private PurchaseFlowButton mPurchaseFlowButton;
    private SampleFlowButton mSampleFlowButton;
    /**
     * Rebuilds the action panel from scratch and sets visibility and placement of wishlist, manage
     * and share.
     */
    private void updateButtons() {
        if (mButtonPanel != null) {
            mButtonPanel.removeAllViews();
        }

        // Cleared before the rebuild so no reference to a removed button survives when the new set
        // lacks that type.
        mPurchaseFlowButton = null;
        mSampleFlowButton = null;

        List<View> buttons = ProductDetailsUtil.getButtons(getContext(), this, mProduct,
                mSubscriptionProduct, mLockerOnlyMode);
        for (int i = 0; i < buttons.size(); i++) {
            View b = buttons.get(i);
            if (b instanceof PurchaseFlowButton)
                mPurchaseFlowButton = (PurchaseFlowButton) b;
            else if (b instanceof SampleFlowButton)
                mSampleFlowButton = (SampleFlowButton) b;
            LinearLayout.LayoutParams lp;
            // Several views, or a single Button, get the fixed width; a lone non-Button view fills
            // the row. With two views both get mDefaultButtonWidth and the second a 20 pixel left
            // margin.
            if (b instanceof Button || buttons.size() > 1) {
                lp = new LinearLayout.LayoutParams(mDefaultButtonWidth,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            } else {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            if (i > 0) {
                lp.setMargins(20, 0, 0, 0);
            }
            lp.gravity = Gravity.CENTER_VERTICAL;
            b.setLayoutParams(lp);
            mButtonPanel.addView(b);
        }

        if (mProduct.isContentSupported()) {
            // Wishlist is hidden in locker-only mode and for items that cannot be bought or are
            // free; otherwise its state is looked up again on every update.
            if (mLockerOnlyMode || !mProduct.isPurchasable() || mProduct.isFree()) {
                // Hide wishlist buttons
                mWishlistLayout.setVisibility(View.GONE);
            } else {
                // show wishlist buttons
                mWishlistLayout.setVisibility(View.VISIBLE);
                fetchWishlistData();
            }

            // Manage appears for archivable or user-deletable items, but never for subscriptions.
            if ((mProduct.isArchivable() || mProduct.isUserDeletable())
                    && !mProduct.isSubscription()) {
                mManageButton.setVisibility(View.VISIBLE);
            } else {
                mManageButton.setVisibility(View.GONE);
            }

            if (mLockerOnlyMode || mProduct.isBundledApp()) {
                mShareButton.setVisibility(View.GONE);
            } else {
                mShareButton.setVisibility(View.VISIBLE);
            }

            // An archived non-sample hides the wishlist even though a lookup may already have
            // started above.
            if (mProduct.isArchived() && !mProduct.isSample()) {
                mWishlistLayout.setVisibility(View.GONE);
            }

            // For apps, move the wishlist button to the second row when the manage button is hidden,
            // otherwise keep it in the main button panel.
            LinearLayout buttonPanel = (LinearLayout) findViewById(R.id.button_panel);
            LinearLayout secondRowButtons = (LinearLayout) findViewById(R.id.second_buttons_row);
            if (mProduct.isApp()) {
                if (mManageButton.getVisibility() != View.VISIBLE
                        && mWishlistLayout.getVisibility() == View.VISIBLE) {
                    if (mWishlistLayout.getParent() != secondRowButtons) {
                        buttonPanel.removeView(mWishlistLayout);
                        secondRowButtons.addView(mWishlistLayout, 2);
                        LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) mWishlistLayout.getLayoutParams();
                        lps.setMargins(0, 0, 0, 0);
                    }
                } else {
                    if (mWishlistLayout.getParent() != buttonPanel) {
                        secondRowButtons.removeView(mWishlistLayout);
                        buttonPanel.addView(mWishlistLayout, 4);
                        LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) mWishlistLayout.getLayoutParams();
                        lps.setMargins(0, 15, 0, 0);
                    }
                }
            }
        } else {
            // None of the wishlist, manage or share rules above run for unsupported content.
            disableUnsupportedActions();
        }
    }

    /**
     * Handles taps on the fixed views by R.id and on the dynamic buttons by the string resource id
     * they carry.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ratingCount:
                mProductDetailsView.goToCustomerReviews();
                break;
            case R.id.btn_share:
                // Sharing a sample shares the full product's EAN.
                String ean = mProduct.isSample() ? mProduct.getProductEan() : mEan;

                LaunchUtils.launchSocial(
                        mContext,
                        ean,
                        StyleUtilities.getColorType(((Activity) mContext).getIntent(),
                                0), "product_details");
                break;
            case R.id.btn_manage:
                launchManageDialog();
                break;
            case R.id.report_problem:
                mContext.startActivity(new Intent(mContext, ReportProblemActivity.class)
                        .putExtra("product_details_ean", mEan));
                break;
            case R.id.btn_wishlist:
                mWishlist.performClick();
                break;
            case R.string.btn_open:
                LaunchUtils.launchApp(mContext, mProduct.getAppPackageName());
                break;
            case R.string.btn_install:
            case R.string.btn_download:
                // The tapped button's id is swapped to btn_downloading, so another tap no longer
                // matches this case and the DOWNLOAD_FAILED handler can find it.
                CloudUtils.sendDownloadIntent(mContext, mEan, mProduct.getProductType());

                // we need to update the button to say it's being downloaded.
                ((TextView)v).setText(R.string.btn_downloading);
                v.setId(R.string.btn_downloading);
                v.setEnabled(false);
                break;
            case R.string.btn_read:
            case R.string.btn_read_sample:
            case R.string.btn_read_current_issue:
                doLaunchReader(v.getId());
                break;
            case R.string.btn_lendme:
                LaunchUtils.launchLendingActivity(mContext, mProduct.getEan(),
                        StyleUtilities.getColorType(((Activity) mContext).getIntent(),
                                0), "product_details");
                break;
            case R.string.btn_respond_offer:
                // Launch the receive offer activity
                LaunchUtils.launchLendMeReceiverActivity(mContext, mEan, 0);
                // After launching the lending flow the details pane removes itself.
                mProductDetailsView.getDetailsLayout().removePane(mProductDetailsView);
                break;
            case R.string.btn_lendme_purchase:
                // Launch purchase activity
                LaunchUtils.launchLendMePurchaseActivity(mContext, mEan, 0);
                mProductDetailsView.getDetailsLayout().removePane(mProductDetailsView);
                break;
        }
    }

    /**
     * Chooses the EAN to open: the issue EAN for the current-issue button when set, the sample EAN
     * for a shown sample, otherwise the product EAN; the file path always comes from mProduct.
     */
    private void doLaunchReader(final int buttonId) {
        String ean = mProduct.getEan();

        // determine which ean to launch the reader with
        if (buttonId == R.string.btn_read_current_issue && !TextUtils.isEmpty(mProduct.getIssueEan())) {
            ean = mProduct.getIssueEan();
        } else if (buttonId == R.string.btn_read_sample){
            if (mProduct.isSample()) {
                ean = mProduct.getSampleEan();
            } else {
                ean = mProduct.getEan();
            }
        }
        // A new item triggers a refresh of the pane before the reader is launched.
        if (mProduct.isNew()) {
            mProductDetailsView.getProductAndRefreshView(true);
        }
        // Launch the default reader
        if (FileUtils.doesFileExist(mProduct.getLocalFilePath())) {
            ReaderUtils.launchReader(mContext, ean,
                        mProduct.getLocalFilePath(), mProduct.getProductType(),
                        mProduct.getLauncherType(), mProduct.getCoverImageUri(),
                        false
            );
            // Usage is logged under the product EAN, whichever EAN was opened.
            Usage.log(mContext, Usage.Shop__product_read, mProduct.getEan());
        } else {
            Toast.makeText(mContext, R.string.error_launch_reader, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // The callback is live only while attached; onDetachedFromWindow undoes this through
        // release.
        mPurchaseDownloadInstallMgr.registerCallback(mContext, mPurchaseDownloadInstallCallback);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    /**
     * Unregisters the callback and cancels the wishlist lookup; toggle, archive and delete tasks
     * keep running.
     */
    public void release() {
        mPurchaseDownloadInstallMgr.unregisterCallback(mPurchaseDownloadInstallCallback);

        if (mFetchWishlistStatusTask != null) {
            mFetchWishlistStatusTask.cancel(true);
        }
    }

    /**
     * Finds the button by its download id; if it was already swapped or no such button exists,
     * nothing happens.
     */
    void updateButtonDownloading() {
        final TextView button = (TextView) findViewById(R.string.btn_download);
        if (button != null) {
            button.setText(R.string.btn_downloading);
            button.setId(R.string.btn_downloading);
            button.setEnabled(false);
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A touch outside the buy and close buttons cancels the purchase confirmation.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mPurchaseFlowButton != null && mPurchaseFlowButton.isOnConfirm()) {
            Rect buyButtonRect = new Rect();
            mPurchaseFlowButton.getHitRect(buyButtonRect);
            int[] buyButtonLoc = new int[2];
            ((View)mPurchaseFlowButton.getParent()).getLocationOnScreen(buyButtonLoc);
            buyButtonRect.offset(buyButtonLoc[0],buyButtonLoc[1]);
            // The close button is looked up from the root view because it lies outside this view.
            final View closeBtn = getRootView().findViewById(R.id.pd_close);
            final Rect hitRect = new Rect();
            closeBtn.getHitRect(hitRect);
            final int[] location = new int[2];
            ((View)closeBtn.getParent()).getLocationOnScreen(location);
            hitRect.offset(location[0], location[1]);
            if (!buyButtonRect.contains((int) ev.getRawX(), (int) ev.getRawY())
                    && !hitRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                // Returning true consumes the press, so the view under the finger does not also
                // react.
                mPurchaseFlowButton.setConfirmState(false).updateButtonState();
                return true;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Offers archive or unarchive, never both, plus delete when the item is user-deletable.
     */
    private void launchManageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        final List<String> optionsMenuItems = new ArrayList<String>(2);
        String archive = getContext().getString(R.string.archive);
        String unarchive = getContext().getString(R.string.unarchive);
        String delete = getContext().getString(R.string.delete);

        if (mProduct.isArchivable()) {
            optionsMenuItems.add(archive);
        } else if (mProduct.isArchived()) {
            optionsMenuItems.add(unarchive);
        }

        if (mProduct.isUserDeletable()) {
            optionsMenuItems.add(delete);
        }

        builder.setItems(optionsMenuItems.toArray(new String[1]),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String option = optionsMenuItems.get(item);
                        // The choice is re-read from the product at tap time: archivable goes
                        // through the confirmation dialog, otherwise it unarchives at once.
                        if (option.equals(archive) || option.equals(unarchive)) {
                            if (mProduct.isArchivable()) {
                                launchArchiveDialog();
                            } else {
                                updateArchived(false);
                            }
                        } else if (option.equals(delete)) {
                            launchDeleteDialog();
                        }
                    }
                });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Archiving happens only after OK; cancel closes the dialog.
     */
    private void launchArchiveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.archive).setMessage(R.string.archive_dialog_msg);
        builder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        updateArchived(true);
                    }
                });
        builder.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Cancels any archive task still running before starting a new one, so only the latest request
     * reports back.
     */
    public void updateArchived(boolean archived) {
        if (mArchiverTask != null) {
            mArchiverTask.cancel(true);
        }
        mArchiverTask = new ArchiverTask();
        mArchiverTask.execute(archived);
    }

    /**
     * Deletion happens only after the user confirms with OK.
     */
    private void launchDeleteDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.warning_title)
                .setMessage(R.string.delete_locker_item_warning_txt);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onDelete();
            }
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Deletes the locker item in the background, under the sample EAN for a sample, and closes the
     * pane on success; a failure shows nothing.
     */
    private void onDelete() {
        final AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                String ean;

                if (mProduct.isSample()) {
                    ean = mProduct.getSampleEan();
                } else {
                    ean = mProduct.getEan();
                }

                Log.d(TAG, "onDelete task ean = " + ean);

                boolean result = Products.deleteLockerItem(getContext(), ean);
                if (result) {
                    Usage.log(getContext(), Usage.Shop__product_delete, ean);
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    Toast.makeText(getContext(), R.string.delete_success, Toast.LENGTH_LONG).show();
                    mProductDetailsView.getDetailsLayout().removePane(mProductDetailsView);
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Looks up whether the purchasable EAN is in the stored wishlist mappings and sets the
     * checkbox, keeping it disabled while the lookup runs.
     */
    private class FetchWishlistStatusTask extends AsyncTask<Void, Void, Boolean> {
        private final String mPurchaseableEan;

        public FetchWishlistStatusTask(String ean) {
            mPurchaseableEan = ean;
        }

        @Override
        protected void onPreExecute() {
            mWishlist.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;
            Cursor cursor = null;

            StringBuilder selection = new StringBuilder();
            // The selection binds the wishlist parent name and the EAN; the relation and extra
            // limits are written into the text.
            selection.append("parent_id").append("=?")
                    .append(" AND ")
                    .append("child_id").append("=?").append(" AND ")
                    .append("relation").append('=').append(2)
                    .append(" AND ")
                    .append("extra").append('<').append(3);
            cursor = getContext().getContentResolver().query(ShopItems.Mappings.CONTENT_URI, null,
                    selection.toString(), new String[] { "My Wishlist", String.valueOf(mPurchaseableEan) }, null);

            // A null cursor or no matching row means not on the wishlist.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = true;
                } else {
                    ret = false;
                }
                cursor.close();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mWishlist.setOnCheckedChangeListener(null);
            mWishlist.setChecked(result);
            mWishlist.setEnabled(true);
            // The listener of an earlier fetch is taken off and this one is attached only after
            // setChecked, so restoring the stored state here is not sent to the cloud as a user
            // toggle.
            mWishlist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Usage records the EAN followed by ";1" for an add or ";0" for a removal.
                    Usage.log(mContext, Usage.Shop__product_addwishlist, mPurchaseableEan + ";"
                            + (isChecked ? "1" : "0"));

                    // Only the latest toggle is kept; an older one still running is cancelled.
                    if (mToggleWishlistTask != null) {
                        mToggleWishlistTask.cancel(true);
                    }

                    mToggleWishlistTask = new ToggleWishlistTask(mContext, mCloudRequestHandler, mProduct
                            .getPurchaseableEan(), isChecked);
                    mToggleWishlistTask.execute();
                }
            });
        }
    }


    // Related Titles

    private RelatedTitlesSlidingDrawer.OnDrawerOpenListener mDrawerOpenListener = new RelatedTitlesSlidingDrawer.OnDrawerOpenListener() {
        @Override
        public void onDrawerOpened() {
            // log usage
            Usage.log(getContext(), Usage.Shop__product_morelikethis, mEan);
        }
    };

    /**
     * The drawer shows only when related titles were found and this view is currently shown;
     * otherwise it is hidden.
     */
    private final RelatedTitlesView.OnCloudFetchListener mRelatedTitlesOnCloudFetchListener = new RelatedTitlesView.OnCloudFetchListener() {
        @Override
        public void onCloudFetchComplete(boolean hasResults) {
            if (hasResults && OverviewView.this.isShown()) {
                mRelatedTitlesSlidingDrawer.setVisibility(View.VISIBLE);
            } else {
                mRelatedTitlesSlidingDrawer.setVisibility(View.GONE);
            }
        }
    };
}

/*
 * A ShopButton whose label, colour and enabled state follow the purchase/download/install state of
 * one EAN. onClick reads the view's tag as a string resource id and uses it to pick the action.
 * The full constructor picks the EAN and the price or free text, passes the EAN to the callback's
 * setInterested, and draws the first state. updateButtonState checks in-progress states first,
 * then the buy-now and confirm flags, then whether the product is purchasable, then whether a
 * local file exists. A plain Buy takes two clicks: the first switches to Confirm, and the second
 * opens the purchase screen. The setters return this so calls can be chained. Because
 * setConfirmState and setToBuyNow do not redraw, callers follow them with updateButtonState.
 */
package com.bn.nook.shop.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bn.nook.app.EncoreConstants;
import com.bn.nook.model.PdiState;
import com.bn.nook.model.product.Product;
import com.bn.nook.shop.R;
import com.bn.nook.shop.productdetails.ProductDetailsUtil;
import com.bn.nook.util.FileUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.LockerEanCache;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.Usage;

public class PurchaseFlowButton extends ShopButton implements EncoreConstants {

    public static final String TAG = PurchaseFlowButton.class.getSimpleName();
    /**
     * Price or free text shown beside the plain Buy label. Other states pass null in its place.
     */
    private String mBuyText = null;
    /**
     * Kept so that a repeated preorder click or detaching the button can dismiss the dialog that
     * is showing.
     */
    private PreorderDialog mPreorderDialog;
    private boolean mBuyNow = false;
    private boolean mOnConfirm;
    /**
     * When true, onClick finishes the hosting activity after a handled action.
     */
    private boolean mFinishOnClick = false;
    private OnPurchaseFlowChangedListener mListener;
    /**
     * Set only by the full constructor. The XML constructor leaves it false.
     */
    private boolean mIsPottermoreProduct;

    /**
     * Listener for handling changes to button state after it has been created.
     */
    public interface OnPurchaseFlowChangedListener {

        /**
         * Called when the button switches to confirm state.
         * @param ean  The product identifier.
         */
        public void onSwitchToConfirm(String ean);

        /**
         * Called when the confirmation button has been clicked.
         * @param ean The product identifier.
         */
        public void onConfirmButtonClicked(String ean);
    }

    /**
     * For inflating from XML.
     * @param context The context.
     * @param attrs Data passed at creation.
     */
    public PurchaseFlowButton(Context context, AttributeSet attrs) {
        // Sets no EAN, buy text or listener. Callers use setEan, setBuyText, setListener and then
        // reinit.
        super(context, attrs);
    }

    public PurchaseFlowButton(Context context, Product product,
            OnPurchaseFlowChangedListener listener) {
        super(context, product);
        // A periodical subscription uses its issue EAN, and other periodicals use their own EAN.
        // Among non-periodicals, a sample uses the EAN of its full product.
        if (product.isPeriodical()) {
            mEan = product.isSubscription() ? product.getIssueEan() : product.getEan();
        } else {
            mEan = product.isSample() ? product.getProductEan() : product.getEan();
        }
        
        // Free products show the btn_free string. Subscriptions show the issue price, and
        // everything else shows the product price.
        if (product.isFree()) {
            mBuyText = context.getString(R.string.btn_free);
        } else {
            mBuyText = (product.isSubscription()) ? Product.getPriceString(product.getIssuePrice())
                : Product.getPriceString(product.getPrice());
        }
        mListener = listener;
        // reinit repeats this call so a changed EAN is passed to the callback as well.
        mPurchaseDownloadInstallCallback.setInterested(mEan);
        // A non-empty Pottermore URL makes Buy open that URL in an HTML view instead of moving to
        // the confirm step.
        mIsPottermoreProduct = !TextUtils.isEmpty(mProduct.getPottermoreUrl());
        updateButtonState();
    }
    
    public PurchaseFlowButton setFinishOnClick(boolean finish) {
        mFinishOnClick = finish;
        return this;
    }

    @Override
    public void updateButtonState() {

        // In-progress states are checked before the buy-now and confirm flags, so a download or
        // purchase under way always shows a disabled grey label.
        final PdiState state = mPurchaseDownloadInstallMgr.getState(mEan);
        if (state == PdiState.DOWNLOADING) {
            setButtonTextAndColor(ButtonColor.GRAY,
                    R.string.btn_downloading,
                    false,
                    null);
        } else if (state == PdiState.PURCHASE_REQUESTED || 
                ((state == PdiState.PURCHASE_SUCCEEDED) && !mProduct.isSubscription()) ||
                state == PdiState.DOWNLOAD_REQUESTED) {
            setButtonTextAndColor(ButtonColor.GRAY, R.string.btn_processing,false,null);
        } else if ((state == PdiState.APP_INSTALLING)) {
            setButtonTextAndColor(ButtonColor.GRAY, R.string.btn_installing, false,null);
        } else {
            // Buy-now mode shows Buy Now only while the product is still purchasable. Otherwise it
            // shows Lent or Purchased.
            if (mBuyNow) {
                // Don't allow buy now on a purchased book (hence the ProductDetailsUtil.isPurchasable)
                if(ProductDetailsUtil.isPurchasable(mProduct, mEan)) {
                    setButtonTextAndColor(ButtonColor.GREEN, R.string.btn_buy_now, true, null);
                } else {
                    processProductState();
                }
            } else {
                if (ProductDetailsUtil.isPurchasable(mProduct, mEan)) {
                    if (mOnConfirm) {
                        // Confirm mode shows a "Confirm" button.
                        setButtonTextAndColor(ButtonColor.BLUE, R.string.btn_confirm, true, null);
                    } else  if (mProduct.isPreorder()) {
                        // Mode shows a "Preorder" button.
                        setButtonTextAndColor(ButtonColor.GREEN, R.string.btn_preorder, true, null);
                    } else if (mProduct.isPeriodical()) {
                        // onClick treats this label's id like btn_buy, so Buy Current Issue also
                        // goes through the confirm step.
                        setButtonTextAndColor(ButtonColor.GRAY, R.string.btn_buy_current_issue, true, null); 
                    } else if (mIsPottermoreProduct) {
                        // The Pottermore Buy label gets no price text.
                        setButtonTextAndColor(ButtonColor.GREEN, R.string.btn_buy, true, null);
                    } else {
                        // Mode shows a "Buy" button for purchasable product
                        setButtonTextAndColor(ButtonColor.GREEN, R.string.btn_buy, true, mBuyText);
                    }
                } else if (state == PdiState.APP_INSTALL_SUCCEEDED ||
                        (state == PdiState.DOWNLOAD_SUCCEEDED && !mProduct.isApp())) {
                    // The locker cache entry takes precedence, and the product's own local path is
                    // the fallback.
                    String localPath = LockerEanCache.getValidFilePathOrPackageName(mEan);
                    if (localPath == null) localPath = mProduct.getLocalFilePath();
                    // If the file or package path is missing on disk, the button shows Lent or
                    // Purchased instead of Open or Read.
                    if (FileUtils.doesFileExist(localPath)) {
                        if (mProduct.isApp()) {
                            // Mode shows a "Open" button for App products
                            setButtonTextAndColor(ButtonColor.GREEN, R.string.btn_open, true, null);
                        } else {
                            // Mode shows a "Read" button if local file exists
                            setButtonTextAndColor(ButtonColor.GREEN, R.string.btn_read, true, null);
                        }
                    } else {
                        processProductState();
                    }
                } else {
                    processProductState();
                }
            }
        }
    }

    /**
     * Fallback for owned products with nothing to open. Both outcomes are disabled grey buttons.
     */
    private void processProductState() {
        if (LockerEanCache.isLent(mEan)) {
            // Mode shows a "Lent" button
            setButtonTextAndColor(ButtonColor.GRAY, R.string.btn_lent, false, null);
        } else {
            // Mode shows a "Purchased" button
            setButtonTextAndColor(ButtonColor.GRAY, R.string.btn_purchased, false, null);
        }
    }
    /**
     * Does not redraw the button; call updateButtonState afterwards so the label matches.
     */
    public PurchaseFlowButton setToBuyNow(boolean buyNow) {
        mBuyNow = buyNow;

        // The tag selects the action taken in onClick.
        if (mBuyNow) {
            setTag(R.string.btn_buy_now);
        } else {
            setTag(R.string.btn_buy);
        }
        return this;
    }

    /**
     * Does not pass the new EAN to the callback; reinit does that and redraws.
     */
    public PurchaseFlowButton setEan(String ean) {
        mEan = ean;
        return this;
    }

    /**
     * Does not redraw. onClick chains updateButtonState when entering confirm mode.
     */
    public PurchaseFlowButton setConfirmState(boolean confirmState) {
        mOnConfirm = confirmState;
        return this;
    }
    
    public boolean isOnConfirm() {
        return mOnConfirm;
    }

    public PurchaseFlowButton setBuyText(String buyText) {
        mBuyText = buyText;
        return this;
    }

    public PurchaseFlowButton setListener(OnPurchaseFlowChangedListener l) {
        mListener = l;
        return this;
    }

    /**
     * Call after setEan so the callback follows the current EAN and the label matches its state.
     */
    public void reinit() {
        mPurchaseDownloadInstallCallback.setInterested(mEan);
        updateButtonState();
    }
    
    @Override
    public void onDetachedFromWindow() {
        // The dialog is dismissed before the button leaves its window, so it does not stay on
        // screen after the view is gone.
        if (mPreorderDialog != null) mPreorderDialog.dismiss();
        super.onDetachedFromWindow();
    }
    
    @Override
    public void onClick(View v) {
        // The tag must be an Integer string resource id; any other non-null type throws
        // ClassCastException here.
        final Integer id = (Integer)v.getTag();
        if (id == null) {
            return; // nothing to do!
        }
        
        switch (id) {
            case R.string.btn_buy:
            case R.string.btn_buy_current_issue:
                // The Pottermore URL is passed as the data of an intent with the shop's HTML
                // action, and no confirm step happens.
                if(mIsPottermoreProduct) {
                    final Intent i = new Intent("com.bn.nook.shop.action.show.html");
                    i.setData(Uri.parse(mProduct.getPottermoreUrl()));
                    mContext.startActivity(i);
                } else {
                    // First click of the two-step purchase: the button moves to Confirm and
                    // redraws, then the listener is told.
                    setConfirmState(true).updateButtonState();
                    if (mListener != null) {
                        mListener.onSwitchToConfirm(mEan);
                    }
                }
                break;
            case R.string.btn_buy_now:
                // Launch details activity
                LaunchUtils.launchDetailsActivity(mContext, mEan, mProduct.getProductType(),
                        1);
                break;
            case R.string.btn_preorder:
                // Any dialog already open is dismissed, so at most one preorder dialog is showing
                // at a time.
                if (mPreorderDialog != null) mPreorderDialog.dismiss();
                mPreorderDialog = new PreorderDialog(mContext, mEan, mProduct);
                mPreorderDialog.show();
                break;
            case R.string.btn_confirm:
                // When offline, the button stays in confirm mode and nothing is launched. When
                // online, the flag is cleared, but the label is not redrawn here.
                if (SystemUtils.isConnectedHandleReconnect(mContext)) {
                    setConfirmState(false);
                    LaunchUtils.launchPurchaseActivity(mContext, mEan);
                    if (mListener != null) {
                        mListener.onConfirmButtonClicked(mEan);
                    }
                }
                break;
            case R.string.btn_read:
                // Launch the reader if the local file exists
                String localFilePath = LockerEanCache.getValidFilePathOrPackageName(mEan);
                // As in updateButtonState, the product's own local path is tried next.
                if (localFilePath == null) localFilePath = mProduct.getLocalFilePath();
                try{
                    if (localFilePath != null) {
                        if (FileUtils.doesFileExist(localFilePath)) {
                            ReaderUtils.launchReader(mContext, mEan, localFilePath,
                                                    mProduct.getProductType(), mProduct.getLauncherType(),
                                                    mProduct.getCoverImageUri(),
                                                    false);

                            Usage.log(mContext, Usage.Shop__product_read, mEan);
                        } else {
                            // The file path is known but missing on disk, so the error is logged
                            // and a toast is shown instead of opening the reader.
                            Log.e(TAG, "File does not exist! : " + localFilePath);
                            Toast.makeText(getContext(), R.string.error_launch_reader,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // With neither path it returns early, so the activity is not finished.
                        return;
                    }
                } catch (Exception e) {
                    // A failed reader launch is only logged. Control then reaches the finish step
                    // below.
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
                break;
            case R.string.btn_open:
                // Launch the installed app
                String packageName = LockerEanCache.getValidFilePathOrPackageName(mEan);
                try{
                    // With no cached package name it returns early, so the activity is not
                    // finished.
                    if (packageName != null) {
                        mContext.startActivity(mContext.getPackageManager()
                                                    .getLaunchIntentForPackage(packageName));
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    // Any launch failure is logged, and the activity may still be finished below.
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
                break;
        }
        
        // Runs only for handled tags that do not return early. The cast requires the button's
        // context to be an Activity.
        if (mFinishOnClick) {
            ((Activity)getContext()).finish();
        }
    }
}

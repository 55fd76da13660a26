/*
 * Subscription button that walks the user from free trial or subscribe, through a confirm step, to
 * the purchase screen. updateButtonState combines the manager's state for the purchasable EAN with
 * locker and purchasability checks. It maps the result onto gray, green or blue styles and uses
 * the text resource id as the tag. onClick reads that tag back to choose the action. The shared
 * static LockerEanCache.sEanConfirm marks which EAN awaits confirmation, so only one subscription
 * can show Confirm at a time.
 */
package com.bn.nook.shop.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.bn.gpb.sync.v2.SyncGPB;
import com.bn.nook.model.PdiState;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.shop.R;
import com.bn.nook.shop.SubscriptionConfirmationActivity;
import com.bn.nook.shop.productdetails.ProductDetailsUtil;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.LockerEanCache;
import com.bn.nook.util.SystemUtils;

public class SubscriptionFlowButton extends ShopButton {
    public static final String TAG = SubscriptionFlowButton.class.getSimpleName();

    public SubscriptionFlowButton(Context context, Product product) {
        super(context, product);
        // Tells the shared callback which EANs this button follows: the purchasable one and the
        // issue one.
        mEan = product.getPurchaseableEan();
        mPurchaseDownloadInstallCallback.setInterested(mEan, product.getIssueEan());
        // Styles the button right away, since the base constructor left it gray and disabled.
        updateButtonState();
    }

    /**
     * The XML form sets neither mEan nor a product; both must be supplied before updateButtonState
     * can run.
     */
    public SubscriptionFlowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These helpers style the button directly without consulting mButtonSize.
     */
    private void setGrayButton(int string, boolean enabled) {
        setTextColor(getResources().getColor(R.drawable.btn_default_text));
        setBackgroundResource(R.drawable.s_btn_downloading);
        setText(string);
        setTag(string);
        setEnabled(enabled);
    }

    private void setGreenButton(int string, boolean enabled) {
        setBackgroundResource(R.drawable.s_btn_buy_xml);
        setTextColor(Color.WHITE);
        setText(string);
        setTag(string);
        setEnabled(enabled);
    }

    private void setBlueButton(int string, boolean enabled) {
        setTextColor(Color.WHITE);
        setBackgroundResource(R.drawable.s_btn_confirm_xml);
        setText(string);
        setTag(string);
        setEnabled(enabled);
    }

    @Override
    public void updateButtonState() {
        PdiState subscriptionState = mPurchaseDownloadInstallMgr.getState(mEan);
        // A failed purchase clears the pending confirmation mark so the flow restarts from
        // Subscribe.
        if (subscriptionState == PdiState.PURCHASE_FAILED) {
            LockerEanCache.sEanConfirm = "";
        }
        // Handle Purchase States First
        if (subscriptionState == PdiState.PURCHASE_REQUESTED) {
            setGrayButton(R.string.btn_processing, false);
        } else if ((!ProductDetailsUtil.isPurchasable(mProduct, mEan))
                || (subscriptionState == PdiState.PURCHASE_SUCCEEDED)) {
            setGrayButton(R.string.btn_subscribed, false);
        } else if (mProduct.isInLocker()
                && mProduct.getPurchaseStatus() == SyncGPB.PurchaseStatus.DISABLED_STATUS
                        .getNumber()) {
            // An in-locker product with disabled purchase status shows Confirm only after
            // Subscribe was pressed for this EAN; otherwise it shows Subscribe.
            if (LockerEanCache.sEanConfirm.equals(mEan)) {
                setBlueButton(R.string.btn_confirm, true);
            } else {
                setGreenButton(R.string.btn_subscribe, true);
            }
        } else if (ProductDetailsUtil.isPurchasable(mProduct, mEan)) {
            // Remaining purchasable products offer a free trial.
            setGreenButton(R.string.btn_free_trial, true);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the resource id set by the style helpers. Disabled processing or subscribed
        // buttons never fire, and unknown ids are ignored.
        Integer tag = (Integer)v.getTag();
        if (tag != null) {
            switch (tag.intValue()) {
                case R.string.btn_subscribe:
                    // The first press only marks this EAN and restyles the button to Confirm;
                    // nothing is bought yet.
                    LockerEanCache.sEanConfirm = mEan;
                    updateButtonState();
                    break;
                case R.string.btn_confirm:
                    // Without a connection the mark stays, so the button keeps showing Confirm.
                    if (SystemUtils.isConnectedHandleReconnect(mContext)) {
                        LockerEanCache.sEanConfirm = "";
                        LaunchUtils.launchPurchaseActivity(mContext, mEan);
                    }
                    break;
                case R.string.btn_free_trial:
                    // Hands the product to the confirmation activity as a parcelable extra.
                    // CLEAR_TOP clears any activities above an existing instance of it in the
                    // task.
                    Intent i = new Intent(mContext, SubscriptionConfirmationActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("product_details_product", Products.getParcelableProduct(mProduct));
                    mContext.startActivity(i);
                    break;
            }
        }
    }
}

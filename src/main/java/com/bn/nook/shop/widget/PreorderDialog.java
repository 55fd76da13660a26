/*
 * Shows a preorder product's title, author, price, release date and cover in a panel-themed dialog
 * with one button that needs two taps. The first tap calls changeToConfirm, which relabels and
 * restyles the button and sets mOnConfirm. The second tap reads that flag, opens the purchase
 * screen for the stored EAN when a connection is available, and dismisses the dialog.
 */
package com.bn.nook.shop.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.shop.R;
import com.bn.nook.util.DateUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.widget.ProductView;

public class PreorderDialog extends Dialog implements View.OnClickListener {

    private final Product mProduct;
    private final String mEan;
    private Button mPreorderButton;
    /**
     * Starts false in each new dialog and is only ever set to true, because the second tap
     * dismisses the dialog.
     */
    private boolean mOnConfirm = false;
    
    public PreorderDialog(Context context, String ean, Product product) {
        // A tap outside the panel cancels the dialog, and the confirm step is lost with it.
        super(context, android.R.style.Theme_Panel);
        setCanceledOnTouchOutside(true);
        mProduct = product;
        mEan = ean;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preorder_dialog);
        
        final String price = Product.getPriceString(mProduct.getPrice());

        ((TextView) findViewById(R.id.title)).setText(mProduct.getTitle());
        ((TextView) findViewById(R.id.author)).setText(mProduct.getAuthor());
        ((TextView) findViewById(R.id.price)).setText(price);
        ((TextView) findViewById(R.id.release_date)).setText(getContext().getString(
                    R.string.preorder_release_date, DateUtils.getFormattedDateString(
                    mProduct.getPublicationDate(), false, false, true)));
        
        // If no cover image is available, the badge shows the title and author instead.
        final BadgeInfo info = new BadgeInfo.Builder()
                .showTitleAuthorIfImageIsUnavailable()
                .create(mProduct);
        ((ProductView)findViewById(R.id.image)).setBadgeInfo(info);
        mPreorderButton = (Button) findViewById(R.id.confirm);
        mPreorderButton.setText(R.string.btn_preorder);
        mPreorderButton.setOnClickListener(this);
    }
    
    private void changeToConfirm() {
        mPreorderButton.setText(R.string.btn_confirm);
        mPreorderButton.setBackgroundResource(R.drawable.s_btn_confirm_xml);
        mOnConfirm = true;
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm:
                 // Go directly to Purchase screen if user is already on the confirm mode.
                 if (mOnConfirm) {
                     // When offline no purchase screen is launched, but the dialog is still
                     // dismissed on the next line.
                     if (SystemUtils.isConnectedHandleReconnect(getContext())) {
                         LaunchUtils.launchPurchaseActivity(getContext(), mEan);
                     }
                     dismiss();
                 } else {
                     changeToConfirm();
                 }
                 break;
        }
    }
}

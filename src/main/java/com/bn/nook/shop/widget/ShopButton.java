/*
 * Provides a shop action button whose text, color and enabled state follow a product's purchase,
 * download and install state. Subclasses override updateButtonState and onClick, whose base
 * versions do nothing. While the button is attached to a window, it registers a callback with the
 * shared PurchaseDownloadInstallManager. That callback calls updateButtonState on each state
 * change, but only when a valid product is set. Detaching unregisters the callback. The size
 * chosen through setButtonSize decides which drawable set setButtonTextAndColor applies.
 */
package com.bn.nook.shop.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.bn.nook.model.PdiState;
import com.bn.nook.model.PurchaseDownloadInstallCallback;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.shop.R;

public class ShopButton extends Button implements View.OnClickListener {

    /**
     * Text size that init passes to setTextSize, in the default scaled-pixel unit.
     */
    public static final int DEFAULT_FONT_SIZE = 18;
    /**
     * Identifier that subclasses assign and use to query the manager; the base class never sets
     * it.
     */
    protected String mEan;
    protected final PurchaseDownloadInstallManager mPurchaseDownloadInstallMgr = PurchaseDownloadInstallManager
            .getInstance();
    /**
     * Shared with subclasses, which call setInterested on it. It skips refreshing while mProduct
     * is null or invalid, so a button built from XML keeps its initial look until setProduct
     * supplies a valid product.
     */
    protected final PurchaseDownloadInstallCallback mPurchaseDownloadInstallCallback = new PurchaseDownloadInstallCallback() {

        @Override
        public void onStateChanged(String ean, PdiState state) {
            if (mProduct != null && mProduct.isValid()) {
                updateButtonState();
            }
        }
    };
    /**
     * Captured before any color change so the GRAY style can restore the theme's original text
     * colors.
     */
    private final ColorStateList mDefaultColorStates;
    protected final Context mContext;
    protected Product mProduct;
    private ButtonColor mButtonColor;
    /**
     * Defaults to LARGE; setButtonSize updates it and setButtonTextAndColor reads it to choose
     * drawables.
     */
    private ButtonSize mButtonSize = ButtonSize.LARGE;

    public enum ButtonSize {
        SMALL, LARGE;
    }

    public enum ButtonColor {
        BLUE, GREEN, GRAY;
    }

    public ShopButton(Context context, Product product) {
        super(context);
        mContext = context;
        mDefaultColorStates = getTextColors();
        init();
        // Uses the Large Button Size
        setButtonSize(ButtonSize.LARGE);
        // The product is stored only after init and sizing, so it plays no part in the initial
        // gray, disabled setup.
        mProduct = product;
    }

    public ShopButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mDefaultColorStates = getTextColors();
        // init reads the size to pick the small default background.
        mButtonSize = ButtonSize.SMALL;
        init();
        // Uses the Small Button Size
        setButtonSize(ButtonSize.SMALL);
    }

    /**
     * Applies the shared look: gray color, small padding, and a centered single line ellipsized at
     * the end. The button starts disabled until setButtonTextAndColor or a subclass enables it,
     * and clicks go to onClick.
     */
    private void init() {
        mButtonColor = ButtonColor.GRAY;

        setPadding(3, 0, 3, 0);
        setTextSize(DEFAULT_FONT_SIZE);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        if (mButtonSize == ButtonSize.SMALL) {
            setBackgroundResource(android.R.drawable.btn_default_small);
        }
        setEnabled(false);

        setOnClickListener(this);
    }

    public void setProduct(Product product) {
        mProduct = product;
    }

    /**
     * Sets the pixel width and height from dimension resources and records the size for later
     * styling. It returns this so calls can be chained.
     */
    public ShopButton setButtonSize(ButtonSize buttonSize) {
        switch (buttonSize) {
            case LARGE:
                setWidth(getContext().getResources().getDimensionPixelSize(
                        R.dimen.shop_button_large_width));
                setHeight(getContext().getResources().getDimensionPixelSize(
                        R.dimen.shop_button_large_height));
                break;
            case SMALL:
                setWidth(getContext().getResources().getDimensionPixelSize(
                        R.dimen.shop_button_small_width));
                setHeight(getContext().getResources().getDimensionPixelSize(
                        R.dimen.shop_button_small_height));
                break;
        }
        mButtonSize = buttonSize;
        return this;
    }

    /**
     * Empty hook; the manager callback and onAttachedToWindow call it, and subclasses supply the
     * real styling.
     */
    public void updateButtonState() {

    }

    public void onClick(View v) {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshes once on attach because the callback is not registered while detached, so state
        // changes made then would otherwise be missed.
        updateButtonState();
        mPurchaseDownloadInstallMgr.registerCallback(mContext, mPurchaseDownloadInstallCallback);
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters before the superclass detach so state callbacks stop reaching a button that
        // is off screen.
        mPurchaseDownloadInstallMgr.unregisterCallback(mPurchaseDownloadInstallCallback);
        super.onDetachedFromWindow();
    }

    /**
     * The string argument is a resource id that becomes the tag, which subclass click handlers
     * read back. It is also the text unless text is non-null. BLUE and GREEN give white text on
     * their own drawables. GRAY falls to the default branch, which restores the platform button
     * background and the saved text colors. For example, SMALL with GREEN picks
     * s_btn_read_small_xml.
     */
    public void setButtonTextAndColor(ButtonColor buttonColor, int string, boolean enabled,
            String text) {
        setEnabled(enabled);
        setTag(string);
        if (text != null) {
            setText(text);
        } else {
            setText(string);
        }
        if (mButtonSize == ButtonSize.LARGE) {
            switch (buttonColor) {
                case BLUE:
                    setTextColor(Color.WHITE);
                    setBackgroundResource(R.drawable.s_btn_confirm_xml);
                    break;
                case GREEN:
                    setTextColor(Color.WHITE);
                    setBackgroundResource(R.drawable.s_btn_read_xml);
                    break;
                default:
                    setBackgroundResource(android.R.drawable.btn_default);
                    setTextColor(mDefaultColorStates);
            }
        } else {
            switch (buttonColor) {
                case BLUE:
                    setTextColor(Color.WHITE);
                    setBackgroundResource(R.drawable.s_btn_confirm_small_xml);
                    break;
                case GREEN:
                    setTextColor(Color.WHITE);
                    setBackgroundResource(R.drawable.s_btn_read_small_xml);
                    break;
                default:
                    setBackgroundResource(android.R.drawable.btn_default_small);
                    setTextColor(mDefaultColorStates);
            }
        }
    }

}

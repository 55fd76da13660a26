/*
 * Builds the action area of a product details screen and the text shown around it. getButtons
 * looks at the product's support status, locker membership, type value, download/install state and
 * lending flags, and returns an ordered list of views for the caller to lay out. Its helpers
 * createButton, createTextView and addLentDetails produce those views, and the first action button
 * it creates through createButton can get primary blue styling. The remaining static helpers
 * decide whether a sample or a review is offered, resolve purchasability against LockerEanCache,
 * and format the info string, free storage and truncated text.
 */
package com.bn.nook.shop.productdetails;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.nook.model.PdiState;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.shop.R;
import com.bn.nook.shop.common.util.ShopUtil;
import com.bn.nook.shop.widget.PurchaseFlowButton;
import com.bn.nook.shop.widget.SampleFlowButton;
import com.bn.nook.shop.widget.ShopButton;
import com.bn.nook.shop.widget.SubscriptionFlowButton;
import com.bn.nook.util.DateUtils;
import com.bn.nook.util.LockerEanCache;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailsUtil {

    @SuppressWarnings("unused")
    private static final String TAG = ProductDetailsUtil.class.getSimpleName();

    /**
     *
     * @param context the Context
     * @param listener An OnClickListener
     * @param product  The main product
     * @param subscriptionParentProduct  If applicable, the subscription parent product (i.e., the Product
     * of which this product is an issue)
     * @param downloadOnly true to hide purchase and subscription buttons for locker items
     * @return A List of Views (Buttons, TextViews)
     */
    public static List<View> getButtons(Context context, View.OnClickListener listener, Product product, Product subscriptionParentProduct, boolean downloadOnly) {
        // Initial capacity is only a hint; more than two views can be added, for example a
        // preorder note, purchase, and a status button.
        final List<View> buttons = new ArrayList<View>(2);

        // Unsupported content and type value 0 both end here with a single full-width text view
        // and no actions at all.
        if (!product.isContentSupported() || (product.getProductType() == 0)) {
            TextView unsupportedContentTextView = createTextView(context, context.getString(R.string.error_format_unsupported_message));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;

            unsupportedContentTextView.setLayoutParams(params);
            buttons.add(unsupportedContentTextView);

            return buttons;
        }

        // Do not show buttons if this is a bundled app.
        if (product.isInLocker() && product.isBundledApp()) {
            // An installed bundled app gets an empty list, so the caller shows no actions.
            return buttons;
        }

        // Products not yet in the locker get purchase or subscription buttons
        if (!product.isInLocker()) {
            // so, product is either purchasable, free or a subscription
            switch (product.getProductType()) {
                // Type values 0, 1 and 4 get a purchase button, followed by a sample button only
                // when hasSample allows it.
                case 0:
                case 1:
                case 4:
                    buttons.add(new PurchaseFlowButton(context, product, null));
                    if (hasSample(product)) {
                        buttons.add((new SampleFlowButton(context, product, ShopUtil.isReadableInStore(product))));
                    }
                    break;
                case 2:
                case 3:
                    // The subscription button is built from the parent product when one is passed,
                    // otherwise from the product itself.
                    buttons.add(new SubscriptionFlowButton(context, subscriptionParentProduct == null ? product : subscriptionParentProduct));
                    // The extra purchase button is left out only when the cache shows this EAN as
                    // purchased and not borrowed.
                    if (!LockerEanCache.isPurchasedAndNotBorrowed(product.getPurchaseableEan())) {
                        buttons.add(new PurchaseFlowButton(context, product, null));
                    }
                    break;
            }
        } else {
            // Stays true until the first action button is added, so only the first button made
            // through createButton is styled as primary. Text views such as the preorder note do
            // not clear it.
            boolean primaryButton = true;

            switch (product.getProductType()) {
                case 0:
                case 1:
                case 4:
                    // Publication date is compared with the current epoch milliseconds, so a
                    // future date adds the formatted preorder text before any button.
                    if (System.currentTimeMillis() < product.getPublicationDate()) {
                        TextView tv =
                                createTextView(context, context.getString(R.string.pd_preorder_text, DateUtils.getFormattedDateString(product.getPublicationDate(), false, false, true)));
                        buttons.add(tv);
                    }

                    // downloadOnly suppresses the purchase button even for purchasable locker
                    // items.
                    if (product.isPurchasable() && !downloadOnly) {
                        buttons.add(new PurchaseFlowButton(context, product, null));
                        primaryButton = false;
                    }
                    break;

                case 2:
                case 3:
                    if (!downloadOnly) {
                        buttons.add(new SubscriptionFlowButton(context, subscriptionParentProduct == null ? product : subscriptionParentProduct));
                        primaryButton = false;
                        if (product.isPurchasable()) {
                            buttons.add(new PurchaseFlowButton(context, product, null));
                        }
                    }
                    break;
            }

            // The status checks are exclusive and ordered: archived wins over a lending offer,
            // which wins over lent, which wins over the download and open states.
            if (product.isArchived()) {
                int stringId = ((product.isSample()) ? R.string.btn_archived_sample : R.string.btn_archived);
                Button button = createButton(context, product, listener, stringId, false);
                button.setEnabled(false);
                buttons.add(button);
            }
            else if (product.isLendingOffer()) {
                buttons.add(createButton(context, product, listener, R.string.btn_respond_offer, primaryButton));
            }
            else if (product.isLent()) {
                addLentDetails(buttons, context, product);
            }
            else if (!product.isSubscription()) {
                // Download state comes from the shared PurchaseDownloadInstallManager singleton,
                // keyed by the product EAN.
                PdiState state = PurchaseDownloadInstallManager.getInstance().getState((product.getEan()));
                if ((state == PdiState.DOWNLOADING) || (state == PdiState.DOWNLOAD_REQUESTED)) {
                    Button button = createButton(context, product, listener, R.string.btn_downloading, primaryButton);
                    button.setEnabled(false);
                    buttons.add(button);
                    primaryButton = false;

                } else if (product.isApp() && ((state == PdiState.APP_INSTALLING) || (state == PdiState.APP_INSTALL_FAILED))) {

                    Button button = null;
                    // A failed install shows the same disabled treatment as an install in
                    // progress, only with the install label.
                    if (state == PdiState.APP_INSTALLING) {
                        button = createButton(context, product, listener, R.string.btn_installing, primaryButton);
                    }
                    else {
                        button = createButton(context, product, listener, R.string.btn_install, primaryButton);
                    }
                    button.setEnabled(false);
                    buttons.add(button);
                    primaryButton = false;
                }
                else if (product.isSample() && !downloadOnly) {
                    buttons.add((new SampleFlowButton(context, product, ShopUtil.isReadableInStore(product))));
                    primaryButton = false;

                } else if (product.isUserOpenable()) {
                    Button b;
                    if (product.isApp()) {
                        b = createButton(context, product, listener, R.string.btn_open, primaryButton);
                    } else if (product.isIssue()) {
                        b = createButton(context, product, listener, R.string.btn_read_current_issue, primaryButton);
                    }
                    else {
                        b = createButton(context, product, listener, product.isSample() ? R.string.btn_read_sample : R.string.btn_read, primaryButton);
                    }

                    buttons.add(b);
                    primaryButton = false;

                } else if (product.isUserDownloadable() ) {
                    buttons.add(createButton(context, product, listener, R.string.btn_download, primaryButton));
                    primaryButton = false;

                }
                // Runs after whichever state button was chosen above, so a lend button can follow
                // a read or download button.
                if (product.isLendable() && !product.isSample() && !product.isLent() && !product.isBorrowed()) {
                    buttons.add(createButton(context, product, listener, R.string.btn_lendme, primaryButton));
                }
            }
        }

        return buttons;
    }

    /**
     * The button id is set to the string resource id, which lets a shared listener tell the
     * actions apart by view id. Non-primary buttons are enabled here; callers disable some
     * afterwards.
     */
    static Button createButton(Context context, Product product, View.OnClickListener listener, int id, boolean isPrimaryButton) {
        ShopButton button = new ShopButton(context, product);
        button.setId(id);
        if (isPrimaryButton) {
            button.setButtonTextAndColor(ShopButton.ButtonColor.BLUE, id, true, null);
        } else {
            button.setText(context.getString(id));
            button.setEnabled(true);
        }
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Text size 16 is set after the style, so it overrides the style's size; long text is cut to
     * three lines with a trailing ellipsis.
     */
    private static TextView createTextView(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setTextAppearance(context, R.style.default_text);

        tv.setText(text);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv.setMaxLines(3);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextSize(16);

        return tv;
    }

    /**
     * The lendee line is always shown. A days-remaining line is added only when a pending offer
     * expiry or a lend end date is set, and the day count is from 1 to 14.
     */
    private static void addLentDetails(List<View> buttons, Context context, Product product)  {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.pd_lent_to_text, product.getLendee()));

        long timeRemaining = -1;
        // While a loan still awaits confirmation the offer expiry is used; otherwise the lend end
        // date is used. Zero or negative dates leave timeRemaining at -1 and no days line is
        // shown.
        if (product.isAwaitingConfirmationForBorrowing() && product.getLendOfferExpires() > 0) {
            timeRemaining = product.getLendOfferExpires() - System.currentTimeMillis();
        }
        else if (product.getLendEnds() > 0) {
            timeRemaining = product.getLendEnds() - System.currentTimeMillis();
        }
        if (timeRemaining > 0) {
            int expires = DateUtils.getDayCount(timeRemaining);
            if (expires > 0 && expires <= 14) {
                sb.append('\n');
                sb.append(context.getString(R.string.pd_lend_days_remaining, expires));
            }
        }

        TextView tv = createTextView(context, sb.toString());
        buttons.add(tv);
    }

    /**
     * A sample is offered only for paid, purchasable products that have a sample EAN or can be
     * read in the store.
     */
    static boolean hasSample(Product product) {
        final boolean hasDownloadableSample = !TextUtils.isEmpty(product.getSampleEan());
        final boolean result =
                ((!product.isFree()) && (hasDownloadableSample || ShopUtil.isReadableInStore(product)) && product.isPurchasable());
        return result;
    }

    /**
     * Reviews are blocked for preorders and unsupported content, and for apps only while they are
     * still purchasable.
     */
    public static boolean writeReviewAllowed(Product product, String purchasableEan) {
        // No reviews for preorders, unsupported content, or apps that are still purchasable
        return (!product.isPreorder()) && (!product.isApp() || (!isPurchasable(product, purchasableEan))) &&
                product.isContentSupported();
    }

    public static boolean isPurchasable(Product product, String ean) {
        // The product's own flag is used only when the product is in the locker and its EAN
        // matches the given one; a null product or a different EAN falls back to the cache.
        return (product != null && product.isInLocker() && product.getEan().equals(ean)) ? product.isPurchasable() : LockerEanCache.isPurchasable(ean);
    }

    /**
     * The title line is always present; seller and file size lines follow only for products that
     * are not bundled apps and only when those values are set.
     */
    public static String getProductInfoString(Context context, Product product) {
        StringBuilder sb = new StringBuilder();
        sb.append(product.getTitle()).append('\n');

        // We do not show supplemental information for bundled apps.
        if (!product.isBundledApp()) {
            if (isValid(product.getSoldBy())) {
                sb.append("Sold by: ").append(product.getSoldBy()).append('\n');
            }
            if (product.getFileSize() > 0) {
                // Free space is read from the data partition on every call, so each info string
                // reflects current storage.
                final long availableBytes = getInternalDataAvailableBytes();

                sb.append("File size: ").append(Formatter.formatFileSize(context, product.getFileSize()));
                sb.append(" ( " + Formatter.formatFileSize(context, availableBytes) + " available for additional content )");
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public static long getInternalDataAvailableBytes() {
        final StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
        final long BN_MAX_DATA_BLOCKS = 2621440;

        final long blockSize = stats.getBlockSize();
        final long blockTotalCount = stats.getBlockCount();
        long blocksAvailableCount = stats.getAvailableBlocks();
        // Blocks beyond BN_MAX_DATA_BLOCKS are taken out of the available count. For example,
        // 3,000,000 total blocks is 378,560 over the limit, so 378,560 is subtracted from the
        // available blocks, down to no fewer than none.
        final long blocksOverMaximum = blockTotalCount - BN_MAX_DATA_BLOCKS;
        if (blocksOverMaximum > 0) {
            blocksAvailableCount = Math.max(0, blocksAvailableCount - blocksOverMaximum);
        }

        // Both factors are long, so large partitions do not overflow int; for example 100,000
        // blocks of 4,096 bytes gives 409,600,000 bytes.
        return blocksAvailableCount*blockSize;
    }

    /**
     * Null, empty and whitespace-only strings are all invalid.
     */
    public static boolean isValid(String data) {
        return (data != null) && ((data.trim().length() > 0));
    }

    /**
     * Null or blank input is returned unchanged. Otherwise the text is trimmed, trailing symbols
     * are removed, and "..." is added unless the text ends in . ! or ?, for example "Hello world,
     * " becomes "Hello world..." and "Wait?!)" becomes "Wait?!".
     */
    public static String ellipsizeText(String data) {

        String result = data;
        if (ProductDetailsUtil.isValid(data)) {
            boolean addEllipsis = true;
            StringBuilder sb = new StringBuilder(data.trim());

            // strip away all non-letter, non-number characters at the end of the string (but only the ones beyond a possible . ! ?)
            while (true) {
                // If every character was a symbol, the builder empties and the loop stops with
                // addEllipsis still true, so "--" becomes "...".
                if (sb.length() == 0) {
                    break;
                }
                final int punctuation = ProductDetailsUtil.isPunct(sb.charAt(sb.length() - 1));
                if (punctuation == 0) {
                    break;
                }
                else if (punctuation == 1) {
                    addEllipsis = false;
                    break;
                }
                else {
                    sb.deleteCharAt(sb.length() - 1);
                }
            }

            // add "...", or not
            if (addEllipsis) sb.append("...");
            result = sb.toString();
        }

        return result;
    }


    /**
     @return 0 if non-punct, 1 if it is a period, exclamation point, or question mark, 2 if it is punctuation but not one of those
     */
    public static int isPunct(char c) {
        switch (c) {
            case '.':
            case '!':
            case '?':
                return 1;
        }
        // Whitespace and any symbol other than the three sentence endings count as 2. Letters and
        // digits in any script count as 0.
        return Character.isLetterOrDigit(c) ? 0 : 2;
    }
}

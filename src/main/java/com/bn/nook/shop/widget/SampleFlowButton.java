/*
 * A shop button for a product's sample, or a trial for apps, whose label follows the sample's
 * purchase, download and install state, the locker cache, and an in-store flag. On click it
 * performs the action that label stands for. updateButtonState picks a string resource and passes
 * it to setButtonTextAndColor. onClick switches on the view's Integer tag, matching it against
 * those same string ids, so each label selects its own action. Only the product constructor
 * registers interest in the sample EAN and draws the first state.
 */
package com.bn.nook.shop.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.model.PdiState;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.shop.R;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.LockerEanCache;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.Usage;

import java.io.File;

public class SampleFlowButton extends ShopButton
{
    private static final String TAG = SampleFlowButton.class.getSimpleName();

    /**
     * One shared manager instance, queried for the sample EAN's progress state.
     */
    private final PurchaseDownloadInstallManager mPurchaseDownloadInstallMgr;
    /**
     * When true, this overrides every other state and the button always offers reading in store.
     */
    private boolean mReadableInStore = false;

    public SampleFlowButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Unlike the product constructor, this one does not set mEan, register interest, or call
        // updateButtonState.
        mPurchaseDownloadInstallMgr = PurchaseDownloadInstallManager.getInstance();
    }

    public SampleFlowButton(Context context, Product product, boolean readableInStore)
    {
        super(context, product);
        mPurchaseDownloadInstallMgr = PurchaseDownloadInstallManager.getInstance();
        mReadableInStore = readableInStore;
        // The inherited EAN field holds the sample EAN, not the full product EAN.
        mEan = mProduct.getSampleEan();

        // Registers the sample EAN with the inherited callback before the first state is drawn.
        mPurchaseDownloadInstallCallback.setInterested(mProduct.getSampleEan());
        updateButtonState();
    }

    @Override
    public void updateButtonState()
    {
        // The state is fetched up front, but it is only consulted when the product is not readable
        // in store.
        PdiState state = mPurchaseDownloadInstallMgr.getState(mProduct.getSampleEan());
        // The checks run in a fixed order: in store, then in-progress states, then ownership. For
        // example, a DOWNLOADING sample shows "downloading" even if the locker already lists it.
        if (mReadableInStore)
        {
            setButtonTextAndColor(ButtonColor.GRAY, R.string.btn_readinstore, true, null);
        }
        else if (state == PdiState.PURCHASE_REQUESTED
            || state == PdiState.PURCHASE_SUCCEEDED
            || state == PdiState.DOWNLOAD_REQUESTED)
        {
            // The third argument is false only for the three in-progress branches; every other
            // label passes true.
            setButtonTextAndColor(ButtonColor.GRAY, R.string.btn_processing, false, null);
        }
        else if (state == PdiState.DOWNLOADING)
        {
            setButtonTextAndColor(ButtonColor.GRAY, R.string.btn_downloading, false, null);
        }
        else if (state == PdiState.APP_INSTALLING)
        {
            setButtonTextAndColor(ButtonColor.GRAY, R.string.btn_installing, false, null);
        }
        else if (LockerEanCache.isPurchasedAndNotBorrowed(mProduct.getSampleEan()))
        {
            // A null path means the sample is owned but not on the device, so a download label is
            // shown. A path means it can be opened.
            String filePath = LockerEanCache.getValidFilePathOrPackageName(mProduct.getSampleEan());
            if (filePath == null)
            {
                if (mProduct.isApp())
                {
                    setButtonTextAndColor(ButtonColor.GRAY, R.string.btn_download_trial, true, null);
                }
                else
                {
                    setButtonTextAndColor(ButtonColor.GRAY, R.string.btn_download_sample, true, null);
                }
            }
            else
            {
                if (mProduct.isApp())
                {
                    setButtonTextAndColor(ButtonColor.GRAY, R.string.btn_open_trial_version, true, null);
                }
                else
                {
                    setButtonTextAndColor(ButtonColor.GRAY, R.string.btn_read_sample, true, null);
                }
            }
        }
        else
        {
            // A sample not yet owned offers a free sample or trial, which onClick routes through
            // the purchase activity.
            if (mProduct.isApp())
                setButtonTextAndColor(ShopButton.ButtonColor.GRAY,R.string.btn_free_trial, true, null);
            else
                setButtonTextAndColor(ShopButton.ButtonColor.GRAY, R.string.btn_free_sample, true, null);
        }
    }

    @Override
    public void onClick(View v)
    {
        // The tag is a string resource id set with the label; a null tag makes the click do
        // nothing.
        Integer id = (Integer)v.getTag();
        if (id != null)
        {
            switch(id)
            {
                case R.string.btn_read_sample:
                {
                    String filePath = LockerEanCache.getValidFilePathOrPackageName(mProduct.getSampleEan());
                    try
                    {
                        // Usage is logged inside the try, before launch, so a failed launch is
                        // still logged, and its exception is caught and logged.
                        Usage.log(mContext, Usage.Shop__product_read, mProduct.getSampleEan());
                        ReaderUtils.launchReader(
                            mContext,
                            mProduct.getSampleEan(),
                            filePath,
                            mProduct.getProductType(),
                            mProduct.getLauncherType(),
                            mProduct.getCoverImageUri(),
                            false);
                    }
                    catch(Exception e)
                    {
                        Log.e(TAG, e.toString() + "\n" + e.getStackTrace());
                    }
                }
                break;
                case R.string.btn_download_sample:
                case R.string.btn_download_trial:
                {
                    // request the sample download
                    if (SystemUtils.isConnectedHandleReconnect(mContext))
                    {
                        // The download is requested for the sample EAN and is logged only after
                        // the intent is sent.
                        CloudUtils.sendDownloadIntent(getContext(), mProduct.getSampleEan(), mProduct.getProductType());
                        Usage.log(mContext, Usage.Shop__product_getsample, mProduct.getSampleEan());
                    }
                }
                break;
                case R.string.btn_free_sample:
                case R.string.btn_free_trial:
                {
                    // Nothing is logged or launched unless the connectivity check passes.
                    if (SystemUtils.isConnectedHandleReconnect(mContext))
                    {
                        Usage.log(mContext, Usage.Shop__product_getsample, mProduct.getSampleEan());
                        // Getting a free sample goes through the purchase flow with the sample
                        // EAN, logged before the launch.
                        LaunchUtils.launchPurchaseActivity(mContext, mProduct.getSampleEan());
                    }
                }
                break;
                case R.string.btn_open_trial_version:
                {
                    // For apps the locker cache holds a package name, so the same lookup yields a
                    // launchable package.
                    String pkgName = LockerEanCache.getValidFilePathOrPackageName(mProduct.getSampleEan());
                    if (pkgName != null)
                    {
                        try
                        {
                            mContext.startActivity(mContext.getPackageManager().getLaunchIntentForPackage(pkgName));
                        }
                        catch(Exception e)
                        {
                            Log.e(TAG, e.toString() + "\n" + e.getStackTrace());
                        }
                    }
                }
                break;
                case R.string.btn_readinstore:
                {
                    // if the data connection is not established
                    if (!SystemUtils.isConnectedHandleReconnect(mContext))
                    {
                        // Returning here has the same effect as break, since nothing follows the
                        // switch.
                        return;
                    }

                    // The in-store path is keyed by the full product EAN, not the sample EAN.
                    String filePath = LockerEanCache.getInStoreEan(mProduct.getEan());
                    try
                    {
                        // A missing path, or a path whose file is absent, leads to the terms
                        // screen; only an existing file opens the reader directly.
                        if ( (filePath == null) || (!(new File(filePath)).exists()) )
                        {

                            // Storing a null entry marks the request as pending. The first tap
                            // broadcasts and shows the terms, while a second tap before the file
                            // arrives only shows the terms again.
                            if ( !LockerEanCache.containsInStoreEan(mProduct.getEan()) )
                            {
                                LockerEanCache.putInStoreEan(mProduct.getEan(), null);

                                Intent intent = new Intent();
                                intent.setAction("com.bn.nook.intent.action.instore.read");
                                intent.putExtra("com.bn.intent.extra.instore.read.ean",
                                        mProduct.getEan());
                                // The minutes are multiplied by 60L, so the seconds extra is a
                                // long; for example, 30 minutes gives 1800.
                                intent.putExtra("com.bn.intent.extra.instore.read.seconds",
                                        (mProduct.getBrowsableMinutes()*60L));
                                intent.putExtra("com.bn.intent.extra.instore.session.id",
                                        ShopApplication.getInStoreSessionId());
                                mContext.sendBroadcast(intent);
                            }

                            LaunchUtils.launchReadInStoreTerms(
                                    mContext,
                                    mProduct.getEan(),
                                    mProduct.getBrowsableMinutes(),
                                    mProduct.getAuthor(),
                                    mProduct.getTitle(),
                                    mProduct.getPublicationDate(),
                                    mProduct.getCoverImageUri());
                        }
                        else
                        {
                            // The file exists, so usage is logged and the in-store reader opens
                            // without the terms screen.
                            Usage.log(mContext, Usage.Shop__product_readinstore, mProduct.getEan());
                            ReaderUtils.launchReaderInStore(mContext,
                                    mProduct.getEan(),
                                    filePath,
                                    mProduct.getBrowsableMinutes(),
                                    mProduct.getAuthor(),
                                    mProduct.getTitle(),
                                    mProduct.getPublicationDate(),
                                    mProduct.getCoverImageUri());
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }
}

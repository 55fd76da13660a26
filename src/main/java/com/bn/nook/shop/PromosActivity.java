/*
 * Runs the shop home screen: two galleries of web views, one for promos and one for merchandising
 * pods. A fetch through GetMerchandisingTask runs on resume, when the cloud handler is ready and
 * on in-store session changes. Each accepted result builds a MerchandisingController, which
 * creates both adapters and starts loading the first web views. The adapters report back through
 * its callbacks. Once both types have finished, or the 30 s loading timer fires, finishStorefront
 * attaches the adapters if needed, redraws the indicator dots, may play the swipe hint and hides
 * the spinner. A second timer advances the promo gallery every ten seconds, restarted by touches,
 * selections and resume.
 */
package com.bn.nook.shop;

import android.content.ContentResolver;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.nook.shop.adapter.MerchandisingAdapter;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.shop.common.cloud.AbstractGetMerchandisingTask;
import com.bn.nook.shop.common.util.ShopCountDownTimer;
import com.bn.nook.shop.widget.ShopGallery;
import com.bn.nook.shop.widget.ShopWebView;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.Usage;
import com.lorvoro.cloudcall.ClassifiableError;
import com.lorvoro.cloudcall.CloudRequestError;

import java.util.List;

public class PromosActivity extends MainActivity {
    private static final String TAG = PromosActivity.class.getName();

    /**
     * Upper bound for loading; when mMerchLoadingTimer reaches it, finishStorefront runs even if
     * the adapters never reported finishing.
     */
    private static final long MAX_TIME_TO_LOAD = 30 * 1000;
    private static long REFRESH_INDICATOR_DURATION = 2000;
    /**
     * How long a promo stays shown before auto-advance. Because the timer is restarted on each
     * touch and selection, the full interval counts from the last interaction.
     */
    private static long WEB_PROMO_DELAY_DURATION = 10000;

    private static final int MSG_REFRESH_PROMO_INDICATORS = 72;

    private Animation mSlideRight;
    private GetMerchandisingTask mGetMerchandisingTask;
    private ShopGallery mPromoGallery = null;
    private ImageView mPromoSwipeThingy;
    private ShopGallery mMerchGallery;
    private ProgressBar mShopProgress;
    private LinearLayout mPromoIndicators;

    private ShopCountDownTimer mPromoDelayTimer;
    private ShopCountDownTimer mMerchLoadingTimer;
    private boolean mProgressShowing = false;

    /**
     * Null until the first result arrives, so every use checks it; replaced whenever a fetch
     * reached the cloud.
     */
    private MerchandisingController mMerchandisingController;

    /**
     * Created during construction on the main thread, so refreshPanelIndicators runs there when
     * the message arrives.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_PROMO_INDICATORS:
                    refreshPanelIndicators();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onInStoreSessionStateChange(boolean isSessionActive) {
        // Purposely not trying to load content from DB
        refreshShopContent(true);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.promo_galleries;
    }

    @Override
    protected void onContentViewAdded() {
        // Both timers are created here, before any fetch can build a controller that uses
        // mMerchLoadingTimer.
        mPromoDelayTimer = new ShopCountDownTimer(WEB_PROMO_DELAY_DURATION) {
            public void onFinish() {
                if (mPromoGallery != null) {
                    int currentlySelected = mPromoGallery.getSelectedItemPosition();
                    // Wraps to the start: with 4 promos, position 3 goes to 0 and position 1 goes
                    // to 2.
                    if (currentlySelected >= mPromoGallery.getCount()-1) {
                        mPromoGallery.setSelection(0);
                    } else {
                        mPromoGallery.setSelection(currentlySelected+1);
                    }
                }
            }
        };

        mMerchLoadingTimer = new ShopCountDownTimer(MAX_TIME_TO_LOAD) {
            @Override
            public void onFinish() {
                if (mMerchandisingController != null) {
                    mMerchandisingController.finishStorefront();
                }
            }
        };

        mPromoSwipeThingy = (ImageView) findViewById(R.id.web_promo_swipe_thingy);
        mShopProgress = (ProgressBar) findViewById(R.id.header_progress);
        mPromoIndicators = (LinearLayout) findViewById(R.id.promo_indicators);

        mMerchGallery = (ShopGallery)findViewById(R.id.merchpods);
        mMerchGallery.setType(ShopWebView.TYPE_MERCHPOD);
        mMerchGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Kept per listener so each URL is logged once when it becomes shown, not again when
            // the same page is reselected.
            private String lastURL = null;

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    String url = ((ShopWebView) view).getUrl();
                    if (url != null && !url.equals(lastURL)) {
                        lastURL = url;
                        Usage.log(PromosActivity.this, Usage.Shop__merch_show, url);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // This can be ignored.
            }
        });

        mPromoGallery = (ShopGallery) findViewById(R.id.promopods);
        mPromoGallery.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        mPromoGallery.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                restartTimer(mPromoDelayTimer);
                // Returning false leaves scrolling to the gallery; the touch only postpones
                // auto-advance.
                return false;
            }
        });

        mPromoGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private String lastURL = null;

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    String url = ((ShopWebView) view).getUrl();
                    if (url != null && !url.equals(lastURL)) {
                        lastURL = url;
                        Usage.log(PromosActivity.this, Usage.Shop__promo_show, url);
                    }
                }
                mHandler.sendEmptyMessage(MSG_REFRESH_PROMO_INDICATORS);
                // Restarting here also resets the interval after the timer's own setSelection, so
                // auto-advance keeps a steady pace.
                restartTimer(mPromoDelayTimer);
                refreshPanelIndicators();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // This can be ignored.
            }
        });
        mPromoGallery.setType(ShopWebView.TYPE_WEB_PROMO);

        // The spinner starts hidden and is shown only when a cloud fetch or a controller's loading
        // begins.
        showShopSpinner(false);

        restartTimer(mPromoDelayTimer);

        logUsageForCurrentView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // see if we're online, if so we'll refresh our content
        refreshShopContent(false);

        // onPause cancels this timer, so it must start again here.
        restartTimer(mPromoDelayTimer);
    }

    @Override
    protected void onCloudRequestHandlerReady() {
        // A resume that came before the handler was ready skipped the fetch, so it is retried
        // here.
        refreshShopContent(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        logUsageForCurrentView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops auto-advance while the screen is not in front.
        mPromoDelayTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        // Web views are torn down before the activity's own destruction.
        if (mMerchandisingController != null) {
            mMerchandisingController.destroyWebViews();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (mMerchandisingController != null) {
            mMerchandisingController.freeWebViewMemory();
        }
    }

    /**
     * Logs the home view and the URL now shown in each gallery. Before any adapter is attached,
     * neither gallery has a selected view, so only "home" is logged.
     */
    private void logUsageForCurrentView() {
        Usage.log(this, Usage.Shop__view, "home");
        if (mMerchGallery != null && mMerchGallery.getSelectedView() != null) {
            Usage.log(this, Usage.Shop__merch_show, ((ShopWebView) mMerchGallery.getSelectedView()).getUrl());
        }
        if (mPromoGallery != null && mPromoGallery.getSelectedView() != null) {
            Usage.log(this, Usage.Shop__promo_show, ((ShopWebView) mPromoGallery.getSelectedView()).getUrl());
        }
    }

    private void showShopSpinner(boolean show) {
        mProgressShowing = show;
        mShopProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mShopProgress.invalidate();
    }

    /**
     * Cancel then start makes the full duration count from now. The null check covers calls made
     * before onContentViewAdded creates the timers.
     */
    private void restartTimer(CountDownTimer timer) {
        if (timer != null) {
            timer.cancel();
            timer.start();
        }
    }

    private void refreshShopContent(boolean forceFetch) {
        // only fetch when online and the cloud request handler is available
        if (SystemUtils.isConnectedNoThrowable(this) && getCloudRequestHandler() != null) {
            // An earlier fetch still running is cancelled, so two fetches never run side by side.
            if (mGetMerchandisingTask != null) {
                mGetMerchandisingTask.cancel(true);
            }
            mGetMerchandisingTask = new GetMerchandisingTask(getContentResolver(), getCloudRequestHandler(),
                    ShopApplication.getInStoreStoreId(), forceFetch);
            mGetMerchandisingTask.execute();
        }
    }

    public class MerchandisingController {
        public MerchandisingAdapter merchAdapter;
        public MerchandisingAdapter promoAdapter;
        /**
         * True only when the constructor attached the adapters to an empty gallery. The load
         * callbacks act only then, and finishStorefront attaches the adapters itself when this is
         * false.
         */
        private boolean mAdaptersSet = false;
        private boolean mMerchesDoneLoading = false;
        private boolean mPromosDoneLoading = false;
        /**
         * Makes onFinishedLoading call finishStorefront only once, even if a type reports more
         * than once.
         */
        private boolean mFinished = false;
        /**
         * Store id the content was fetched for; onPreExecute compares it with the next task's id
         * to force a network fetch when the store changes.
         */
        private int mStoreIdUsedForContent;

        public MerchandisingController(List<String> merchUrls,
                List<String> promoUrls, int storeId) {
            mStoreIdUsedForContent = storeId;
            merchAdapter = new MerchandisingAdapter(PromosActivity.this, merchUrls,
                    ShopWebView.TYPE_MERCHPOD, this);
            promoAdapter = new MerchandisingAdapter(PromosActivity.this, promoUrls,
                    ShopWebView.TYPE_WEB_PROMO, this);

            // Gallery work goes through runOnUiThread, which runs at once when already on the UI
            // thread and is posted otherwise.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (promoAdapter == null || merchAdapter == null
                            || null == mPromoGallery || null == mMerchGallery) {
                        return;
                    }
                    restartTimer(mMerchLoadingTimer);
                    // Only an empty promo gallery gets the new adapters here. When older content
                    // is already shown, the swap waits for finishStorefront, so the old pages stay
                    // visible while the new ones load.
                    if (mPromoGallery.getCount() == 0) {
                        mAdaptersSet = true;
                        mPromoGallery.setAdapter(promoAdapter);
                        mMerchGallery.setAdapter(merchAdapter);
                    }
                    showShopSpinner(true);
                    // Start loading the first few web views of each gallery
                    boolean morePromos = true;
                    boolean moreMerchpods = true;
                    // Asks each adapter for up to three loads and stops asking one once
                    // loadNextWebView returns false. If the second promo call returns false, the
                    // third pass loads only a merchpod.
                    for (int i = 0; i < 3; i++) {
                        if (morePromos) {
                            morePromos = promoAdapter.loadNextWebView();
                        }
                        if (moreMerchpods) {
                            moreMerchpods = merchAdapter.loadNextWebView();
                        }
                    }
                }
            });
        }

        public int getStoreId() {
            return mStoreIdUsedForContent;
        }

        /**
         * Frees memory held by the promo and merchandising web views.
         */
        public void freeWebViewMemory() {
            if (promoAdapter != null) {
                for (int i = 0; i < promoAdapter.getCount(); i++) {
                    ((WebView) promoAdapter.getItem(i)).freeMemory();
                }
            }

            if (merchAdapter != null) {
                for (int i = 0; i < merchAdapter.getCount(); i++) {
                    ((WebView) merchAdapter.getItem(i)).freeMemory();
                }
            }
        }

        /**
         * Called from onDestroy; empties both adapters through removeAll.
         */
        public void destroyWebViews() {
            if (promoAdapter != null) {
                promoAdapter.removeAll();
            }
            if (merchAdapter != null) {
                merchAdapter.removeAll();
            }
        }

        /**
         * Ignored unless the constructor attached the adapters, since otherwise the galleries
         * still show the previous adapters. The first load also selects position 0.
         */
        public void onPromoLoaded(final boolean first) {
            if (mAdaptersSet) {
                if (mPromoGallery != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshPanelIndicators();
                            if (first) {
                                mPromoGallery.setSelection(0);
                            }
                        }
                    });
                }
            }
        }

        public void onMerchpodLoaded(final boolean first) {
            if (mAdaptersSet) {
                if (mMerchGallery != null && first) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mMerchGallery.setSelection(0);
                        }
                    });
                }
            }
        }

        /**
         * Each type reports separately, and other type values change nothing. Once both flags are
         * set, the storefront finishes a single time.
         */
        public void onFinishedLoading(int type) {
            if (type == ShopWebView.TYPE_MERCHPOD) {
                mMerchesDoneLoading = true;
            } else if (type == ShopWebView.TYPE_WEB_PROMO) {
                mPromosDoneLoading = true;
            }

            if ((mMerchesDoneLoading && mPromosDoneLoading) && !mFinished) {
                mFinished = true;
                finishStorefront();
            }
        }

        /**
         * Reached through onFinishedLoading or through mMerchLoadingTimer after 30 s, so it can
         * run before every web view has loaded.
         */
        private void finishStorefront() {
            // stop everything and hide the spinner
            runOnUiThread(new Runnable() {
                public void run() {
                    // Set our adapters.
                    if (mPromoGallery != null && (promoAdapter.getCount()) > 0) {
                        if (mMerchGallery != null && (merchAdapter.getCount() > 0)) {
                            if (!mAdaptersSet) {
                                mPromoGallery.setAdapter(promoAdapter);
                                mMerchGallery.setAdapter(merchAdapter);
                            }
                            refreshPanelIndicators();
                            // The swipe hint plays only when the preference allows it and there is
                            // more than one promo to swipe to; its listener hides the arrow when
                            // the animation ends.
                            if (ShopApplication.getPreferences().showPromoSwipeArrow() && promoAdapter.getCount() > 1) {
                                mPromoSwipeThingy.setVisibility(View.VISIBLE);
                                mSlideRight = AnimationUtils.loadAnimation(PromosActivity.this, R.anim.swipe_promo_thingy_animation);
                                mSlideRight.setAnimationListener(new InteractionInvitationListener());
                                mPromoSwipeThingy.startAnimation(mSlideRight);
                            }
                        }
                    }

                    showShopSpinner(false);
                }
            });

            // The timer is cancelled on the calling thread right after the UI work is posted, so a
            // load that finishes normally never also hits the 30 s deadline.
            mMerchLoadingTimer.cancel();
        }
    }

    /**
     * Hides the promo swipe arrow once its animation has ended.
     */
    private class InteractionInvitationListener implements Animation.AnimationListener {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            mPromoSwipeThingy.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Rebuilds the dots from scratch, one per promo, with the selected one filled: 3 promos with
     * position 1 selected give off, on, off. With one promo or no adapter, no dots are shown.
     */
    public void refreshPanelIndicators() {
        mPromoIndicators.removeAllViews();

        if (mPromoGallery.getAdapter() != null
                && mPromoGallery.getAdapter().getCount() > 1) {
            for (int i = 0; i < mPromoGallery.getAdapter().getCount(); i++) {
                ImageView iv = new ImageView(this);
                if (i == mPromoGallery.getSelectedItemPosition()) {
                    iv.setImageResource(R.drawable.dot_on);
                } else {
                    iv.setImageResource(R.drawable.dot_off);
                }

                iv.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                mPromoIndicators.addView(iv);
            }
        }
        mPromoIndicators.invalidate();
    }

    private class GetMerchandisingTask extends AbstractGetMerchandisingTask {
        protected GetMerchandisingTask(ContentResolver contentResolver, IBnCloudRequestHandler cloudRequestHandler, int storeId, boolean forceFetchFromNetwork) {
            super(contentResolver, cloudRequestHandler, storeId, forceFetchFromNetwork);
        }

        @Override protected void onPreExecute() {
            // if we are about to fetch data for a new storeid,
            // we should make sure to fetch fresh data from the network
            if (PromosActivity.this.mMerchandisingController != null
                    && PromosActivity.this.mMerchandisingController.getStoreId() != mStoreId) {
                // Overrides the forceFetch value passed to the constructor.
                mForceFetchFromNetwork = true;
            }
        }

        @Override protected void onMerchandisingObtained(List<String> promoUrls, List<String> merchUrls) {
            if (PromosActivity.this.isFinishing()) {
                // don't bother trying to do stuff if we're already shutting down
                return;
            }

            // Only replace the controller when fresh data was fetched or none exists yet.
            if (hasIssuedCloudRequest() || PromosActivity.this.mMerchandisingController == null) {
                // clear old data and load the new one
                PromosActivity.this.mMerchandisingController = new MerchandisingController(merchUrls, promoUrls, mStoreId);
            }
        }

        @Override protected void onError(CloudRequestError cre) {
            // No content follows an error, so the spinner shown for the fetch goes.
            showShopSpinner(false);
            // Only a possibly recoverable transport problem calls showState(false); other errors
            // just leave the spinner hidden.
            ClassifiableError.Classification classification = cre.classify();

            if (ClassifiableError.Classification.POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM == classification) {
                showState(false);
            }
        }

        @Override protected void onPreCloudFetch() {
            // The spinner shows while the network fetch runs. The loading timer is cancelled so a
            // deadline set for an earlier load cannot end the storefront during the new fetch.
            showShopSpinner(true);
            if (PromosActivity.this.mMerchLoadingTimer != null) {
                PromosActivity.this.mMerchLoadingTimer.cancel();
            }
        }
    }

    /**
     * Of the four buttons, this screen reports only the home button as visible; views, sorts and
     * account report hidden.
     */
    protected boolean isHomeButtonVisible() {
        return true;
    }

    protected boolean isViewsButtonVisible() {
        return false;
    }

    protected boolean isSortsButtonVisible() {
        return false;
    }

    protected boolean isMyAccountButtonVisible() {
        return false;
    }
}

/*
 * Loads a list of URLs into ShopWebViews one at a time and exposes the successfully loaded ones as
 * adapter items, optionally as an endless circular strip. loadNextWebView starts the next URL, and
 * each view's id is its URL index, which ties mUrls, mStates and the ordering of mViewCache
 * together. The shared MyWebViewClient records per-URL success or failure, inserts loaded views
 * into the cache in id order, notifies the controller, and chains the next load. mType 0 means
 * merchpod and any other value promo, which selects the success threshold at which
 * onFinishedLoading is reported. onNewPicture refreshes the adapter whenever web content redraws.
 */
package com.bn.nook.shop.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;

import com.bn.nook.shop.PromosActivity;
import com.bn.nook.shop.util.EncoreShopUtil;
import com.bn.nook.shop.widget.ShopWebView;

import java.util.ArrayList;
import java.util.List;

public class MerchandisingAdapter extends BaseAdapter implements WebView.PictureListener {
    private static final String TAG = MerchandisingAdapter.class.getSimpleName();
    /**
     * Number of successful loads after which loading counts as finished: 3 for merchpods, 2 for
     * promos.
     */
    private static final int MERCHPOD_LOAD_THRESHOLD = 3;
    private static final int PROMO_LOAD_THRESHOLD = 2;
    /**
     * Per-URL load states held in mStates.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_SUCCESS = 1;
    private static final int STATE_FAILURE = 2;

    private List<String> mUrls;
    /**
     * Parallel to mUrls and indexed by view id, one entry per URL.
     */
    private List<Integer> mStates = new ArrayList<Integer>();
    private Context mContext;
    /**
     * Only successfully loaded views, kept sorted by id, so adapter order follows URL order with
     * failures skipped.
     */
    private ArrayList<ShopWebView> mViewCache;
    /**
     * Index of the next URL to start loading.
     */
    private int mIndex = 0;
    private int mType;
    private PromosActivity.MerchandisingController mController;
    private int mThreshold;
    private MyWebViewClient mClient = new MyWebViewClient();
    private boolean mCircular = false;
    public static final int MAXSIZE = 1000000;
    public static final int HALFWAY = MAXSIZE / 2;
    
    public MerchandisingAdapter(Context context, List<String> data, int type, PromosActivity.MerchandisingController controller) {
        super();
        mContext = context;
        mUrls = data;
        // Fills one INIT entry per URL so later set calls by view id stay in range.
        for(int i = 0; i < mUrls.size(); i++) {
            mStates.add(STATE_INIT);
        }
        mType = type;
        if (mType == 0) {
            mThreshold = MERCHPOD_LOAD_THRESHOLD;
        } else {
            mThreshold = PROMO_LOAD_THRESHOLD;
        }
        mViewCache = new ArrayList<ShopWebView>();
        mController = controller;
    }

    /**
     * Returns false once every URL has been started. All views share mClient, so its counters
     * cover the whole URL list.
     */
    public boolean loadNextWebView() {
        if (mIndex >= mUrls.size()) {
            return false;
        } else {
            String url = mUrls.get(mIndex);
            ShopWebView shopWebView = new ShopWebView(mContext.getApplicationContext(), mType);
            shopWebView.setId(mIndex);
            shopWebView.setWebViewClient(mClient);
            shopWebView.setPictureListener(this);
            shopWebView.loadUrl(url);

            mIndex++;
            return true;
        }
    }

    /**
     * True only if every URL succeeded; an empty URL list also gives true.
     */
    public boolean fullyLoaded() {
        for (Integer i : mStates) {
            if (i != STATE_SUCCESS) {
                return false;
            }
        }
        return true;
    }

    public void setCircular(boolean circular) {
        if(circular != mCircular) {
            mCircular = circular;
        }
    }

    public boolean isCircular() {
        return mCircular;
    }

    public void add(int pos, ShopWebView view) {
        mViewCache.add(pos, view);
        notifyDataSetChanged();
    }

    public void remove(ShopWebView view){
        mViewCache.remove(view);
        notifyDataSetChanged();
    }

    /**
     * Each cached view is freed and destroyed before the cache is cleared, so those views cannot
     * be shown again.
     */
    public void removeAll() {
        for (ShopWebView i : mViewCache) {
            i.freeMemory();
            i.destroy();
        }
        mViewCache.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int size = mViewCache.size();
        if (size == 0) {
            return 0;
        } else if (mCircular) {
            // In circular mode the count is effectively unbounded so scrolling never reaches an
            // end; posToData wraps positions back into the cache.
            return Integer.MAX_VALUE;
        } else {
            return size;
        }
    }

    // returns the position in the view cache that corresponds to the passed in view adapter position
    private int posToData(int pos) {
        // Wraps by cache size: with 3 cached views, position 7 maps to 1; position 0 is passed
        // through unchanged.
        if (mCircular && pos != 0) {
            int size = mViewCache.size();
            int dataPos = pos % size;
            return Math.abs(dataPos);
        } else {
            return pos;
        }
    }

    @Override
    public View getView(int pos, View root, ViewGroup container) {
        // Returns null instead of a view while nothing has loaded yet.
        if (mViewCache.size() == 0) {
            return null;
        }
        pos = posToData(pos);

        return mViewCache.get(pos);
    }

    @Override
    public Object getItem(int pos) {
        pos = posToData(pos);
        return mViewCache.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Unlike getView, this uses the raw position, so positions outside the cache range give
        // -1.
        if(pos >= 0 && pos < mViewCache.size()) {
            return mViewCache.get(pos).getId();
        }
        return -1;
    }

    private String getType() {
        return mType == 0 ? "MERCHPOD" : "PROMO";
    }

    public class MyWebViewClient extends WebViewClient {
        /**
         * mFinished counts successes plus errors, mSuccesses counts successful finishes, and
         * mLoaded counts onPageStarted calls.
         */
        int mFinished = 0;
        int mSuccesses = 0;
        int mLoaded = 0;

        @Override
        public synchronized void onPageStarted(WebView view, String url, Bitmap favicon) {
            mLoaded++;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public synchronized boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView itself load the 404 page.
            if(url != null && url.contains("404.bn.com")) {
                return false;
            }
            // Links matching a Nook URL are consumed with no action; any other link is opened in
            // another app through ACTION_VIEW.
            if (EncoreShopUtil.matchesNookURL(mContext, url, mType == 1)) {
                //nothing to do here
            } else {
                // this is an external link
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                mContext.startActivity(intent);
            }
            return true;
        }

        @Override
        public synchronized void onPageFinished(WebView view, String url) {
            ShopWebView sv = (ShopWebView)view;
            long completeTime = System.currentTimeMillis() - sv.getStartTime();
            // onReceivedError tags a failed view with itself, so a non-null tag here means the
            // load already failed and was counted.
            boolean error = sv.getTag() != null;
            if(!error) {
                // A failed load was already counted as finished by onReceivedError.
                mFinished++;
                mSuccesses++;
                int pos = 0;
                // Finds the insertion point that keeps ids ascending: with cached ids 0 and 2, a
                // view with id 1 goes in at index 1.
                while(pos < mViewCache.size() && view.getId() >= mViewCache.get(pos).getId()) {
                    pos++;
                }
                add(pos, (ShopWebView)view);
                // is this the first view that has not failed to load?
                int firstNonFailure = 0;
                // Skips leading failures: states FAILURE, INIT, INIT with view id 1 give
                // firstNonFailure 1, so that view triggers auto-scroll.
                while(firstNonFailure < mStates.size()) {
                    if(mStates.get(firstNonFailure) != STATE_FAILURE) {  // got to the first non-failure
                        break;
                    }
                    firstNonFailure++;
                }
                boolean autoScroll = view.getId() == firstNonFailure;
                mStates.set(view.getId(), STATE_SUCCESS);
                if (mType == 1) {
                    mController.onPromoLoaded(autoScroll);
                } else {
                    mController.onMerchpodLoaded(autoScroll);
                }
                
                 // Completion is reported once: when every URL has finished short of the
                 // threshold, or when the success count reaches the threshold.
                 if((mFinished == mUrls.size() && mSuccesses < mThreshold) || mSuccesses == mThreshold) {
                    mController.onFinishedLoading(mType);
                }
                 // Starts the next URL only while fewer pages have started than there are URLs, so
                 // loads run one after another.
                 if (mLoaded < mUrls.size()) {
                     loadNextWebView();
                 }
            }
        }

        @Override
        public synchronized void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            ShopWebView sv = (ShopWebView)view;
            // A failure counts as finished but not as a success, and the tag makes a later
            // onPageFinished skip this view.
            mFinished++;
            sv.setTag(view);
            mStates.set(view.getId(), STATE_FAILURE);
            // With 4 URLs, threshold 3, and 2 successes plus 2 failures, completion is reported
            // when the fourth URL errors.
            if (mFinished == mUrls.size() && mSuccesses < mThreshold) {
                mController.onFinishedLoading(mType);
            }
            if (mLoaded < mUrls.size()) {
                loadNextWebView();
            }
        }

        /**
         * Recounts from mStates alone: it reports once successes reach the threshold, or once no
         * URL is still INIT.
         */
        private void checkForCompletion() {
            int successes = 0;
            boolean done = true;
            for (int i : mStates) {
                switch(i) {
                case STATE_FAILURE:
                    continue;
                case STATE_SUCCESS:
                    if (++successes >= mThreshold) {
                        mController.onFinishedLoading(mType);
                        return;
                    }
                    continue;
                case STATE_INIT:
                    done = false;
                    continue;
                }
            }
            if (done) {
                mController.onFinishedLoading(mType);
            }
        }

    }

    @Override
    public void onNewPicture(WebView view, Picture arg1) {
        notifyDataSetChanged();
        // postInvalidate schedules a redraw of the view on its UI thread.
        view.postInvalidate();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are stable because each view's id is its fixed URL index.
        return true;
    }

    public String getUrl(int idx) {
        return mUrls.get(idx);
    }
}

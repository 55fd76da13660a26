/*
 * Stacks product detail panes in a `ViewFlipper`, one `ProductDetailsView` per EAN, with `mEANs`
 * listing the EANs in the same order as the children. `addPane` pushes a pane and flips forward to
 * it. `removePane` and a downward fling pop back to the pane below. Removing the last pane through
 * `removePane` finishes the hosting activity instead. Touches reach the fling detector only
 * through the listener that `getOnTouchListener` exposes.
 */
package com.bn.nook.shop.productdetails;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.nook.shop.R;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailsLayout extends ViewFlipper {
    private static final String TAG = "ProductDetailsLayout";

    /**
     * One entry per child pane, kept in the same order; the fling handler removes from both by the
     * same index.
     */
    private final List<String> mEANs = new ArrayList<String>();

    private final Activity mContext;
    private Animation mSlideDownIn;
    private Animation mSlideDownOut;
    private Animation mSlideUpIn;
    private Animation mSlideUpOut;

    private GestureDetector mDetector;

    public ProductDetailsLayout(Activity context, String ean, int productType, IBnCloudRequestHandler cloudRequestHandler) {
        super(context);
        mContext = context;
        mSlideUpIn = AnimationUtils.loadAnimation(mContext, R.anim.slide_up_in);
        mSlideUpOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_up_out);
        mSlideDownIn = AnimationUtils.loadAnimation(mContext, R.anim.slide_down_in);
        mSlideDownOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_down_out);
        // Only downward flings are acted on. The slide-up animations are loaded but never set in
        // this class.
        mDetector = new GestureDetector(new DownSwipeGestureListener());
        addPane(ean, productType, cloudRequestHandler);
    }

    public void onInStoreStatusChanged() {
        refreshPanes();
    }

    public void refreshPanes() {
        for (int i = 0; i < getChildCount(); ++i) {
            // Every child must be a `ProductDetailsView`, or this cast throws.
            ProductDetailsView view = (ProductDetailsView) getChildAt(i);
            view.refreshBadgeAndButtons();
        }
    }

    public void reset() {
        mEANs.clear();
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            // Each pane is released before `removeAllViews`, while the children can still be
            // reached by index.
            ProductDetailsView cur = (ProductDetailsView) getChildAt(i);
            cur.release();
        }
        removeAllViews();
    }

    public void addPane(String ean, int productType, IBnCloudRequestHandler cloudRequestHandler) {
        // A null EAN adds no pane.
        if (ean == null) {
            return;
        }

        // remove all EANs between the beginning and the EAN if it's already in
        // the list
        for (int i = 0; i < mEANs.size(); ++i) {
            if (ean.equals(mEANs.get(i))) {
                int last = getChildCount() - 1;
                // Removes the panes from the top down to index i + 2, so the pane after the match
                // and all below it stay; with EANs A, B, C, D and B added again, only D is
                // removed.
                for (int j = last; j > i + 1; --j) {
                    View view = getChildAt(j);
                    removePane(view);
                }
                break;
            }
        }

        // add EAN to list and create new view
        mEANs.add(ean);
        addView(new ProductDetailsView(mContext, cloudRequestHandler, ean, productType, this));

        // scroll down to the next view
        if (getChildCount() > 1) {
            // The first pane is shown directly; each later one is flipped to, using whatever in
            // and out animations were last set.
            this.showNext();
        }
    }

    public void removePane(View pane) {
        if (pane instanceof ProductDetailsView) {
            ProductDetailsView pv = (ProductDetailsView) pane;
            // `List.remove(Object)` drops the first entry equal to this pane's EAN.
            mEANs.remove(pv.getEan());
        }

        // if there is a previous view, go back to it
        if (getChildCount() > 1) {
            // Flips back before removing, so the pane below is showing when the top one goes.
            this.showPrevious();
            removeView(pane);
        }

        // if this is the last view, close the activity
        else
            mContext.finish();
    }

    // Fling: GestureDetector

    public class DownSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Thresholds are in pixels, and the velocity in pixels per second as `GestureDetector`
         * reports it.
         */
        private static final int SWIPE_MIN_DISTANCE = 150;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d(TAG, "onFling called -- e1: " + e1.getY() + ", e2: " + e2.getY());

            // downswipe
            if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE 
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY
                    && Math.abs(e2.getX() - e1.getX()) < SWIPE_MAX_OFF_PATH) {
                
                // if there is a previous view, go back to it
                int count = getChildCount();
                if (count > 1) {
                    // These down animations stay set afterwards, so they also play on later
                    // `showNext` calls.
                    setInAnimation(mSlideDownIn);
                    setOutAnimation(mSlideDownOut);
                    showPrevious();
                    // Removes the top pane and its EAN after moving back to the one below. The
                    // fling is consumed even when only one pane exists.
                    mEANs.remove(count - 1);
                    removeViewAt(count - 1);
                }
                return true;
            }

            return false;
        }
    }

    // Touch: OnTouchListener
    public OnTouchListener mFlipperTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns true only when the detector consumed the event, as after a downward fling.
            if (mDetector.onTouchEvent(event)) {
                Log.d(TAG, "onTouch success");
                return true;
            }
            return false;
        }
    };

    /**
     * Exposes the listener so that other views can send their touches to the fling detector.
     */
    public OnTouchListener getOnTouchListener() {
        return mFlipperTouchListener;
    }
}

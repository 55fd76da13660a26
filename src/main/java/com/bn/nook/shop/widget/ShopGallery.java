/*
 * Horizontal gallery of ShopWebView pages that reshapes flings and forwards taps to the page under
 * the finger. For the web promo type, every fling gets a fixed speed of twice the display width in
 * the fling's direction. A web promo fling toward an existing neighbor also turns off the promo
 * swipe arrow preference. Other types fling at three quarters of their measured speed. onDown
 * records the child under the touch, and onSingleTapUp replays the tap into it, since the web
 * views otherwise ignore touches.
 */
package com.bn.nook.shop.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Gallery;

import com.bn.nook.shop.common.ShopApplication;

public class ShopGallery extends Gallery implements GestureDetector.OnGestureListener {

    private static final String TAG = ShopGallery.class.getSimpleName();

    private ShopWebView mShopTouchView;
    private float modifiedVelocityX;
    /**
     * Defaults to merchandise pods; TYPE_WEB_PROMO is the only value onFling treats specially.
     */
    private int mType = ShopWebView.TYPE_MERCHPOD;

    public void setType(int type) {
        mType = type;
    }

    public ShopGallery(Context context) {
        super(context);
        // The same fling speed for web promos as when inflated: twice the display width.
        modifiedVelocityX = 2 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
    }

    public ShopGallery(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 2 x screen width
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        modifiedVelocityX = 2 * display.getWidth();

        // Selection listeners fire only for the item a fling settles on, not for each item passed.
        setCallbackDuringFling(false);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean r;
        if (mType == ShopWebView.TYPE_WEB_PROMO) {
            // Only the sign of the real velocity is kept; on a 600 px wide display, any leftward
            // fling becomes -1200.
            float vX = (velocityX < 0) ? -modifiedVelocityX : modifiedVelocityX;
            if (ShopApplication.getPreferences().showPromoSwipeArrow()) {
                float distX = e2.getX() - e1.getX();
                // A leftward drag (distX < 0) counts only when a next item exists, and a rightward
                // one only when a previous item exists. A swipe against either end therefore keeps
                // the arrow shown.
                if ((getSelectedItemPosition() != getCount() - 1 && distX < 0)
                        || (getSelectedItemPosition() != 0 && distX > 0)) {
                    ShopApplication.getPreferences().setShowPromoSwipeArrow(false);
                }
            }
            r = super.onFling(e1, e2, vX, velocityY);
        } else {
            // A 2000 px/s fling becomes 1500 px/s.
            r = super.onFling(e1, e2, velocityX * 0.75f, velocityY);
        }
        return r;
    }

    public boolean onDown(MotionEvent e) {
        // Remembers the web view under the finger so a later tap can be forwarded to it, or none
        // when no item is there. The cast assumes every child is a ShopWebView.
        int downTouchPosition = pointToPosition((int)e.getX(), (int)e.getY());
        if (downTouchPosition >= 0) {
            mShopTouchView = (ShopWebView)getChildAt(downTouchPosition - getFirstVisiblePosition());
        } else {
            mShopTouchView = null;
        }
        return super.onDown(e);
    }

    public boolean onSingleTapUp(MotionEvent e) {
        if (mShopTouchView != null) {
            // Touches are let through only for the synthetic down/up pair, then blocked again so
            // the gallery keeps handling scrolls and flings.
            mShopTouchView.setIgnoreTouchEvent(false);
            // Converts gallery coordinates into the child's own by subtracting the child's left
            // and top offsets.
            float xc = e.getX() - mShopTouchView.getLeft();
            float yc = e.getY() - mShopTouchView.getTop();
            e.setLocation(xc, yc);
            e.setAction(MotionEvent.ACTION_DOWN);
            mShopTouchView.onTouchEvent(e);
            e.setAction(MotionEvent.ACTION_UP);
            mShopTouchView.onTouchEvent(e);

            mShopTouchView.setIgnoreTouchEvent(true);
        }

        return super.onSingleTapUp(e);
    }

}

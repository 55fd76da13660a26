/*
 * Web view used as a gallery page, sized either for a merchandise pod or a web promo. JavaScript,
 * form saving, extra windows, scrollbars, fading edges and focus are all turned off. It ignores
 * touch events unless setIgnoreTouchEvent(false) is called, which lets a host such as ShopGallery
 * feed it a single tap. The construction time is kept for getStartTime.
 */
package com.bn.nook.shop.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Gallery;

import com.bn.nook.shop.R;

public class ShopWebView extends WebView {

    private static final String TAG = ShopWebView.class.getSimpleName();
    /**
     * Wall-clock milliseconds recorded at the end of the constructor, not when a page load begins.
     */
    private long mStartLoadTime = 0;
    /**
     * Starts true so the containing gallery receives drags instead of this view.
     */
    private boolean mIgnoreTouchEvent = true;

    /**
     * Type values shared with ShopGallery.setType. Any value other than TYPE_MERCHPOD gets the web
     * promo size and keeps the default background.
     */
    public static final int TYPE_MERCHPOD = 0;
    public static final int TYPE_WEB_PROMO = 1;

    public ShopWebView(Context context, int type) {
        super(context);

        if (type == TYPE_MERCHPOD) {
            setLayoutParams(new Gallery.LayoutParams(context.getResources().getDimensionPixelSize(
                    R.dimen.merchpod_width), context.getResources().getDimensionPixelSize(
                    R.dimen.merchpod_height)));
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            setLayoutParams(new Gallery.LayoutParams(context.getResources().getDimensionPixelSize(
                    R.dimen.web_promo_width), context.getResources().getDimensionPixelSize(
                    R.dimen.web_promo_height)));
        }

        WebSettings webSettings = getSettings();
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setDrawingCacheEnabled(true);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        mStartLoadTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return mStartLoadTime;
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // Returning false tells the parent the event was not consumed.
        return mIgnoreTouchEvent ? false : super.onTouchEvent(evt);
    }

    public void setIgnoreTouchEvent(boolean flag) {
        mIgnoreTouchEvent = flag;
    }

    /**
     * Callbacks for a page's load outcome; this class itself never invokes them.
     */
    public interface WebViewListener {
        public void onPageFinished(ShopWebView webView);

        public void onPageLoadError(ShopWebView webView);
    }
}

/*
 * Shows the page named by the launching intent's data in a WebView inside a popup layout, with a
 * progress bar in its place while each page loads. onCreate builds the views and then passes the
 * starting intent through onNewIntent, so the first intent and any later ones load the same way.
 * The popup closes on its close control or on a touch down outside the layout.
 */
package com.bn.nook.shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class PopupHtmlActivity extends Activity {

    private View mClose;
    private WebView mWebView;
    private ProgressBar mProgress;
    private View mLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window created there.
        setTheme(R.style.GreenTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_html);
        mLayout = findViewById(R.id.popup_html);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebViewClient(new PopupWebViewClient());
        mClose = findViewById(R.id.close);
        mClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Each new intent replaces the current page in the same WebView instead of opening another
        // popup.
        mWebView.loadUrl(intent.getDataString());
    }

    private class PopupWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // INVISIBLE rather than GONE keeps the WebView's space in the layout, so the popup
            // does not resize while the spinner shows.
            mWebView.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mWebView.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a touch down can close the popup. Other events return false and keep the default
        // handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN)  {
            if (isOutOfBounds(event)) {
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the touch point against mLayout's hit rectangle, which is in its parent's coordinates.
     * Edges count as inside because the checks are strict: with left 20 and right 300, x = 20
     * stays and x = 19 closes.
     */
    private boolean isOutOfBounds(MotionEvent event) {
        final int x = (int)event.getX();
        final int y = (int)event.getY();
        final Rect tempSpace = new Rect();

        mLayout.getHitRect(tempSpace);
        if (x < tempSpace.left || x > tempSpace.right || y < tempSpace.top
                || y > tempSpace.bottom) {
            return true;
        }
        return false;
    }
}

/*
 * Hosts the product details screen and picks what to show from each incoming intent. A content URI
 * outside the MediaStore internal products tree shows a `SideLoadedDetailsView`. Otherwise an EAN
 * fills a `ProductDetailsLayout` stack of panes, and with neither the activity finishes.
 * `mContentView` tracks which of the two is showing, so that a tap outside it can close the
 * activity. While the activity is resumed, a receiver passes in-store and locker-cache broadcasts
 * on to the layout.
 */
package com.bn.nook.shop.productdetails;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.bn.nook.shop.CloudRequestActivity;
import com.bn.nook.shop.widget.SideLoadedDetailsView;
import com.bn.nook.util.StyleUtilities;
import com.bn.nook.util.Usage;

public class ProductDetailsActivity extends CloudRequestActivity {
    @SuppressWarnings("unused")
    private static final String TAG = ProductDetailsActivity.class.getSimpleName();
    
    private ProductDetailsLayout mLayout;
    
    private View mContentView;
    private final BroadcastReceiver mReceiver = new DetailsReceiver();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme comes from the intent and is set before `super.onCreate`, so it applies to
        // everything created afterwards.
        setTheme(StyleUtilities.getThemeResource(getIntent(), 0));
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onCloudRequestHandlerReady() {
        // The watch-outside-touch flag together with a transparent format lets the window show
        // over the previous screen and see taps beyond its bounds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        
        // call onNewIntent to take the product EAN and type out of the
        // intent, if one was passed in
        onNewIntent(getIntent());
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // get productEan extra intent data
        Bundle b = intent.getExtras();
        final String ean = b.getString("product_details_ean");
        // Defaults to type 1 when the intent has no type.
        int type = b.getInt("product_details_type", 1);
        Usage.log(this, Usage.Shop__product_detail, ean);

	    // check if there is a content uri; we use that if
	    // it's there, otherwise we'll fall back to the 
	    // ean.
        Uri uri = (Uri) b.get("product_details_extra_contenturi");
        // A URI under the internal products tree is ignored, and the EAN is used instead.
        if (uri != null && !uri.toString().startsWith( MediaStore.Docs.Products.INTERNAL_CONTENT_URI.toString())) {

            // show the side loaded details page
            mContentView = new SideLoadedDetailsView(this, uri);
            setContentView(mContentView);

        } else if (!TextUtils.isEmpty(ean)) {
            
            // The existing layout is reused: `reset` releases every pane, then the new EAN becomes
            // the only pane.
            if (mLayout != null) {
                mLayout.reset();
                mLayout.addPane(ean, type, getCloudRequestHandler());
                // A side-loaded page shown since then gives way to the panes again.
                if (mContentView != mLayout) {
                    setContentView(mLayout);
                }
            }
            else {
                mLayout = new ProductDetailsLayout(this, ean, type, getCloudRequestHandler());
                setContentView(mLayout);
            }
            // Recorded so that `isOutOfBounds` hit-tests the view that is actually showing.
            mContentView = mLayout;
        }
        else
            finish();

    }
    

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bn.nook.shop.action.instore.connected");
        filter.addAction("com.bn.nook.shop.action.instore.disconnected");
        filter.addAction("com.bn.nook.locker.ean.cache.refreshed");
        // Registered only while resumed and unregistered in `onPause`, so broadcasts reach the
        // layout only while this screen is in the foreground.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mLayout != null) {
            // Releases every pane, and so the cursor of each review view inside it.
            mLayout.reset();
        }
        super.onDestroy();        
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Only the initial down event is tested; moves and ups never close the activity here.
        if(event.getAction()==MotionEvent.ACTION_DOWN){   
            if(isOutOfBounds(event)){
                finish();
                return true;
            }
        }           
        return false;
    }
    
    private boolean isOutOfBounds(MotionEvent event) {
        final int x = (int)event.getX();
        final int y = (int)event.getY();
        
        Rect r = new Rect(); 
        // The hit rect is in the parent's coordinates. The edges count as inside: with a rect from
        // 0 to 600, x = 600 stays open and x = 650 closes the activity.
        mContentView.getHitRect(r);
        
        if (x < r.left
                || x > r.right
                || y < r.top
                || y > r.bottom) 
        {
            return true;
        }
        else
            return false;
    }

    private class DetailsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // With only a side-loaded page shown, the layout is null and these broadcasts are
            // ignored.
            if (mLayout != null) {
                if (action.equals("com.bn.nook.shop.action.instore.connected") || action.equals("com.bn.nook.shop.action.instore.disconnected")) {
                    mLayout.onInStoreStatusChanged();
                }
                else if (action.equals("com.bn.nook.locker.ean.cache.refreshed")) {
                    // Both branches end in `refreshPanes`, because `onInStoreStatusChanged` simply
                    // calls it.
                    mLayout.refreshPanes();
                }
            }
        }
    }
}

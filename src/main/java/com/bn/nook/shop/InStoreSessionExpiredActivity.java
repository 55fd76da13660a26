package com.bn.nook.shop;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.shop.common.cloud.WishListHelper;
import com.bn.nook.shop.widget.PurchaseFlowButton;
import com.bn.nook.util.LockerEanCache;
import com.bn.nook.widget.ProductView;

/**
 * An activity used to display information when user's in store session expires
 */
public class InStoreSessionExpiredActivity extends CloudRequestActivity {

    private PurchaseFlowButton mPurchaseFlowButton;

    private Product mProduct;

    private String mEan;

    private ToggleWishlistTask mToggleWishlistTask;

    private CheckBox mWishlist;

    private boolean mInWishlist;

    /**
     * Returns true when at least one mapping row links this EAN to the 'My Wishlist' parent with
     * relation 2 and is not marked removed (extra < 3). It runs on the background thread of
     * FetchProductTask.
     */
    private boolean isInWishlist() {
        boolean ret = false;
        String selection = "parent_id='My Wishlist' AND child_id=? AND relation=2 AND extra<3";
        Cursor c = getContentResolver().query(
                ShopItems.Mappings.CONTENT_URI,
                new String[]{"_id"},
                selection, new String[]{mEan}, null);
        if (c.getCount() > 0) {
            ret = true;
        }
        c.close();

        return ret;
    }

    /**
     * Needs mProduct and mWishlist to be set, which is why it is called only from
     * FetchProductTask.onPostExecute.
     */
    private void updateViews() {
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(mProduct.getTitle());
        TextView author = (TextView)findViewById(R.id.author);
        author.setText(mProduct.getAuthor());
        ProductView image = (ProductView)findViewById(R.id.image);
        image.setBadgeInfo(new BadgeInfo.Builder().create(mProduct));

        // The checkbox stays disabled from creation until the wishlist state is known here.
        mWishlist.setChecked(mInWishlist);
        mWishlist.setEnabled(true);

        LinearLayout btnHolder = (LinearLayout)findViewById(R.id.btn_layout);
        mPurchaseFlowButton = new PurchaseFlowButton(this, mProduct, null);
        // The button starts a buy-now purchase and finishes this activity when clicked.
        mPurchaseFlowButton.setToBuyNow(true).setFinishOnClick(true);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0);
        // Margins are 20 raw pixels on each side. The weight of 0 keeps the button at its wrapped
        // size.
        btnParams.setMargins(20, 20, 20, 20);
        btnParams.gravity = Gravity.CENTER;
        mPurchaseFlowButton.setLayoutParams(btnParams);
        btnHolder.addView(mPurchaseFlowButton);
    }

    /* IMPLEMENTATIONS - Activity life cycles */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getIntent() == null || getIntent().getExtras() == null)
        {
            // nothing to show without extras
            finish();
        }

        // get the requires information
        mEan = getIntent().getStringExtra("com.bn.intent.extra.book.ean");
        if (TextUtils.isEmpty(mEan)) {
            // nothing to show without an ean
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        // The product comes from FetchProductTask and is owned by this activity. It is null if the
        // task never completed, or if it completed after the dialog was left (the task then
        // closed the product).
        if (mProduct != null) {
            mProduct.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Finishing on stop means this dialog never survives being left.
        finish();
        super.onStop();
    }

    @Override
    protected void onCloudRequestHandlerReady()
    {
        if (isFinishing()) {
            // onCreate found nothing to show
            return;
        }
        setContentView(R.layout.read_in_store_expired_dialog);

        // Asks for notice of touches outside the window. A down touch outside the dialog view
        // closes it in onTouchEvent.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        mWishlist = (CheckBox)findViewById(R.id.checkbox_wishlist);
        mWishlist.setEnabled(false);
        mWishlist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // While disabled the box is only being set to the stored state, which sends
                // nothing.
                if (!compoundButton.isEnabled()) {
                    return;
                }
                // Any earlier toggle is cancelled so that only the latest checked state is sent.
                // Its cancel(true) may interrupt a running request.
                if (mToggleWishlistTask != null) {
                    mToggleWishlistTask.cancel(true);
                }
                mToggleWishlistTask = new ToggleWishlistTask(InStoreSessionExpiredActivity.this, getCloudRequestHandler() , mEan, b);
                mToggleWishlistTask.execute();
            }
        });

        // Once the session has expired the in-store EAN leaves the locker cache, so the read path
        // in InStoreProgressActivity no longer finds a file for it.
        LockerEanCache.removeInStoreEan(mEan);

        // The product and the wishlist state are fetched off the UI thread. The views are filled
        // in onPostExecute.
        new FetchProductTask().execute();
    }

    public class ToggleWishlistTask extends WishListHelper.AbstractToggleWishListTask {
        public ToggleWishlistTask(Context context, IBnCloudRequestHandler cloudRequestHandler, String ean, boolean addToWishlist) {
            super(context, cloudRequestHandler, ean, addToWishlist);
        }

        @Override
        protected void onPreExecute() {
            // Disabled while the request runs so toggles cannot overlap. It is enabled again in
            // onPostCloudRequest.
            mWishlist.setEnabled(false);
        }

        @Override
        protected void onPostCloudRequest() {
            mWishlist.setEnabled(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN && isOutOfBounds(event))
        {
            // only finish when click outside the dialog window
            finish();
            return true;
        }

        // Touches inside the dialog are not consumed.
        return false;
    }

    private boolean isOutOfBounds(MotionEvent event)
    {
        View contentView = findViewById(R.id.in_store_expired_dialog);
        if (contentView == null)
        {
            // Before the content view is set, no touch counts as outside.
            return false;
        }

        final int x = (int)event.getX();
        final int y = (int)event.getY();
        Rect rect = new Rect();
        contentView.getHitRect(rect);
        // Edges count as inside. With a hit rect of (10,10)-(110,60), a tap at (5,30) is outside
        // and a tap at (110,60) is inside.
        return y < rect.top || y > rect.bottom || x < rect.left || x > rect.right;
    }

    private class FetchProductTask extends AsyncTask<Void, Void, Product> {
        @Override
        protected Product doInBackground(Void... voids) {
            // The field is written on the background thread and read by updateViews only after
            // onPostExecute.
            mInWishlist = InStoreSessionExpiredActivity.this.isInWishlist();
            return Products.newPurchasableProductFromEanBlocking(InStoreSessionExpiredActivity.this, mEan);
        }

        @Override
        protected void onPostExecute(Product product) {
            if (isFinishing()) {
                // The dialog was left before the product arrived, so nothing shows or closes it
                // later.
                product.close();
                return;
            }
            mProduct = product;
            updateViews();
        }
    }
}

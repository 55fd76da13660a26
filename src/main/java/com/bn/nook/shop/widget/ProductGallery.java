/*
 * A vertical strip holding a header, a horizontal gallery of product covers, a See All link and a
 * progress spinner. Callers fill the gallery in one of two ways: a list of ProductV2 messages
 * through ProductListAdapter, or a Cursor through ProductCursorAdapter. Each way installs its own
 * item click listener. That listener opens the product details screen and then forwards the click
 * to the listener from setOnItemClickListener. Once an adapter with at least one item is set, a
 * delayed task re-aligns the gallery to the left. release clears the adapter and drops any cursor
 * it held.
 */
package com.bn.nook.shop.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.shop.R;
import com.bn.nook.shop.common.util.ShopUtil;
import com.bn.nook.shop.util.EncoreShopUtil;
import com.bn.nook.shop.util.ShopViewHelper;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.widget.ProductView;

import java.util.ArrayList;
import java.util.List;

/**
 * A common base class to encapsulate the product_gallery.xml layout.
 */
public class ProductGallery extends LinearLayout implements View.OnClickListener {
    
    public interface OnSeeAllClickListener {
        void onSeeAllClick();
    }
    
    // Views.
    private Gallery mGallery;
    /**
     * Header text; setTitle and setTitleDropShadow change it.
     */
    private TextView mTextView;
    private View mSeeAll;
    /**
     * Spinner that callers turn on and off with setProgressSpinner.
     */
    private ProgressBar mProgress;

    /**
     * Also used by ProductCursorAdapter.newView to inflate item views.
     */
    private LayoutInflater mInflater;
    private OnSeeAllClickListener mSeeAllClickListener;
    /**
     * Extra callback run after the built-in details launch in both item click listeners; null
     * means no extra callback.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;
    
    public ProductGallery(Context context) {
        super(context);
        init(context);
    }

    public ProductGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Shared by both constructors. See All starts hidden and appears only after a non-null
     * listener is set.
     */
    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.s_shelves_transp);
        
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Because attachToRoot is true, the layout's views become children of this view, so the
        // findViewById calls below find them.
        mInflater.inflate(R.layout.product_gallery, this, true /* attachToRoot */);
        
        mGallery = (Gallery)findViewById(R.id.products_gallery);
        mTextView = (TextView) findViewById(R.id.text_header);
        mSeeAll = findViewById(R.id.see_all);
        mSeeAll.setOnClickListener(this);
        mSeeAll.setVisibility(View.GONE);
        mProgress = (ProgressBar) findViewById(R.id.progress);
    }
    
    /**
     * Though not technically necessary (or safe in some cases), this will
     * attempt to release the cursor and adapter held by this view.
     */
    public void release() {
        // For a CursorAdapter, changeCursor(null) closes the cursor it holds before the adapter is
        // detached. A list adapter is just detached.
        SpinnerAdapter adapter = mGallery.getAdapter();
        if (adapter != null && adapter instanceof CursorAdapter) {
            ((CursorAdapter)adapter).changeCursor(null);
        }
        mGallery.setAdapter(null);
    }

    /**
     * Waits 300 ms so the gallery has been laid out. It then passes this view, the gallery and the
     * item width to EncoreShopUtil.alignProductGalleryToLeft, requests a new layout and redraws.
     */
    private void alignLeft(final Context context, final int galleryItemWidth) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                EncoreShopUtil.alignProductGalleryToLeft(context, ProductGallery.this, mGallery,
                        galleryItemWidth);
                mGallery.requestLayout();
                invalidate();
            }
        }, 300);
    }
    
    public void setTitle(String text) {
        // A null or empty title keeps the header text that is already set.
        if (!TextUtils.isEmpty(text)) {
            mTextView.setText(text);
        }
    }

    public void setTitleDropShadow(boolean show) {
        if (show) {
            // Shadow with a 2 px radius, offset 1 px right and 1 px down, in opaque grey. A zero
            // radius removes it.
            mTextView.setShadowLayer(2f, 1f, 1f, 0xffa9a9a9);
        } else {
            mTextView.setShadowLayer(0f, 0f, 0f, 0);
        }
    }
    
    public void setProgressSpinner(boolean on) {
        mProgress.setVisibility(on ? View.VISIBLE : View.GONE);
    }
    
    public void setProducts(List<ProductInfo.ProductV2> products,
            com.bn.gpb.productinfo.ProductInfo.ProductTypeV1 type) {
        // Always uses the more_like_this_item layout and the related_titles_gallery_width
        // dimension as the item width.
        setProducts(products,
                R.layout.more_like_this_item,
                getContext().getResources().getDimensionPixelSize(R.dimen.related_titles_gallery_width));
    }
    
    public void setProducts(List<ProductInfo.ProductV2> products, int itemResId, final int galleryItemWidth) {
        // The adapter gets its own ArrayList copy, so the caller's list is not changed through it.
        // A null list throws NullPointerException here.
        ArrayList<ProductInfo.ProductV2> list = new ArrayList<ProductInfo.ProductV2>(products);
        ProductListAdapter adapter = new ProductListAdapter(getContext(), list, itemResId);
        // With an empty list nothing is installed, and the gallery keeps whatever adapter it had.
        if (adapter.getCount() > 0) {
            mGallery.setAdapter(adapter);
            mGallery.setOnItemClickListener(mProductsV2BasedItemClickListener);
            alignLeft(getContext(), galleryItemWidth);
        }
    }
    
    public void setProductCursor(Cursor products, com.bn.gpb.productinfo.ProductInfo.ProductTypeV1 type) {
        // Products of type EXTRA use the app item layout; every other type uses the standard item
        // layout.
        setProductCursor(products,
                        (type == com.bn.gpb.productinfo.ProductInfo.ProductTypeV1.EXTRA)
                        ? (R.layout.more_like_this_item_app) :
                        (R.layout.more_like_this_item),
                getContext().getResources().getDimensionPixelSize(R.dimen.related_titles_gallery_width));
    }
    
    public void setProductCursor(Cursor products, int itemResId, final int galleryItemWidth) {
        // A null cursor clears the gallery through release. A non-empty cursor replaces the
        // adapter. An empty cursor is wrapped, but the wrapper is not installed.
        if (products != null) {
            ProductCursorAdapter adapter = new ProductCursorAdapter(
                    getContext(), products, itemResId);
            if (adapter.getCount() > 0) {
                mGallery.setAdapter(adapter);
                mGallery.setOnItemClickListener(mCursorBasedItemClickListener);
                alignLeft(getContext(), galleryItemWidth);
            }
        } else {
            release();
        }
    }
    
    /**
     * Setting the listener to a non-null instance will enable the See All button.
     * @param l The listener.
     */
    public void setSeeAllClickListener(OnSeeAllClickListener l) {
        mSeeAllClickListener = l;
        if (mSeeAllClickListener != null) {
            mSeeAll.setVisibility(View.VISIBLE);
            // Expand the bounds to make the clickable region more rewarding to the user
            // without offsetting the actual position of the text view.
            post(new Runnable() {
                @Override
                public void run() {
                    Rect r = new Rect();
                    mSeeAll.getHitRect(r);
                    r.top -= 20;
                    r.bottom += 20;
                    r.left -= 50;
                    r.right += 100;
                    TouchDelegate delegate = new TouchDelegate(r, mSeeAll);
                    setTouchDelegate(delegate);
                }
            });
        } else {
            mSeeAll.setVisibility(View.GONE);
            // Removes the enlarged touch area along with the hidden link.
            setTouchDelegate(null);
        }
    }
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.see_all:
                if (mSeeAllClickListener != null) {
                    mSeeAllClickListener.onSeeAllClick();
                }
                break;
        }
    }
    
    /**
     * An inner class, so it can use the gallery's mInflater. autoRequery is false, so the adapter
     * does not re-query the cursor when its content changes.
     */
    private class ProductCursorAdapter extends CursorAdapter {
        private final int mLayoutResId;
        
        public ProductCursorAdapter(Context context, Cursor c, final int layoutResId) {
            super(context, c, false /* autoRequery */);
            mLayoutResId = layoutResId;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Builds a Product from the current cursor row. Storing it as the view's tag is what
            // lets mCursorBasedItemClickListener find the EAN and type on click.
            final Product product = Products.newPurchasableProductFromCursorAtPosition(cursor,
                    cursor.getPosition());
            BadgeInfo info = new BadgeInfo.Builder()
                    .showTitleAuthorIfImageIsUnavailable()
                    .showLendingInfo()
                    .showReadInStore(ShopUtil.isReadableInStore(product))
                    .create(product);
            ((ProductView)view).setBadgeInfo(info);
            view.setTag(product);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(mLayoutResId /* resource */, parent, false /* attachToRoot */);
        }
    }

    /**
     * Installed only by the list-based setProducts. It converts the cloud product type to the
     * local type with ShopUtil.cloudToLocal before opening details.
     */
    private final AdapterView.OnItemClickListener mProductsV2BasedItemClickListener =
            new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ProductInfo.ProductV2 product = (ProductInfo.ProductV2) parent.getItemAtPosition(position);
            LaunchUtils.launchDetailsActivity(getContext(), product.getEan(),
                    ShopUtil.cloudToLocal(product.getProductType()),
                    1, true);
            if (mOnItemClickListener != null) mOnItemClickListener.onItemClick(parent, view, position, id);
        }
    };

    private final AdapterView.OnItemClickListener mCursorBasedItemClickListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // If a view has no Product tag, no details screen opens, but the caller's listener
            // still runs.
            Object tag = view.getTag();
            if (tag != null) {
                Product p = (Product) tag;
                LaunchUtils.launchDetailsActivity(getContext(), p.getEan(), p.getProductType(),
                        1, true);
            }

            if (mOnItemClickListener != null) mOnItemClickListener.onItemClick(parent, view, position, id);
        }
    };

    /**
     * Static and public, so it can be used apart from a gallery. getView inflates the given item
     * layout for each position.
     */
    public static class ProductListAdapter extends ArrayAdapter<ProductInfo.ProductV2> {

        private LayoutInflater mInflater;
        private final int mLayoutResId;

        public ProductListAdapter(Context context,
                                  List<ProductInfo.ProductV2> productV2List,
                                  final int layoutResId) {
            // The resource id passed to the superclass is 0 because getView inflates mLayoutResId
            // itself.
            super(context, 0, productV2List);
            mLayoutResId = layoutResId;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled convertView is reused; inflation happens only when the gallery has none
            // to give.
            if (v == null) {
                v = mInflater.inflate(mLayoutResId /* resource */, parent, false /* attachToRoot */);
            }
            // The tag here is the EAN string, not a Product. The list-based click listener reads
            // the item from the adapter instead.
            v.setTag(getItem(position).getEan());
            ShopViewHelper.adaptProductV2ToMoreLikeThisItem((ProductView)v, getItem(position));

            return v;
        }

    }
}

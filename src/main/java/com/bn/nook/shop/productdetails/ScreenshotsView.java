/*
 * Shows a product's title and a vertical list of its app screenshots for a details page tab, with
 * a no-screenshots message when there are none. The constructor inflates the layout and sets the
 * title, and init fills the list once, guarded by a flag. Each row passes the first string of a
 * URL pair to a screenshot badge builder and sets the result on a product view.
 */
package com.bn.nook.shop.productdetails;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.shop.R;
import com.bn.nook.widget.ProductView;

import java.util.List;

/**
 * Layout view for a screenshot view tab
 */
public class ScreenshotsView extends LinearLayout {
    private final Product mProduct;
    private final LayoutInflater mInflater;

    private ListView mScreenshotsList;

    /**
     * Set at the end of init whether or not screenshots were found, so later init calls do
     * nothing.
     */
    private volatile boolean mScreenshotsFetched = false;

    private final String mEan;

    private final int mColorType;

    public ScreenshotsView(Context context, Product product, int colorType) {
        super(context);

        setOrientation(VERTICAL);
        setPadding(10, 10, 10, 10);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mProduct = product;
        mEan = product.getPurchaseableEan();
        mColorType = colorType;

        mInflater.inflate(R.layout.product_details_tab_screenshots, this, true);
        mScreenshotsList = (ListView) findViewById(R.id.screenshots);
        mScreenshotsList.setVerticalFadingEdgeEnabled(true);

        // Set the title.
        ((TextView) findViewById(R.id.pd_title)).setText(mProduct.getTitle());
    }

    public void init() {
        if (!mScreenshotsFetched) {
            List<Pair<String, String>> screenshotUrls = mProduct.getAppScreenshotUrls();

            // A null or empty list shows the no-screenshots message and leaves the list without an
            // adapter.
            if (screenshotUrls != null && screenshotUrls.size() > 0) {
                mScreenshotsList.setAdapter(new ScreenshotsAdapter(getContext(), screenshotUrls));

                // Show no screenshots if no screenshots are available.
                if (mScreenshotsList == null || mScreenshotsList.getAdapter() == null ||
                        mScreenshotsList.getAdapter().getCount() <= 0) {
                    findViewById(R.id.no_screenshots).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.no_screenshots).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.no_screenshots).setVisibility(View.VISIBLE);
            }
            mScreenshotsFetched = true;
        }
    }

    private class ScreenshotsAdapter extends ArrayAdapter<Pair<String, String>> {
        public ScreenshotsAdapter(Context context,
                                 List<Pair<String, String>> screenshotUrls) {
            super(context, 0, screenshotUrls);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Recycled rows are reused, but their badge info is rebuilt on every bind.
            View view = convertView;

            if (view == null) {
                view = mInflater.inflate(R.layout.screenshot_item, viewGroup, false);
            }

            // Only the first element of each pair is used; it is passed to the screenshot-style
            // badge builder.
            BadgeInfo.ImageOnlyBuilder builder = new BadgeInfo.ImageOnlyBuilder().isScreenshot();
            BadgeInfo badgeInfo = builder.create(getItem(position).first);

            ((ProductView)view.findViewById(R.id.screenshot)).setBadgeInfo(badgeInfo);

            return view;
        }
    }
}

/*
 * Stand-in for the platform widget library's ContactView: a friend's picture, fetched from the
 * ContactInfo's picture URL by the application's image downloader. Until it arrives, or when
 * there is none, it shows a plain grey square.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bn.nook.app.EncoreUIApplication;
import com.bn.nook.model.ContactInfo;

public class ContactView extends ImageView {

    private static final int PLACEHOLDER_COLOR = 0xFF9E9E9E;

    private String mPictureUrl;

    public ContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
    }

    public void setContactInfo(ContactInfo contactInfo) {
        final String url = contactInfo.getPictureUrl();
        if (TextUtils.equals(url, mPictureUrl)) {
            return;
        }
        mPictureUrl = url;
        setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
        EncoreUIApplication.ImageDownloader downloader =
                EncoreUIApplication.getProductViewImageDownloader();
        if (!TextUtils.isEmpty(url) && downloader != null) {
            downloader.fetch(url, new EncoreUIApplication.ImageDownloader.Callback() {
                @Override
                public void onImage(String fetched, Bitmap bitmap) {
                    // A recycled row may show another friend by now.
                    if (bitmap != null && url.equals(mPictureUrl)) {
                        setImageBitmap(bitmap);
                    }
                }
            });
        }
    }
}

/*
 * Stand-in for the platform widget library's ProductView: a product cover. It draws the image
 * that the application's downloader fetched for the BadgeInfo, else a plain placeholder cover
 * (with title and author where the BadgeInfo asks for them), and the badges as small tags.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.bn.nook.app.EncoreUIApplication;
import com.bn.nook.drawable.BadgeInfo;
import com.lorvoro.commonui.R;

public class ProductView extends View {

    private static final int COVER_COLOR = 0xFF35506B;
    private static final int SHADOW_COLOR = 0x80000000;
    private static final int BADGE_COLOR = 0xFFC62828;

    private final int mGravity;
    private final int mDrawableWidth;
    private final int mDrawableHeight;
    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mCover = new Rect();
    private final Rect mContainer = new Rect();

    private int mShadowType;
    private boolean mBlankWhileLoading;
    private BadgeInfo mBadgeInfo;
    private String mImageUri;
    private Bitmap mImage;
    private boolean mLoading;

    public ProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProductView);
        mGravity = a.getInt(R.styleable.ProductView_android_gravity, Gravity.CENTER);
        mShadowType = a.getInt(R.styleable.ProductView_shadowType, 0);
        mDrawableWidth = a.getDimensionPixelSize(R.styleable.ProductView_drawableWidth, 0);
        mDrawableHeight = a.getDimensionPixelSize(R.styleable.ProductView_drawableHeight, 0);
        a.recycle();
        mDensity = getResources().getDisplayMetrics().density;
        mTextPaint.setColor(Color.WHITE);
    }

    /** Shows the product the BadgeInfo describes; its image is fetched unless it is already shown. */
    public void setBadgeInfo(BadgeInfo badgeInfo) {
        mBadgeInfo = badgeInfo;
        final String uri = badgeInfo.getImageUri();
        if (!TextUtils.equals(uri, mImageUri)) {
            mImageUri = uri;
            mImage = null;
            mLoading = false;
            EncoreUIApplication.ImageDownloader downloader =
                    EncoreUIApplication.getProductViewImageDownloader();
            if (!TextUtils.isEmpty(uri) && downloader != null) {
                mLoading = true;
                downloader.fetch(uri, new EncoreUIApplication.ImageDownloader.Callback() {
                    @Override
                    public void onImage(String fetched, Bitmap bitmap) {
                        // A recycled view may show another product by now.
                        if (uri.equals(mImageUri)) {
                            mImage = bitmap;
                            mLoading = false;
                            invalidate();
                        }
                    }
                });
            }
        }
        invalidate();
    }

    /** 0 draws no shadow; any other type draws the cover shadow. */
    public void setShadowType(int shadowType) {
        mShadowType = shadowType;
        invalidate();
    }

    public void setBlankWhileLoading(boolean blank) {
        mBlankWhileLoading = blank;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int shadow = shadowSize();
        int w = mDrawableWidth > 0 ? mDrawableWidth + shadow + getPaddingLeft() + getPaddingRight()
                : getSuggestedMinimumWidth();
        int h = mDrawableHeight > 0 ? mDrawableHeight + shadow + getPaddingTop() + getPaddingBottom()
                : getSuggestedMinimumHeight();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBadgeInfo == null || (mLoading && mBlankWhileLoading)) {
            return;
        }
        int shadow = shadowSize();
        mContainer.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight() - shadow,
                getHeight() - getPaddingBottom() - shadow);
        int w = mDrawableWidth > 0 ? Math.min(mDrawableWidth, mContainer.width()) : mContainer.width();
        int h = mDrawableHeight > 0 ? Math.min(mDrawableHeight, mContainer.height()) : mContainer.height();
        if (mImage != null) {
            // The image keeps its aspect ratio inside the cover box.
            float scale = Math.min((float) w / mImage.getWidth(), (float) h / mImage.getHeight());
            w = Math.round(mImage.getWidth() * scale);
            h = Math.round(mImage.getHeight() * scale);
        }
        Gravity.apply(mGravity, w, h, mContainer, mCover);

        if (shadow > 0) {
            mPaint.setColor(SHADOW_COLOR);
            canvas.drawRect(mCover.left + shadow, mCover.top + shadow, mCover.right + shadow,
                    mCover.bottom + shadow, mPaint);
        }
        if (mImage != null) {
            canvas.drawBitmap(mImage, null, mCover, null);
        } else {
            mPaint.setColor(COVER_COLOR);
            canvas.drawRect(mCover, mPaint);
            if (mBadgeInfo.showTitleAuthor()) {
                drawTitleAuthor(canvas);
            }
        }
        drawBadges(canvas);
    }

    private int shadowSize() {
        boolean screenshot = mBadgeInfo != null && mBadgeInfo.isScreenshot();
        return mShadowType != 0 && !screenshot ? Math.round(4 * mDensity) : 0;
    }

    private void drawTitleAuthor(Canvas canvas) {
        int margin = Math.round(6 * mDensity);
        int width = mCover.width() - 2 * margin;
        if (width <= 0) {
            return;
        }
        String text = nonNull(mBadgeInfo.getTitle()) + "\n\n" + nonNull(mBadgeInfo.getAuthor());
        mTextPaint.setTextSize(12 * mDensity);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), mTextPaint, width)
                .build();
        // Text that does not fit is cut at the cover's edge.
        canvas.save();
        canvas.clipRect(mCover);
        canvas.translate(mCover.left + margin, mCover.top + margin);
        layout.draw(canvas);
        canvas.restore();
    }

    /** Each badge is a red tag with its label, stacked up from the cover's bottom left corner. */
    private void drawBadges(Canvas canvas) {
        mTextPaint.setTextSize(9 * mDensity);
        int pad = Math.round(3 * mDensity);
        int bottom = mCover.bottom - pad;
        for (String label : mBadgeInfo.getBadges()) {
            int top = bottom - Math.round(mTextPaint.getTextSize()) - 2 * pad;
            mPaint.setColor(BADGE_COLOR);
            canvas.drawRect(mCover.left, top, mCover.left + mTextPaint.measureText(label) + 2 * pad,
                    bottom, mPaint);
            canvas.drawText(label, mCover.left + pad, bottom - pad - mTextPaint.descent(), mTextPaint);
            bottom = top - pad;
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}

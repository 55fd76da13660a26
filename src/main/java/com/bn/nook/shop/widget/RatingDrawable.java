/*
 * Draws five stars side by side. Each star is a square whose side is the layout height, and each
 * slot gets a full, half or empty star drawable according to the float rating. The reported
 * intrinsic size is five heights wide by one height tall.
 */
package com.bn.nook.shop.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class RatingDrawable extends Drawable {

    private int mLayoutHeight;
    private float mRating;

    private Drawable mOnStar;
    private Drawable mOffStar;
    private Drawable mHalfStar;

    public RatingDrawable(Context ctx, int onResId, int offResId, int halfResId, int layoutHeight) {
        mOnStar = ctx.getResources().getDrawable(onResId);
        mOffStar = ctx.getResources().getDrawable(offResId);
        mHalfStar = ctx.getResources().getDrawable(halfResId);
        mLayoutHeight = layoutHeight;
    }



    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }


    /**
     * Only stores the value; the drawable must be invalidated for the change to show.
     */
    public void setRating(float rating) {
        mRating = rating;
    }

    @Override
    public void setAlpha(int alpha) {}
    @Override
    public void setColorFilter(ColorFilter cf) {}

    @Override
    public int getIntrinsicHeight() {
        return mLayoutHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mLayoutHeight * 5;
    }

    @Override
    public int getMinimumHeight() {
        return getIntrinsicHeight();
    }

    @Override
    public int getMinimumWidth() {
        return getIntrinsicWidth();
    }

    @Override
    public void draw(Canvas canvas) {
        // Truncation gives the number of full stars. For a rating of 3.7, slots 0–2 are full, slot
        // 3 is half because 3 < 3.2, and slot 4 is empty. For 3.5, slot 3 is empty because 3 < 3.0
        // is false.
        int ratingLeft = (int) mRating;

        Rect bounds = new Rect(getBounds());
        int starWidth = mLayoutHeight;
        for (int i = 0; i < 5; i++) {
            // Each slot starts at an x offset of i × height from 0, not from the left edge of the
            // bounds. Top and bottom are taken from the bounds.
            bounds.left = i * starWidth;
            bounds.right = bounds.left + starWidth;

            Drawable star;
            if (i < ratingLeft) {
                star = mOnStar;
            } else if (i < (mRating - 0.5f)) {
                star = mHalfStar;
            } else {
                star = mOffStar;
            }
            star.setBounds(bounds);
            star.draw(canvas);
        }
    }

}

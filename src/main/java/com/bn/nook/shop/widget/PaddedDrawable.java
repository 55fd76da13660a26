/*
 * Wraps another drawable and draws it inset by a fixed padding inside its own bounds. Both
 * setBounds overloads recompute the inset rectangle through adjustPaddings, and draw applies it to
 * the wrapped drawable just before drawing, so bounds must be set before the first draw.
 */
package com.bn.nook.shop.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Just a wrapper on a drawable. Adds padding.
 */
public class PaddedDrawable extends Drawable {
    private Rect mPadding;
    private Drawable mDrawable;
    private Rect mDrawingBounds;

    public PaddedDrawable(Drawable d, int left, int top, int right, int bottom) {
        mDrawable = d;
        mPadding = new Rect(left, top, right, bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        // The wrapped drawable's bounds are reset on each draw, overriding any set elsewhere.
        mDrawable.setBounds(mDrawingBounds);
        mDrawable.draw(canvas);
    }
    
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        adjustPaddings();
    };

    /**
     * Each padding value moves the matching edge of a copy of the bounds inwards: bounds
     * (0, 0, 100, 50) with padding (4, 2, 4, 2) give a drawing rectangle of (4, 2, 96, 48).
     */
    private void adjustPaddings() {
        mDrawingBounds = copyBounds();
        mDrawingBounds.left += mPadding.left;
        mDrawingBounds.top += mPadding.top;
        mDrawingBounds.right -= mPadding.right;
        mDrawingBounds.bottom -= mPadding.bottom;
    }

    /**
     * Alpha and color filter are ignored and not passed to the wrapped drawable.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        adjustPaddings();
    }
}

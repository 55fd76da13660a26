/*
 * Lays out a handle and a content view along one axis, with the content always placed right after
 * the handle, and moves both by one offset, mPosition, between an open position (topOffset) and a
 * rest position near the far edge. Layout resets that offset from mOpen unless a drag or an
 * animation owns it. A touch that lands on the handle is intercepted and dragged, clamped by
 * moveTo. On release, slideTo either jumps or animates with a ValueAnimator to the nearer resting
 * place, or toggles the state on a tap. finishSlide records the new state and tells the listener
 * only when the drawer has just opened.
 */
package com.bn.nook.shop.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.bn.nook.shop.R;

/**
 * A drawer made of a handle and a content view that slides out from the bottom (or the right
 * edge when horizontal). It rests partially open, showing partiallyOpenOffset pixels of the
 * content, and slides fully open, up to topOffset, when the handle is dragged or, with
 * allowSingleTap, tapped. bottomOffset moves the resting handle towards the far edge.
 */
public class RelatedTitlesSlidingDrawer extends ViewGroup {

    /** Told each time the drawer has finished opening. */
    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    /**
     * Orientation attribute value meaning vertical; any other value makes the drawer horizontal.
     */
    private static final int ORIENTATION_VERTICAL = 1;
    /**
     * Length of every animated slide in milliseconds, whatever the distance to travel.
     */
    private static final int ANIMATION_DURATION = 250;

    private final int mHandleId;
    private final int mContentId;
    private final boolean mVertical;
    private final int mBottomOffset;
    private final int mTopOffset;
    private final int mPartiallyOpenOffset;
    private final boolean mAllowSingleTap;
    private final boolean mAnimateOnClick;
    private final int mTouchSlop;
    /**
     * Reused for every down event, so hit-testing the handle allocates nothing per touch.
     */
    private final Rect mHandleRect = new Rect();

    private View mHandle;
    private View mContent;
    private OnDrawerOpenListener mOnDrawerOpenListener;
    /**
     * Only finishSlide changes this; onLayout reads it to choose between the open and the rest
     * position.
     */
    private boolean mOpen;
    /** Distance of the handle from the top (left) edge. */
    private int mPosition;
    /**
     * True from a down on the handle until up or cancel; while set, onLayout keeps mPosition so a
     * relayout does not snap the dragged handle back.
     */
    private boolean mTracking;
    /**
     * Latches once the finger has travelled past the touch slop, so a tap with a little jitter
     * still counts as a tap.
     */
    private boolean mMoved;
    /**
     * Axis coordinate and handle position at the down event; a drag moves the handle to
     * mDownPosition plus the finger's travel since then.
     */
    private float mDownCoord;
    private int mDownPosition;
    /**
     * Non-null only while a slide animates; it blocks new drags and stops onLayout from resetting
     * the position.
     */
    private ValueAnimator mAnimator;

    public RelatedTitlesSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RelatedTitlesSlidingDrawer);
        mHandleId = a.getResourceId(R.styleable.RelatedTitlesSlidingDrawer_handle, 0);
        mContentId = a.getResourceId(R.styleable.RelatedTitlesSlidingDrawer_content, 0);
        mVertical = a.getInt(R.styleable.RelatedTitlesSlidingDrawer_orientation,
                ORIENTATION_VERTICAL) == ORIENTATION_VERTICAL;
        mBottomOffset = a.getDimensionPixelOffset(R.styleable.RelatedTitlesSlidingDrawer_bottomOffset, 0);
        mTopOffset = a.getDimensionPixelOffset(R.styleable.RelatedTitlesSlidingDrawer_topOffset, 0);
        mAllowSingleTap = a.getBoolean(R.styleable.RelatedTitlesSlidingDrawer_allowSingleTap, true);
        mAnimateOnClick = a.getBoolean(R.styleable.RelatedTitlesSlidingDrawer_animateOnClick, true);
        mPartiallyOpenOffset = a.getDimensionPixelOffset(
                R.styleable.RelatedTitlesSlidingDrawer_partiallyOpenOffset, 0);
        a.recycle();
        // Both ids are required, so a missing attribute fails at construction rather than at first
        // layout.
        if (mHandleId == 0 || mContentId == 0) {
            throw new IllegalArgumentException("The handle and content attributes are required");
        }
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are resolved once inflation is done; every later method dereferences them
        // without checks.
        mHandle = findViewById(mHandleId);
        mContent = findViewById(mContentId);
        if (mHandle == null || mContent == null) {
            throw new IllegalArgumentException("The handle and content must be children of the drawer");
        }
    }

    public View getContent() {
        return mContent;
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        mOnDrawerOpenListener = listener;
    }

    /**
     * Measured size along the sliding axis, so it is valid only after onMeasure has run.
     */
    private int handleLength() {
        return mVertical ? mHandle.getMeasuredHeight() : mHandle.getMeasuredWidth();
    }

    private int openPosition() {
        return mTopOffset;
    }

    /**
     * Example: height 1024, handle 40, bottomOffset 10 and partiallyOpenOffset 200 give 1024 - 40
     * + 10 - 200 = 794. The handle then sits at 794..834, and 1024 - 834 = 190 pixels of content
     * show below it, which is partiallyOpenOffset minus bottomOffset.
     */
    private int restPosition() {
        return (mVertical ? getHeight() : getWidth()) - handleLength() + mBottomOffset
                - mPartiallyOpenOffset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The handle is measured with the drawer's own specs first, because the content's exact
        // size is derived from the handle's measured length.
        measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
        // Fully open, the content reaches from the handle to the far edge.
        if (mVertical) {
            // Example: height 1024, topOffset 0 and a 40-pixel handle give 984, so at the open
            // position the content spans 40..1024; Math.max keeps the size from going negative
            // when the offsets exceed the height.
            int contentHeight = Math.max(0, height - mTopOffset - mHandle.getMeasuredHeight());
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        } else {
            int contentWidth = Math.max(0, width - mTopOffset - mHandle.getMeasuredWidth());
            mContent.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // While dragging or animating, mPosition already holds the live offset and must survive a
        // relayout; otherwise it is recomputed, which also picks up size changes.
        if (!mTracking && mAnimator == null) {
            mPosition = mOpen ? openPosition() : restPosition();
        }
        layoutChildren();
    }

    private void layoutChildren() {
        int hw = mHandle.getMeasuredWidth();
        int hh = mHandle.getMeasuredHeight();
        if (mVertical) {
            // The handle is centred across the axis, while the content starts at the drawer's left
            // edge directly below the handle.
            int left = (getWidth() - hw) / 2;
            mHandle.layout(left, mPosition, left + hw, mPosition + hh);
            mContent.layout(0, mPosition + hh, mContent.getMeasuredWidth(),
                    mPosition + hh + mContent.getMeasuredHeight());
        } else {
            int top = (getHeight() - hh) / 2;
            mHandle.layout(mPosition, top, mPosition + hw, top + hh);
            mContent.layout(mPosition + hw, 0, mPosition + hw + mContent.getMeasuredWidth(),
                    mContent.getMeasuredHeight());
        }
        invalidate();
    }

    private void moveTo(int position) {
        // Clamps to openPosition..restPosition: with topOffset 0 and rest 794, a request of -30
        // gives 0 and 900 gives 794. If the rest position lies above the open one, the max wins
        // and the result is always the open position.
        mPosition = Math.max(openPosition(), Math.min(restPosition(), position));
        layoutChildren();
    }

    /** A touch that starts on the handle belongs to the drawer. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down is ignored while an animation runs, so a slide cannot be grabbed mid-flight.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mAnimator == null) {
            // The hit rect is in this view's coordinates, the same space as the event's x and y
            // here.
            mHandle.getHitRect(mHandleRect);
            if (mHandleRect.contains((int) ev.getX(), (int) ev.getY())) {
                mTracking = true;
                mMoved = false;
                mDownCoord = mVertical ? ev.getY() : ev.getX();
                mDownPosition = mPosition;
                // Returning true on the down sends it and the rest of the gesture to onTouchEvent
                // instead of the children.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that did not start on the handle are not consumed.
        if (!mTracking) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float delta = (mVertical ? ev.getY() : ev.getX()) - mDownCoord;
                // Example with a slop of 8: a travel of 5 leaves the handle still, while a travel
                // of 12 moves it by the full 12, not by 4, so it jumps to catch up with the
                // finger.
                mMoved |= Math.abs(delta) > mTouchSlop;
                if (mMoved) {
                    moveTo(mDownPosition + (int) delta);
                }
                break;
            case MotionEvent.ACTION_UP:
                mTracking = false;
                // Example: open 0 and rest 794 give a midpoint of 397, so a drag released at 396
                // opens and one released at 397 returns to rest; a released drag always animates,
                // whatever animateOnClick says.
                if (mMoved) {
                    // A released drag settles on the nearer of the two resting places.
                    slideTo(mPosition < (openPosition() + restPosition()) / 2, true);
                } else if (mAllowSingleTap) {
                    // A tap toggles the state, and animateOnClick only chooses between sliding and
                    // jumping.
                    slideTo(!mOpen, mAnimateOnClick);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                // A cancelled gesture jumps back, unanimated, to the position of the state held
                // before the drag.
                slideTo(mOpen, false);
                break;
        }
        // Every event of a tracked gesture is consumed, including the down, which has no case of
        // its own.
        return true;
    }

    private void slideTo(final boolean open, boolean animate) {
        int target = open ? openPosition() : restPosition();
        // Jumps and finishes at once when not animating or already in place, so finishSlide runs
        // synchronously and no zero-length animation is started.
        if (!animate || target == mPosition) {
            moveTo(target);
            finishSlide(open);
            return;
        }
        // Starts from the live position, so a partly dragged handle covers only the remaining
        // distance, still in 250 ms.
        mAnimator = ValueAnimator.ofInt(mPosition, target).setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before finishSlide, so the listener already sees the drawer idle and
                // onLayout resumes resetting the position.
                mAnimator = null;
                finishSlide(open);
            }
        });
        mAnimator.start();
    }

    private void finishSlide(boolean open) {
        // The listener fires only on a change from closed to open; re-settling an already open
        // drawer, for instance after a cancelled drag or a drag released near the top, does not
        // fire it again.
        boolean opened = open && !mOpen;
        mOpen = open;
        if (opened && mOnDrawerOpenListener != null) {
            mOnDrawerOpenListener.onDrawerOpened();
        }
    }
}

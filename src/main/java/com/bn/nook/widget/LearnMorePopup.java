/*
 * Shows a focusable popup with a title, a description and a close control, inflated from one
 * layout; callers fill the text through the setters, and the close control's click dismisses the
 * popup.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bn.nook.shop.R;

public class LearnMorePopup extends PopupWindow implements View.OnClickListener {
    TextView mTitle;
    TextView mDesc;
    View mClose;

    public LearnMorePopup(Context c, int width, boolean isLeftSide) {
        // The view is inflated with a null parent, so the popup's own width argument and
        // wrap-content height decide its size.
        super(LayoutInflater.from(c).inflate(R.layout.learn_more_popup, null),
                width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        initViews(c, isLeftSide);
    }

    private void initViews(Context c, boolean isLeftSide) {
        setBackgroundDrawable(c.getResources().getDrawable(
                R.drawable.bg_transparent));

        // Only the left-side variant swaps the inner background; otherwise the layout's default
        // background stays.
        if (isLeftSide) {
            getContentView().findViewById(R.id.learn_more_background)
                    .setBackgroundResource(R.drawable.learn_more_outer_left);
        }

        mTitle = (TextView) (getContentView().findViewById(R.id.learn_more_title));
        mDesc = (TextView) (getContentView().findViewById(R.id.learn_more_desc));
        mClose = getContentView().findViewById(R.id.close_learnmore);
        // The popup itself is the close view's click listener, so onClick below handles only this
        // control.
        mClose.setOnClickListener(this);
    }

    public void setTitleText(int id) {
        mTitle.setText(id);
    }

    public void setTitleText(String text) {
        mTitle.setText(text);
    }

    public void setDescriptionText(int id) {
        mDesc.setText(id);
    }

    public void setDescriptionText(String text) {
        mDesc.setText(text);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}

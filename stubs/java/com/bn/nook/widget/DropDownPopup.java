/*
 * Stand-in for the platform widget library's DropDownPopup: a focusable popup of wrap-content
 * size that a touch outside it dismisses.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class DropDownPopup extends PopupWindow {

    private static final int BACKGROUND_COLOR = 0xFFF5F5F5;

    public DropDownPopup(Context context, View content) {
        super(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);
        // A popup needs a background to be dismissed by an outside touch; callers may replace it.
        setBackgroundDrawable(new ColorDrawable(BACKGROUND_COLOR));
    }
}

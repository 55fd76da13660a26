/*
 * Stand-in for the platform widget library's DropDownTextView: a label with a drop-down arrow.
 * A tap opens a list of the adapter's items under it; a pick shows the item's label and reports
 * the adapter's item id to the listener.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoro.commonui.R;

public class DropDownTextView extends TextView implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private final int mButtonWidth;
    private final CharSequence mDescription;
    private final Paint mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mArrow = new Path();

    private ListAdapter mAdapter;
    private AdapterView.OnItemClickListener mListener;
    private DropDownPopup mPopup;

    public DropDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DropDownTextView);
        CharSequence[] entries = a.getTextArray(R.styleable.DropDownTextView_entries);
        int entriesLayout = a.getResourceId(R.styleable.DropDownTextView_entriesLayout,
                android.R.layout.simple_list_item_1);
        mDescription = a.getText(R.styleable.DropDownTextView_dropDownDescription);
        mButtonWidth = a.getDimensionPixelSize(R.styleable.DropDownTextView_dropDownButtonWidth,
                Math.round(24 * getResources().getDisplayMetrics().density));
        a.recycle();

        // The arrow button takes the right end of the label.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + mButtonWidth,
                getPaddingBottom());
        mArrowPaint.setColor(getCurrentTextColor());
        setOnClickListener(this);
        if (entries != null) {
            setAdapter(new ArrayAdapter<CharSequence>(context, entriesLayout, entries));
        }
    }

    /** The first item is the chosen one until the user picks another. */
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        mPopup = null;
        if (adapter.getCount() > 0) {
            setText(adapter.getItem(0).toString());
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mAdapter == null) {
            return;
        }
        if (mPopup == null) {
            ListView list = new ListView(getContext());
            list.setAdapter(mAdapter);
            list.setOnItemClickListener(this);
            list.setContentDescription(mDescription);
            mPopup = new DropDownPopup(getContext(), list);
        }
        mPopup.setWidth(getWidth());
        mPopup.showAsDropDown(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mPopup.dismiss();
        setText(mAdapter.getItem(position).toString());
        if (mListener != null) {
            mListener.onItemClick(parent, view, position, mAdapter.getItemId(position));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A downward triangle centred in the button area.
        float half = Math.min(mButtonWidth, getHeight()) / 4f;
        float cx = getWidth() - mButtonWidth / 2f;
        float cy = getHeight() / 2f;
        mArrow.rewind();
        mArrow.moveTo(cx - half, cy - half / 2);
        mArrow.lineTo(cx + half, cy - half / 2);
        mArrow.lineTo(cx, cy + half / 2);
        mArrow.close();
        canvas.drawPath(mArrow, mArrowPaint);
    }
}

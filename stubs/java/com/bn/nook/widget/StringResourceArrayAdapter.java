/*
 * Stand-in for the platform widget library's StringResourceArrayAdapter: a list of labels given
 * as {string resource id, item id} rows.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class StringResourceArrayAdapter extends BaseAdapter {

    private final Context mContext;
    private final int[][] mRows;

    public StringResourceArrayAdapter(Context context, int[][] rows) {
        mContext = context;
        mRows = rows;
    }

    @Override
    public int getCount() {
        return mRows.length;
    }

    /** The row's label text. */
    @Override
    public Object getItem(int position) {
        return mContext.getString(mRows[position][0]);
    }

    @Override
    public long getItemId(int position) {
        return mRows[position][1];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(mContext)
                .inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(mRows[position][0]);
        return view;
    }
}

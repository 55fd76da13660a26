/*
 * Stand-in for the platform widget library's EndlessAdapter: the rows of a wrapped adapter plus
 * one last row while there is more to load. That row shows the pending layout and asks the
 * subclass for more data when it is bound, or shows the error layout after a failed load.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ListAdapter mWrapped;
    private final int mPendingResource;
    private final int mErrorResource;

    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource, int errorResource) {
        mInflater = LayoutInflater.from(context);
        mWrapped = wrapped;
        mPendingResource = pendingResource;
        mErrorResource = errorResource;
    }

    protected abstract boolean hasMoreData();

    /** Called each time the pending row is bound; the subclass skips it while a load runs. */
    protected abstract void onFetchMoreData();

    protected abstract boolean hasError();

    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    private boolean isExtraRow(int position) {
        return position >= mWrapped.getCount();
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + (hasError() || hasMoreData() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isExtraRow(position) ? null : mWrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isExtraRow(position) ? -1 : mWrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mWrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isExtraRow(position) ? mWrapped.getViewTypeCount() : mWrapped.getItemViewType(position);
    }

    /** The pending and error rows are not items: they cannot be clicked. */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isExtraRow(position) && mWrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isExtraRow(position)) {
            return mWrapped.getView(position, convertView, parent);
        }
        // The pending and error rows share a view type, so a recycled one is not reused.
        if (hasError()) {
            return mInflater.inflate(mErrorResource, parent, false);
        }
        View pending = mInflater.inflate(mPendingResource, parent, false);
        onFetchMoreData();
        return pending;
    }

    /** The list also hears the wrapped adapter's changes, e.g. a new cursor. */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        mWrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        mWrapped.unregisterDataSetObserver(observer);
    }
}

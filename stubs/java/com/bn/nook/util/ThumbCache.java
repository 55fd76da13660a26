/*
 * Stand-in for the platform's thumbnail cache: when a list comes to rest, the cover thumbnails
 * of its visible rows are fetched into the image downloader's cache.
 */
package com.bn.nook.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.AbsListView;

import com.bn.nook.app.EncoreUIApplication;

public class ThumbCache {
    /** The kind of cursor behind the list, naming its thumbnail column. */
    public enum CursorType {
        PURCHASABLE("imgthumburl");

        final String thumbColumn;

        CursorType(String thumbColumn) {
            this.thumbColumn = thumbColumn;
        }
    }

    private static ThumbCache sInstance;

    public static synchronized ThumbCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ThumbCache();
        }
        return sInstance;
    }

    public void attachCachingListenersTo(AbsListView list, final CursorType type) {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    cacheVisibleRows(view, type);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
    }

    private void cacheVisibleRows(AbsListView view, CursorType type) {
        EncoreUIApplication.ImageDownloader downloader =
                EncoreUIApplication.getProductViewImageDownloader();
        if (downloader == null) {
            return;
        }
        for (int i = view.getFirstVisiblePosition(); i <= view.getLastVisiblePosition(); i++) {
            Object item = view.getItemAtPosition(i);
            if (item instanceof Cursor) {
                Cursor c = (Cursor) item;
                int column = c.getColumnIndex(type.thumbColumn);
                String uri = column < 0 ? null : c.getString(column);
                if (!TextUtils.isEmpty(uri)) {
                    downloader.fetch(uri, null);
                }
            }
        }
    }
}

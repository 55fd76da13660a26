/*
 * Base for shop queries that read a Cursor from the local content provider and fall back to the
 * cloud when none is there. doInBackground tries the local read. onPostExecute passes a non-null
 * cursor to onCursorObtained, or else starts a ShopCloudRequestExecutor whose callbacks route into
 * the subclass: onPreCloudFetch, main_createRequest, then binder_parseResponseAndStore followed by
 * a fresh local read, or onError on failure. fetchMoreResults reuses the executor path after
 * moving the query offset.
 */
package com.bn.nook.shop.common.cloud;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.nook.shop.common.util.ShopQuery;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public abstract class AbstractCursorQueryTask extends AsyncTask<Void, Void, Cursor> {
    private static final String TAG = AbstractCursorQueryTask.class.getSimpleName();

    protected static final int DEFAULT_CLOUD_REQUEST_TIMEOUT = 20;

    protected final ContentResolver mContentResolver;

    private final IBnCloudRequestHandler mCloudRequestHandler;

    protected final ShopQuery mQuery;
    /**
     * Last cursor passed to onCursorObtained or read after a cloud response. fetchMoreResults uses
     * its row count as the next offset.
     */
    private Cursor mCursor;

    private boolean mIssuedCloudRequest;

    public AbstractCursorQueryTask(ContentResolver contentResolver,
                                   IBnCloudRequestHandler cloudRequestHandler,
                                   ShopQuery query) {
        mContentResolver = contentResolver;
        mCloudRequestHandler = cloudRequestHandler;
        mQuery = query;
    }

    public final boolean hasIssuedCloudRequest() {
        return mIssuedCloudRequest;
    }

    @Override
    protected Cursor doInBackground(Void... arg0) {
        return obtainCursorFromLocalOrNull();
    }

    @Override
    protected final void onPostExecute(Cursor c) {
        if (c != null) {
            mCursor = c;
            onCursorObtained(c);
        } else {
            mIssuedCloudRequest = true;
            new ShopCloudRequestExecutor(mCloudRequestHandler).execute();
        }
    }

    public final void fetchMoreResults() {
        // Does nothing until a cursor exists and the absolute total is positive and not yet
        // reached. For example, a total of 50 with 20 rows loaded sets offset 20 and requests
        // again.
        if (mCursor == null || mQuery.getAbsoluteTotal() <= 0 || mCursor.getCount() >= mQuery.getAbsoluteTotal()) {
            return;
        }

        mQuery.setOffset(mCursor.getCount());

        new ShopCloudRequestExecutor(mCloudRequestHandler).execute();
    }

    protected abstract void onCursorObtained(Cursor c);

    protected abstract Cursor obtainCursorFromLocalOrNull();

    protected abstract BnCloudRequest main_createRequest();

    protected abstract void binder_parseResponseAndStore(byte[] buffer) throws InvalidProtocolBufferException;

    protected abstract void onPreCloudFetch();

    protected abstract void onError(CloudRequestError error);

    public class ShopCloudRequestExecutor extends CloudRequestExecutor {

        protected ShopCloudRequestExecutor(IBnCloudRequestHandler cloudRequestHandler) {
            super(cloudRequestHandler);
        }

        @Override
        protected final void main_pre() {
            onPreCloudFetch();
        }

        @Override
        protected BnCloudRequest main_createRequest() {
            return AbstractCursorQueryTask.this.main_createRequest();
        }

        @Override
        protected Object binder_parseResponse(byte[] buffer) throws InvalidProtocolBufferException {
            binder_parseResponseAndStore(buffer);

            // Re-reads from the provider after storing, so main_processResponse hands on a cursor
            // that includes the rows just written. The returned object is not used.
            mCursor = obtainCursorFromLocalOrNull();
            return null;
        }

        @Override
        protected final void main_processError(CloudRequestError cre) {
            mQuery.setError(cre);

            onError(cre);
        }

        @Override
        protected final void main_processResponse(Object object) {
            onCursorObtained(mCursor);
        }
    }
}

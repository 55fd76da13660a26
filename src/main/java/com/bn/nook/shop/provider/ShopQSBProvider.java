/*
 * Serves search suggestions for Android's SearchManager by asking a remote cloud search service
 * for up to five completions of the typed text and returning them as a cursor. A suggestion query
 * is debounced on a Handler for 600 ms. It then runs on an AsyncTask, whose background work
 * submits a QuickSearch request through a shared GPBRequestHelper and blocks until the response
 * callback fires. Three ConditionVariables order the threads: one waits for the helper to become
 * ready, one waits for the cloud response, and one holds the calling query thread until the task
 * finishes. Results cross threads through instance fields, not return values.
 */
package com.bn.nook.shop.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.search.GpbSearch;
import com.bn.nook.shop.R;
import com.bn.nook.util.GPBRequestHelper;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

public class ShopQSBProvider extends ContentProvider implements GPBRequestHelper.GPBRequestHelperReadyListener {
    private static final String TAG = ShopQSBProvider.class.getSimpleName();
    
    /**
     * Match codes returned by sURIMatcher; query and getType switch on them.
     */
    private static final int SEARCH_SUGGEST = 0;
    private static final int SHORTCUT_REFRESH = 1;
    
    public static String AUTHORITY = "com.bn.nook.shop.qsb";

    private static final UriMatcher sURIMatcher = buildUriMatcher();
    
    /**
     * The task for the latest debounced search; each new search cancels and replaces it.
     */
    private GetSuggestionsTask mGetSuggestionsTask = null;
    
    /**
     * Static, so one helper is shared by every instance of this provider in the process.
     */
    private static GPBRequestHelper sGPBRequestHelper = null;
    /**
     * Opened by QuickResultsHandler when a response arrives and closed again after each wait, so
     * each request waits for its own callback.
     */
    private ConditionVariable mCondition = null;
    /**
     * Opened once by onGPBRequestHelperReady and never closed, so after the helper is ready later
     * waits return at once.
     */
    private ConditionVariable mWaitForGPBHelper = null;
    /**
     * Parsed response, reset to null before each submit so that a failed or unparsable response
     * leaves it null.
     */
    private GpbSearch.QuickSearchResultV1 mQuickResult = null;
    /**
     * Id of the request in flight; 0 means none, so nothing is cancelled.
     */
    private long mGPBID = 0l;
    
    /**
     * These three fields hand data between the query thread and the background task: projection
     * in, cursor out, and the signal that the cursor is set.
     */
    String[] mProjection = null;
    Cursor mResultCursor = null;
    ConditionVariable mQueryDelayCondition;
    /**
     * A Handler built without a Looper binds to the thread that constructs the provider; message
     * 82 carries the query string in obj.
     */
    private Handler mHandler =  new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 82: // delayed search request
                    getSuggestions((String)msg.obj);
                    break;
                default:
                    break;
            }
    }};
    
    private class GetSuggestionsTask extends AsyncTask<Void, Void, Void>
    {
        private String mSearchQuery;
        
        public GetSuggestionsTask(String searchQuery)
        {
            mSearchQuery = searchQuery;
        }
        
        @Override
        protected Void doInBackground(Void... params) 
        {
            // Stored in a field, not returned, because the thread blocked in query reads it after
            // the condition opens.
            mResultCursor = getSuggestions(mSearchQuery, mProjection);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) 
        {
            // ConditionVariable.open releases every thread blocked in query, so several
            // overlapping queries all return this one result. A cancelled AsyncTask does not reach
            // onPostExecute, so only a task that completes opens it.
            mQueryDelayCondition.open();
        }        
    }

    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh
     * queries.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY,
                SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
        matcher.addURI(AUTHORITY,
                SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
        return matcher;
    }
    
    private void getSuggestions(String searchQuery)
    {
        // A newer search supersedes the earlier task so that only one task writes mResultCursor at
        // a time.
        if (mGetSuggestionsTask != null) {
        	mGetSuggestionsTask.cancel(true);
        }
        mGetSuggestionsTask = new GetSuggestionsTask(searchQuery);
        mGetSuggestionsTask.execute();
        
    }

    @Override
    public boolean onCreate() {
        mWaitForGPBHelper = new ConditionVariable();
        mCondition = new ConditionVariable();
        mQueryDelayCondition = new ConditionVariable();
        // Only the first instance creates the helper, so that instance alone is registered as its
        // ready listener.
        if (sGPBRequestHelper == null) {
            sGPBRequestHelper = new GPBRequestHelper(this.getContext(), this);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Only the search text in the URI is used; any SQL-style argument is rejected rather than
        // ignored.
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException("sortOrder not allowed for " + uri);
        }
        Cursor cursor;
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST: {                
                String query = null;
                // E.g. ".../search_suggest_query/Harry" has two segments and gives query "harry";
                // the bare path leaves null, which getSuggestions turns into "".
                if (uri.getPathSegments().size() > 1) {
                    query = uri.getLastPathSegment().toLowerCase();
                }
                mProjection = projection;
                // debounce: only the last query within the delay is searched
                mHandler.removeMessages(82);
                Message msg = mHandler.obtainMessage(82, query);
                // E.g. calls for "a" at 0 ms and "ab" at 300 ms: the first message is removed, so
                // only "ab" is searched, at 900 ms.
                mHandler.sendMessageDelayed(msg, 600L); 
                // Closing first keeps an open left by an earlier task from letting block return
                // before this search completes.
                mQueryDelayCondition.close();
                mQueryDelayCondition.block();
                // May be null when the service was unavailable or the response failed.
                cursor = mResultCursor;
                break;
            }
            case SHORTCUT_REFRESH: {
                String shortcutId = null;
                if (uri.getPathSegments().size() > 1) {
                    shortcutId = uri.getLastPathSegment();
                }
                cursor = refreshShortcut(shortcutId, projection);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URL " + uri);
            }
        }

        return cursor;
    }

    private Cursor getSuggestions(String query, String[] projection) {
        MatrixCursor cursor = null;
        // Blocks the background thread until onGPBRequestHelperReady opens the condition.
        if (!sGPBRequestHelper.ready()) {
            mWaitForGPBHelper.block();
        }
        // Cancels the previous request still in flight so its answer is not awaited.
        if (mGPBID != 0) {
            sGPBRequestHelper.cancel(mGPBID);
        }
            
        if (query == null)
            query = "";
        else
            query = query.toLowerCase();
        GpbSearch.QuickSearchV1 inShortQuickSearch = GpbSearch.QuickSearchV1.newBuilder()
                .setSearchText(query)
                .setLimit(5)
                .build();
        mQuickResult = null;
        try {
            // The handler runs later on another thread and opens mCondition; the limit of 5 caps
            // the number of suggestion rows.
            mGPBID = sGPBRequestHelper.submit("QuickSearch", "1", inShortQuickSearch.toByteArray(), new QuickResultsHandler());
        } catch (ServiceUnavailableException e) {
            e.printStackTrace();
            // Returns before mGPBID is reset, and the query thread then receives a null cursor.
            return null;
        }
        // Block, then close, so the condition is shut again for the next request.
        mCondition.block();
        mCondition.close();
        
        if (mQuickResult != null) {
            
            int nRow = 0;
            // Row ids count from 0; three results give ids 0, 1 and 2.
            cursor = new MatrixCursor(SUGGESTIONCOLUMNS);
            List<String> results = mQuickResult.getResultList();
            for (String next : results) {
                cursor.addRow(columnValuesForQuickSearch(nRow++, next));
            }
        }
        mGPBID = 0l;
        return cursor;
    }

    /**
     * Column order must match the array built in columnValuesForQuickSearch.
     */
    private static final String[] SUGGESTIONCOLUMNS = {
        BaseColumns._ID,
        SearchManager.SUGGEST_COLUMN_ICON_1,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };
    
    /**
     * An android.resource URI built from the drawable's numeric resource id, used as every row's
     * icon.
     */
    private static final String shop_content_icon = "android.resource://com.bn.nook.shop/" + R.drawable.search_shop_content;

    private Object[] columnValuesForQuickSearch(long id, String suggestion) {
        // The suggestion is both the shown text and the intent data, so picking it launches the
        // results action for that exact text.
        return new Object[] {id, shop_content_icon, suggestion, "com.bn.nook.shop.action.show.results", suggestion};
    }
    
    public class QuickResultsHandler implements IBnCloudCallbackHandler {
        @Override
        public void handle(BnCloudRequestStatus status, byte[] responseBuf,
                byte[] errorBuf) {
            if (!handleError(status, errorBuf)) {
                try {
                    mQuickResult = GpbSearch.QuickSearchResultV1.parseFrom(responseBuf);
                }catch (Throwable x) {
                }
            }
            // always release the waiting query, on error mQuickResult stays null
            mCondition.open();
        }        
    };
    /**
     * Returns true for a non-OK status or for any non-null errorBuf. The parsed error is discarded
     * and a parse failure is ignored, so neither changes the result.
     */
    private boolean handleError(BnCloudRequestStatus status, byte[] errorBuf) {
        boolean bError = false;
        if (!status.isOk()) {
            bError = true;
        } else if (errorBuf != null) {
            bError = true;
            try {
                GpbCommons.Error.parseFrom(errorBuf);
            }
            catch (InvalidProtocolBufferException e) {
            }
        }
        return bError;
    }

    private Cursor refreshShortcut(String shortcutId, String[] projection) {
        return null;
    }

    /**
     * All queries for this provider are for the search suggestion and shortcut
     * refresh mime type.
     */
    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case SHORTCUT_REFRESH:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: insert, delete and update all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onGPBRequestHelperReady() {
        // Wakes any getSuggestions call waiting for the helper; the condition stays open from then
        // on.
        mWaitForGPBHelper.open();
        
    }
}

/*
 * Starts the right results task for the query's type and forwards every task callback to four
 * abstract hooks that a subclass implements once. Curated lists use an
 * AbstractGetCuratedListResultsTask; Browse and Search share an AbstractGetSearchResultsTask;
 * custom lists are read from the local provider by a plain AsyncTask with no cloud request. Each
 * kind keeps at most one current task in its field. getResults cancels and replaces the task of
 * the current kind only. fetchMoreResults relies on getResults having already run for curated,
 * browse and search queries.
 */
package com.bn.nook.shop.common.cloud;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.shop.common.util.ShopQueryHelper;
import com.lorvoro.cloudcall.CloudRequestError;

/**
 * Delegator is responsible for creating the Get*Task depending on the data in the query
 * provided when its constructed. It makes it so the code doesn't have to be duplicated in client
 * code.
 *
 */
public abstract class AbstractGetResultsTaskDelegator {
  private static final String TAG = AbstractGetResultsTaskDelegator.class.getSimpleName();
  
  /**
   * The same handler, query and resolver are passed to every task, so a change to the query's type
   * decides which branch the next call takes.
   */
  private final IBnCloudRequestHandler mCloudRequestHandler;
  private final ShopQuery mQuery;
  private final ContentResolver mContentResolver;
  
  /**
   * Each of these three fields holds the latest task of its kind and stays set after the task
   * finishes or is cancelled.
   */
  private GetCuratedListResultsTask mGetCuratedListResultsTask;
  private GetCustomListResultsTask mGetCustomListResultsTask;
  private GetSearchResultsTask mGetSearchResultsTask;
  
  public AbstractGetResultsTaskDelegator(IBnCloudRequestHandler cloudRequestHandler, ShopQuery query, ContentResolver contentResolver) {
    this.mCloudRequestHandler = cloudRequestHandler;
    this.mQuery = query;
    this.mContentResolver = contentResolver;
  }

  
  public final void getResults() {
    // Only the task of the matching kind is cancelled with interruption before its replacement
    // starts; tasks of other kinds keep running. Query types not listed here start nothing.
    switch (this.mQuery.getQueryType()) {
    case CuratedList:
      if (this.mGetCuratedListResultsTask != null) {
        this.mGetCuratedListResultsTask.cancel(true);
      }
      this.mGetCuratedListResultsTask = new GetCuratedListResultsTask(this.mContentResolver, this.mCloudRequestHandler, this.mQuery);
      this.mGetCuratedListResultsTask.execute();
      break;
    case CustomList:
      if (this.mGetCustomListResultsTask != null) {
        this.mGetCustomListResultsTask.cancel(true);
      }
      // Needs no handler or constructor arguments because it reads outer fields directly and never
      // calls the cloud.
      this.mGetCustomListResultsTask = new GetCustomListResultsTask();
      this.mGetCustomListResultsTask.execute();
      break;
    case Browse:
    case Search:
      if (this.mGetSearchResultsTask != null) {
        this.mGetSearchResultsTask.cancel(true);
      }
      this.mGetSearchResultsTask = new GetSearchResultsTask(this.mContentResolver, this.mCloudRequestHandler, this.mQuery);
      this.mGetSearchResultsTask.execute();
      break;
    default:
      break;
    }
  }
  
  /**
   * Precondition: getResults must have run for the same type, because the field is dereferenced
   * without a null check. CustomList has no paging and falls to default.
   */
  public final void fetchMoreResults() {
    switch (this.mQuery.getQueryType()) {
    case CuratedList:
      this.mGetCuratedListResultsTask.fetchMoreResults();
      break;
    case Browse:
    case Search:
      this.mGetSearchResultsTask.fetchMoreResults();
      break;
    default:
      break;
    }
  }
  
  /**
   * Cancels without interrupting any task that exists, whatever the current query type; the fields
   * are kept, so a later getResults still cancels the old task before replacing it.
   */
  public final void cancel() {
    if (this.mGetCuratedListResultsTask != null) {
      this.mGetCuratedListResultsTask.cancel(false);
    }
    if (this.mGetCustomListResultsTask != null) {
      this.mGetCustomListResultsTask.cancel(false);
    }
    if (this.mGetSearchResultsTask != null) {
      this.mGetSearchResultsTask.cancel(false);
    }
  }
  
  /**
   * The four hooks that receive the events of whichever task is running.
   */
  protected abstract void onCursorObtained(Cursor cursor);
  protected abstract void onPreCloudFetch();
  protected abstract void onError(CloudRequestError cre);
  protected abstract void onPreExecute();
  
  /**
   * Forwards all four hooks to the outer class so the subclass handles curated results the same
   * way as search results.
   */
  private class GetCuratedListResultsTask extends AbstractGetCuratedListResultsTask {
    
    protected GetCuratedListResultsTask(ContentResolver cr, IBnCloudRequestHandler cloudRequestHandler,
        ShopQuery query) {
      super(cr, cloudRequestHandler, query);
    }

    @Override
    protected void onCursorObtained(Cursor c) {
      AbstractGetResultsTaskDelegator.this.onCursorObtained(c);
    }

    @Override
    protected void onPreCloudFetch() {
      AbstractGetResultsTaskDelegator.this.onPreCloudFetch();
    }

    @Override
    protected void onError(CloudRequestError cre) {
      AbstractGetResultsTaskDelegator.this.onError(cre);
    }

    @Override
    protected void onPreExecute() { AbstractGetResultsTaskDelegator.this.onPreExecute(); }
  }
  
  private class GetCustomListResultsTask extends AsyncTask<Void, Void, Cursor> {
    
    @Override
    protected Cursor doInBackground(Void... voids) {
      return ShopQueryHelper.getCustomListItems(AbstractGetResultsTaskDelegator.this.mContentResolver, 
          AbstractGetResultsTaskDelegator.this.mQuery);
    }
    
    @Override
    protected void onPostExecute(Cursor cursor) {
      // Passes the cursor on to the subclass, which then owns it.
      AbstractGetResultsTaskDelegator.this.onCursorObtained(cursor);
    }

    @Override
    protected void onCancelled(Cursor cursor) {
      // AsyncTask calls onCancelled instead of onPostExecute once the task is cancelled, so a
      // cursor nobody will receive is closed here.
      if (cursor != null) {
        cursor.close();
      }
    }

    @Override
    protected void onPreExecute() { AbstractGetResultsTaskDelegator.this.onPreExecute(); }
  }
  
  /**
   * Serves both Browse and Search queries, forwarding the same four hooks as the curated task.
   */
  private class GetSearchResultsTask extends AbstractGetSearchResultsTask {
    protected GetSearchResultsTask(ContentResolver cr, IBnCloudRequestHandler cloudRequestHandler,
        ShopQuery query) {
      super(cr, cloudRequestHandler, query);
    }

    @Override
    protected void onCursorObtained(Cursor c) {
      AbstractGetResultsTaskDelegator.this.onCursorObtained(c);
    }

    @Override
    protected void onPreCloudFetch() {
      AbstractGetResultsTaskDelegator.this.onPreCloudFetch();
    }

    @Override
    protected void onError(CloudRequestError cre) {
      AbstractGetResultsTaskDelegator.this.onError(cre);
    }

    @Override
    protected void onPreExecute() { AbstractGetResultsTaskDelegator.this.onPreExecute(); }
  }
}

/*
 * Builds the shop's storefront screen, with a grid of departments and a list of curated lists,
 * each filled from a cursor that its own background task delivers. Both tasks start when the cloud
 * request handler becomes ready and again on each resume; each start cancels and replaces the
 * previous task of that kind. The two tasks share one progress bar and one "storefront loaded"
 * usage event, and each reads the other's status to decide whether to hide the bar and log. Cell
 * and row taps are turned into browse or results intents. The adapters own the cursors, which are
 * released in onDestroy.
 */
package com.bn.nook.shop;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.shop.adapter.CuratedListsAdapter;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.shop.common.cloud.AbstractGetCuratedListsTask;
import com.bn.nook.shop.common.cloud.AbstractGetDepartmentsTask;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.util.Usage;
import com.bn.nook.widget.ProductView;
import com.lorvoro.cloudcall.CloudRequestError;

public class StorefrontActivity extends MainActivity {

    /**
     * Returned from getTag for the base activity's use.
     */
    private static final String TAG = StorefrontActivity.class.getName();

    private GridView mDepartmentsGridView;

    private CursorAdapter mDepartmentsAdapter;

    /**
     * Latest departments cursor; once handed to the adapter, the adapter closes it when
     * changeCursor swaps it out.
     */
    private Cursor mDepartmentsCursor;

    /**
     * Only the most recent departments task is kept; the curated-list callbacks read its status to
     * coordinate the shared progress bar and the loaded event.
     */
    private GetDepartmentsTask mGetDepartmentsTask;

    private ListView mListView;

    private CursorAdapter mListAdapter;

    /**
     * Most recent curated-list task; the departments callbacks read its status for the same
     * coordination.
     */
    private GetCuratedListsTask mGetCuratedListsTask;

    private Cursor mListCursor;
    
    private ProgressBar mProgress;
    
    private LayoutInflater mInflater;
    
    @Override
    protected int getContentLayoutId() {
        return R.layout.storefront;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
    
    @Override
    protected void onContentViewAdded() {
    	// The inflater is kept for DepartmentsAdapter.newView; the views looked up here must exist
    	// before any task callback touches them.
    	mInflater = getLayoutInflater();
    	mDepartmentsGridView = (GridView)findViewById(R.id.dept_gridview);
        mListView = (ListView)findViewById(R.id.popular_listview);
        mProgress = (ProgressBar)findViewById(R.id.progress);
        mDepartmentsGridView.setOnItemClickListener(mDepartmentsOnClickListener);
        Usage.log(this, Usage.Shop__app_started);
    }
    
    @Override
    protected void onCloudRequestHandlerReady() {
        // The two loads run independently; their completion order is not fixed.
        executeGetDepartmentsTask();
        executeGetCuratedListsTask();
    }
    
    @Override
    protected void onDestroy() {
        // Cursors are released before the base class tears down.
        closeCursors();
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Without a handler the loads are skipped here and are left to onCloudRequestHandlerReady;
        // if both paths run, the second start cancels the first task.
        if (getCloudRequestHandler() != null) {
          executeGetDepartmentsTask();
          executeGetCuratedListsTask();
        }
    }
    
    /******************************
     * PRIVATE METHODS
   *****************************/

  private void closeCursors() {
    // When an adapter exists, changeCursor(null) closes the cursor it holds, so only one branch
    // closes any given cursor.
    if (mListAdapter != null) {
      mListAdapter.changeCursor(null);
    } else if (mListCursor != null) {
      mListCursor.close();
    }

    if (mDepartmentsAdapter != null) {
      mDepartmentsAdapter.changeCursor(null);
    } else if (mDepartmentsCursor != null) {
      mDepartmentsCursor.close();
    }
  }

  /****************************
     * VIRTUAL METHODS
     ***************************/

    @Override
    protected boolean isHomeButtonVisible() {
        // Of the four visibility switches overridden here, only the My Account one returns true.
        return false;
    }

    @Override
    protected boolean isMyAccountButtonVisible() {
        return true;
    }

    @Override
    protected boolean isSortsButtonVisible() {
        return false;
    }

    @Override
    protected boolean isViewsButtonVisible() {
        return false;
    }

    /******************************
     * PRIVATE METHODS
   *****************************/

  private void executeGetDepartmentsTask() {
    // The field tracks only the latest task, so the old one is cancelled (with interrupt) before
    // being replaced.
    if (mGetDepartmentsTask != null) {
      mGetDepartmentsTask.cancel(true);
    }
    // Departments use a default ShopQuery with no type or filters set here.
    mGetDepartmentsTask = new GetDepartmentsTask(getContentResolver(),
            getCloudRequestHandler(), new ShopQuery());
    mGetDepartmentsTask.execute();
  }
  
  /**
   * Binds department rows to grid cells, copying each row's values into the cell's ViewContainer
   * so clicks need no cursor access.
   */
  private class DepartmentsAdapter extends CursorAdapter {

        /****************************
         * CONSTRUCTORS
         ***************************/

    public DepartmentsAdapter(Context context, Cursor c) {
      // Passing false turns off the adapter's auto-requery; new data arrives only through
      // changeCursor.
      super(context, c, false);
    }

    /**************************
     * OVERRIDE METHODS
     *************************/

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      final ViewContainer viewContainer = (ViewContainer) view.getTag();

        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the column.
        String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));

          // An empty or null URL gives a badge without an image, so a recycled cell drops the
          // previous department's picture.
          if (!TextUtils.isEmpty(imageUrl)) {
              BadgeInfo badgeInfo = new BadgeInfo.ImageOnlyBuilder()
                      .create(imageUrl);
              viewContainer.productView.setBadgeInfo(badgeInfo);
          } else {
              viewContainer.productView.setBadgeInfo(new BadgeInfo.ImageOnlyBuilder().create(imageUrl));
          }

    	viewContainer.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
    	
    	// Types are stored as ints and converted back to proto enums; the click listener later
    	// switches on categoryType and uses productType.
    	viewContainer.productType = ProductInfo.ProductTypeV1.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
    	viewContainer.categoryType = ProductInfo.CategoryType.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("category_type")));
    	// The row's _id becomes the list or department id passed on click.
    	viewContainer.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
      // attachToRoot is false because the GridView adds the cell itself.
      View view = mInflater.inflate(R.layout.storefront_grid_item, viewGroup, false);

      final ViewContainer viewContainer = new ViewContainer();
    	viewContainer.title = (TextView)view.findViewById(R.id.title);
    	viewContainer.productView = (ProductView)view.findViewById(R.id.productview);

        
      // The holder is the view tag that bindView and the click listener read back.
      view.setTag(viewContainer);
      return view;
    }

  }
  
	/**
	 * Holder for a grid cell: cached views plus the row values captured at bind time.
	 */
	protected static class ViewContainer {
	    public ProductInfo.CategoryType categoryType;
	    public TextView title;
	    public ProductInfo.ProductTypeV1 productType;
	            public ProductView productView;
	    public int id;

        @Override
        public String toString() {
            // Calls title.getText(), so it needs a holder whose title has been set.
            return "ViewContainer{" +
                    "categoryType=" + categoryType +
                    ", title=" + title.getText().toString() +
                    ", productType=" + productType +
                    ", id=" + id +
                    '}';
        }
    }
	
	private AdapterView.OnItemClickListener mDepartmentsOnClickListener = new AdapterView.OnItemClickListener()
	{
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        // Cells without a holder tag are ignored.
	        Object tag = view.getTag();
	        if (tag != null) {
	            ViewContainer vc = (ViewContainer)tag;
	            // CURATEDLIST opens results for that list id, LISTOFLISTS browses from that root
	            // with its title, DEPARTMENT browses by product type; other categories do nothing.
	            switch (vc.categoryType) {
	                case CURATEDLIST:
	                    startResultsActivity(new ShopQuery(ShopQuery.QueryType.CuratedList).setId(vc.id).setProductType(vc.productType));
	                    break;
	                case LISTOFLISTS:
	                    goToListOfLists(vc.id, vc.title.getText().toString());
	                    break;
	                case DEPARTMENT:
	                    goToDepartment(vc.productType);
	                    break;
                default:
                    break;
            }
	        }
	    }
	};

    /**
     * Loads the list-of-lists data into the curated list view.
     */
    private class GetCuratedListsTask extends AbstractGetCuratedListsTask {

        protected GetCuratedListsTask(ContentResolver contentResolver,
                IBnCloudRequestHandler cloudRequestHandler, ShopQuery query) {
            super(contentResolver, cloudRequestHandler, query);
        }

        @Override
        protected void onCursorObtained(Cursor cursor) {
            // The bar is hidden here as soon as a curated cursor arrives, without waiting for the
            // departments task.
            updateProgressBar(false);
            // The loaded event is logged only when the departments task has already finished, so
            // only the later of the two callbacks logs it.
            if (mGetDepartmentsTask != null && mGetDepartmentsTask.getStatus() == AsyncTask.Status.FINISHED) {
                Usage.log(StorefrontActivity.this, Usage.Shop__storefront_loaded);
            }
            // A null cursor leaves the list without data, since onPreExecute already detached the
            // old cursor.
            if (cursor != null) {
                mListCursor = cursor;
                // The first load creates the adapter; later loads swap the cursor, which closes
                // the previous one.
                if (mListAdapter == null) {
                    mListAdapter = new CuratedListsAdapter(StorefrontActivity.this, mListCursor);
                } else {
                    mListAdapter.changeCursor(mListCursor);
                }
        
                // The listener is set again because onPreExecute cleared it.
                mListView.setAdapter(mListAdapter);
                mListView.setOnItemClickListener(mListOnItemClickListener);
            }
        }
        
        @Override
        protected void onError(CloudRequestError cre) {
            // On failure the bar is hidden only if the departments task is done, so it stays up
            // while that load is still running.
            if (mGetDepartmentsTask != null && mGetDepartmentsTask.getStatus() == AsyncTask.Status.FINISHED) {
                updateProgressBar(false);
            }
        }
        
        @Override
        protected void onPreCloudFetch() {
            updateProgressBar(true);
        }
        
        @Override
        protected void onPreExecute() {
          // Clicks are disabled and the old cursor released before loading, so no tap reads a
          // closed cursor.
          mListView.setOnItemClickListener(null);
          if (mListAdapter != null) {
            mListAdapter.changeCursor(null);
          } else if (mListCursor != null) {
            mListCursor.close();
          }
        }
    }

    private class GetDepartmentsTask extends AbstractGetDepartmentsTask {

        protected GetDepartmentsTask(ContentResolver contentResolver,
                IBnCloudRequestHandler cloudRequestHandler, ShopQuery query) {
            super(contentResolver, cloudRequestHandler, query);
        }

		@Override
		protected void onCursorObtained(Cursor cursor) {
            // Hides the bar and logs the loaded event only when the curated-list task has already
            // finished; otherwise that task's callback does it.
            if (mGetCuratedListsTask != null && mGetCuratedListsTask.getStatus() == AsyncTask.Status.FINISHED) {
                updateProgressBar(false);
                Usage.log(StorefrontActivity.this, Usage.Shop__storefront_loaded);
            }
			if (cursor != null) {
				// Same adapter handling as the curated list: create once, then swap cursors.
				mDepartmentsCursor = cursor;
				if (mDepartmentsAdapter == null) {
					mDepartmentsAdapter = new DepartmentsAdapter(StorefrontActivity.this, mDepartmentsCursor);
				} else {
					mDepartmentsAdapter.changeCursor(mDepartmentsCursor);
				}
        
				mDepartmentsGridView.setAdapter(mDepartmentsAdapter);
				mDepartmentsGridView.setOnItemClickListener(mDepartmentsOnClickListener);
			}
		}
		
        @Override
        protected void onPreCloudFetch() {
            updateProgressBar(true);
        }
        
        @Override
        protected void onError(CloudRequestError cre) {
            // Mirror of the curated-list error rule: hide only when the other task is done.
            if (mGetCuratedListsTask != null && mGetCuratedListsTask.getStatus() == AsyncTask.Status.FINISHED) {
                updateProgressBar(false);
            }
        }
        
        @Override
        protected void onPreExecute() {
          // Detaches the grid's listener and cursor before the new load.
          mDepartmentsGridView.setOnItemClickListener(null);
          if (mDepartmentsAdapter != null) {
            mDepartmentsAdapter.changeCursor(null);
          } else if (mDepartmentsCursor != null) {
            mDepartmentsCursor.close();
          }
        }
    }

    private void goToDepartment(ProductInfo.ProductTypeV1 productType) {
        // Browse is started by intent action rather than by class, with the product type's proto
        // number as the extra.
        Intent intent = new Intent().setAction("com.bn.nook.shop.action.prompt.browse");
        intent.putExtra("user_product_type", productType.getNumber());
        startActivity(intent);
        // Zero animations suppress the transition.
        overridePendingTransition(0, 0);
        // The usage detail is the product type prefixed with ";".
        Usage.log(this, Usage.Shop__department_picked, ";" + productType);
    }
    
    private void goToListOfLists(int id,
            String title) {
        Intent intent = new Intent().setAction("com.bn.nook.shop.action.prompt.browse");
        intent.putExtra("list_of_lists_root_id", id);
        intent.putExtra("list_of_lists_root_title", title);
        startActivity(intent);
        overridePendingTransition(0, 0);
        // The usage detail is ";title;id", e.g. ";Bestsellers;12" for title "Bestsellers" and id
        // 12.
        Usage.log(this, Usage.Shop__department_picked, ";" + title + ";" + id);
    }

    private void executeGetCuratedListsTask() {
        if (mGetCuratedListsTask != null) {
          mGetCuratedListsTask.cancel(true);
        }
        // The in-store flag is read from current in-store Wi-Fi state at creation, so a state
        // change needs a new task.
        mGetCuratedListsTask = new GetCuratedListsTask(getContentResolver(), getCloudRequestHandler(), new ShopQuery(ShopQuery.QueryType.ListOfLists)
        .setInStore(ShopApplication.inStoreWifiConnected()));
        mGetCuratedListsTask.execute();
    }

    private void updateProgressBar(boolean visible) {
        // INVISIBLE rather than GONE keeps the bar's layout space, so the screen does not shift.
        mProgress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private final AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item type is stored under the R.id.list_of_lists tag key; rows without it are
            // ignored.
            Object tag = view.getTag(R.id.list_of_lists);
            if (tag != null) {
                Usage.log(StorefrontActivity.this,
                        Usage.Shop__storefront_list_tap);
                CuratedListsAdapter.ItemType itemType = (CuratedListsAdapter.ItemType) tag;
                switch (itemType) {
                    // PickedJustForYou opens PromosActivity; every other type shows results for
                    // that list.
                    case PickedJustForYou:
                        Intent intent = new Intent(StorefrontActivity.this,
                                PromosActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0,0);
                        break;
                    default:
                        CuratedListsAdapter.ViewContainer vc = (CuratedListsAdapter.ViewContainer) view.getTag();
                        // The adapter row id, cast down to int, is used as the list id, and the
                        // product type comes from the row's default-tag holder.
                        startResultsActivity(new ShopQuery(ShopQuery.QueryType.CuratedList).setId((int)id).setProductType(vc.productType));
                        break;
                }
            }
        }
    };
    
    private void startResultsActivity(ShopQuery query) {
      // The query's bundle becomes the intent extras that the results screen reads.
      Intent intent = new Intent()
        .setAction("com.bn.nook.shop.action.show.results")
        .putExtras(query.getBundle());
      
      startActivity(intent);
      overridePendingTransition(0,0);
    }

    @Override
    protected void onInStoreSessionStateChange(boolean inStoreWifiConnected)
    {
      // Only the curated lists depend on in-store state, so only that task is reloaded.
      executeGetCuratedListsTask();
    }

}

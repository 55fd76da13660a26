/*
 * Shows a vertical list of curated product lists, one horizontal ProductGallery per list, loaded
 * in two stages. populateLists runs a lists task whose cursor yields one CuratedListItem per list;
 * for each it starts a results task that fetches up to 30 products. Rows show a spinner until
 * their results cursor arrives, which the results task stores in mCursorsArray by position and
 * also pushes into the row if it is on screen. The array, the adapter and the mReleased flag are
 * shared by both task types and the adapter, and release cancels every task and closes every
 * stored cursor. An error from the lists task hides the whole view and releases it.
 */
package com.bn.nook.shop.widget;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.shop.R;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.shop.common.cloud.AbstractGetCuratedListResultsTask;
import com.bn.nook.shop.common.cloud.AbstractGetCuratedListsTask;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.util.Usage;
import com.lorvoro.cloudcall.CloudRequestError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A ListView-based container for ProductGalleries.
 */
public class CuratedGalleriesList extends FrameLayout
{
	private static final String TAG = CuratedGalleriesList.class.getSimpleName();
	
	/**
	 * One row: the list name, the list id used for queries, and its product cursor, which stays
	 * null until that list's results task delivers it.
	 */
	private static class CuratedListItem
	{
		Cursor cursor = null;
		String title;
		long pid;
		
		private CuratedListItem(String title, long pid)
		{
			this.title = title;
			this.pid = pid;
		}
	}

	private class GetCuratedListsTask extends AbstractGetCuratedListsTask
	{
		protected GetCuratedListsTask(ContentResolver contentResolver, IBnCloudRequestHandler cloudRequestHandler, ShopQuery shopQuery)
		{
			super(contentResolver, cloudRequestHandler, shopQuery);
		}

		/**
		 * The adapter and click listener are detached before the old cursors are closed, so no row
		 * is bound to a cursor that has just been closed.
		 */
		@Override
		protected void onPreExecute()
		{
			updateProgressBar(true);
			mListView.setAdapter(null);
			mListView.setOnItemClickListener(null);
			closeCursors();
		}

		@Override
		protected void onError(CloudRequestError cre)
		{
			CuratedGalleriesList.this.onError();
		}

		@Override
		protected void onCursorObtained(Cursor cursor)
		{
			if (cursor != null)
			{
				if (!mReleased)
				{
					final int cursorCount = cursor.getCount();
					
					// With zero lists or a cancelled task nothing is built, and the progress bar
					// stays as it is.
					if (cursorCount > 0 && !isCancelled())
					{
						// Items are indexed by cursor position, and each results task carries that
						// same index. For example, three lists fill slots 0, 1 and 2, and the task
						// for slot 1 writes back to mCursorsArray[1].
						mCursorsArray = new CuratedListItem[cursorCount];
						mResultsTaskList = new ArrayList<GetCuratedListResultsTask>(cursorCount);
						
						while (cursor.moveToNext())
						{
							long pid = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
							mCursorsArray[cursor.getPosition()] = new CuratedListItem(cursor.getString(cursor.getColumnIndexOrThrow("name")), pid);
							
							ShopQuery q = new ShopQuery(ShopQuery.QueryType.CuratedList).setId(pid).setLimit(30).setProductType(mProductType);
							GetCuratedListResultsTask resultsTask = new GetCuratedListResultsTask(mContentResolver, mCloudRequestHandler, q, cursor.getPosition());
							mResultsTaskList.add(resultsTask);
							resultsTask.execute();
						}

						updateProgressBar(false);
						mListOfListsAdapter = new ListsAdapter(getContext(), Arrays.asList(mCursorsArray));
						mListView.setAdapter(mListOfListsAdapter);
						mListView.setVisibility(VISIBLE);
					}
				}
				// The lists cursor is closed whenever it is non-null, because only the name and id
				// are copied out of it.
				cursor.close();
			}
		}

		@Override
		protected void onPreCloudFetch()
		{
			
		}

	}

	private class GetCuratedListResultsTask extends AbstractGetCuratedListResultsTask
	{
		private final int mPositionInList;

		protected GetCuratedListResultsTask(ContentResolver contentResolver, IBnCloudRequestHandler cloudRequestHandler, ShopQuery shopQuery, int positionInList)
		{
			super(contentResolver, cloudRequestHandler, shopQuery);
			mPositionInList = positionInList;
		}

		@Override
		protected void onError(CloudRequestError cre)
		{
			if (mListOfListsAdapter != null && !mReleased)
			{
				// getChildAt counts only the attached children, from the first visible row. A row
				// that is not currently a child is not touched here.
				final View childShowingProgress = mListView.getChildAt(mPositionInList - mListView.getFirstVisiblePosition());
				if(childShowingProgress != null)
				{
					ProductGallery productGallery = (ProductGallery)childShowingProgress;
					productGallery.setProgressSpinner(false);
				}
			}
		}

		@Override
		protected void onCursorObtained(Cursor cursor)
		{
			// A cursor that arrives after cancel or release has no owner, so it is closed at once;
			// otherwise the array keeps it and closeCursors closes it later.
			if (!isCancelled() && !mReleased)
			{
				// The slot is filled even when its row is off screen, so getView binds the cursor
				// when the row scrolls in.
				mCursorsArray[mPositionInList].cursor = cursor;
				
				if (mListOfListsAdapter != null)
				{
					// The child index is relative to the first visible row. For example, position
					// 7 with first visible position 5 is child 2.
					final View childShowingProgress = mListView.getChildAt(mPositionInList - mListView.getFirstVisiblePosition());
					if(childShowingProgress != null)
					{
						ProductGallery productGallery = (ProductGallery)childShowingProgress;
						productGallery.setProductCursor(cursor, mProductType);
						productGallery.setProgressSpinner(false);
					}
				}
			}
			else
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}

		@Override
		protected void onPreCloudFetch()
		{
		}

	}
	
	private class ListsAdapter extends ArrayAdapter<CuratedListItem>
	{
		public ListsAdapter(Context context, List<CuratedListItem> listsList)
		{
			super(context, 0, listsList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused as-is; new ones get a height from the apps gallery
			// dimension for the EXTRA product type and from the default dimension otherwise.
			if (convertView == null)
			{
				convertView = new ProductGallery(getContext());
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(mProductType == ProductInfo.ProductTypeV1.EXTRA ? R.dimen.browse_product_gallery_height_apps : R.dimen.browse_product_gallery_height_default)));
			}
			final CuratedListItem curatedListItem = getItem(position);
			
			ProductGallery productGallery = (ProductGallery)convertView;
			
			productGallery.setTitle(curatedListItem.title);
			
			// Indexing mCursorsArray by position matches getItem(position), because the adapter
			// was built from that same array.
			if (mCursorsArray[position].cursor != null)
			{
				productGallery.setProductCursor(mCursorsArray[position].cursor, mProductType);
				productGallery.setProgressSpinner(false);
			}
			else //must still be waiting for the cursor to come in
			{
				productGallery.setProgressSpinner(true);
			}

			// Both listeners are set again on every bind, so a recycled row always refers to the
			// list now shown in it.
			productGallery.setSeeAllClickListener(new ProductGallery.OnSeeAllClickListener()
			{
				@Override
				public void onSeeAllClick()
				{
					ShopQuery q = new ShopQuery(ShopQuery.QueryType.CuratedList).setId(curatedListItem.pid).setProductType(mProductType);
					startResultsActivity(q);
				}
			});
			
			productGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parentView, View view, int position, long id)
				{
					Object obj = view.getTag();
					if(obj != null)
					{
						Product product = (Product)obj;
						// The logged position is the item's index inside this gallery, not the
						// row's position. For example, the third product of list 42 logs
						// "ean;2;42".
						Usage.log(getContext(), Usage.Shop__list_select, product.getEan() + ";" + position + ";" + curatedListItem.pid);
					}
				}
			});

			// Padding is reset in both branches because rows are recycled; only the first row has
			// no 10-pixel top gap.
			if(position > 0)
			{
				convertView.setPadding(0, 10, 0, 0);
			}
			else
			{
				convertView.setPadding(0, 0, 0, 0);
			}
			return convertView;
		}
	}

	// private fields
	private final ListView mListView;
	private ProgressBar mProgress;

	private final IBnCloudRequestHandler mCloudRequestHandler;

	private final LayoutInflater mInflater;

	private GetCuratedListsTask mGetCuratedListsTask;
	private List<GetCuratedListResultsTask> mResultsTaskList;
	private CuratedListItem[] mCursorsArray;

	private ListsAdapter mListOfListsAdapter;

	private final ProductInfo.ProductTypeV1 mProductType;
	/**
	 * Set by release; every task callback checks it before touching views or the item array.
	 */
	private boolean mReleased;

	public CuratedGalleriesList(Context context, IBnCloudRequestHandler cloudRequestHandler, ProductInfo.ProductTypeV1 productType)
	{
		super(context);
		mCloudRequestHandler = cloudRequestHandler;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mInflater.inflate(R.layout.books_curated_galleries, this, true);
		mListView = (ListView)findViewById(R.id.list_view);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mProductType = productType;
	}

	private void updateProgressBar(boolean show)
	{
		int visibility = (show) ? View.VISIBLE : View.INVISIBLE;
		mProgress.setVisibility(visibility);
	}


	/**
	 * Populate the Lists
	 */
	public void populateLists()
	{
		executeGetCuratedListsTask();
	}

	public void release()
	{
		if (mGetCuratedListsTask != null)
		{
			mGetCuratedListsTask.cancel(true);
		}

		if (mResultsTaskList != null)
		{
			for(GetCuratedListResultsTask task : mResultsTaskList)
			{
				task.cancel(true);
			}
		}
		closeCursors();
		
		mReleased = true;
	}
	
	/**
	 * The cursors are closed but the items keep their references, so the array must not be read
	 * for data after this.
	 */
	private void closeCursors()
	{
		if (mCursorsArray != null)
		{
			int len = mCursorsArray.length;
			for (int i = 0; i < len; i++)
			{
				if (mCursorsArray[i] != null && mCursorsArray[i].cursor != null)
				{
					mCursorsArray[i].cursor.close();
				}
			}
		}
	}

	/**
	 * Execute the Get Lists task
	 */
	private void executeGetCuratedListsTask()
	{
		if (mGetCuratedListsTask != null)
		{
			mGetCuratedListsTask.cancel(true);
		}
		// The in-store flag is read each time the lists are fetched.
		ShopQuery q = new ShopQuery(ShopQuery.QueryType.ListOfLists).setInStore(ShopApplication.inStoreWifiConnected());
		mGetCuratedListsTask = new GetCuratedListsTask(getContext().getContentResolver(), mCloudRequestHandler, q);
		mGetCuratedListsTask.setProductType(mProductType);
		mGetCuratedListsTask.execute();
	}

	/**
	 * Handle any errors coming from the tasks
	 */
	private void onError()
	{
		// The guard makes a second error a no-op once the view has already been released.
		if(!mReleased)
		{
			updateProgressBar(false);
			setVisibility(View.GONE);
			release();
		}
	}
	
	private void startResultsActivity(ShopQuery q)
	{
		// The context must be an Activity because of the cast below, which turns off the
		// transition animation.
		Intent intent = new Intent().setAction("com.bn.nook.shop.action.show.results").putExtras(q.getBundle());

		getContext().startActivity(intent);
		((Activity)getContext()).overridePendingTransition(0, 0);
	}
}

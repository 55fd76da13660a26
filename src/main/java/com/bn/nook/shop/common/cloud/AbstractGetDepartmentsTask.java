/*
 * Fetches the top-level shop departments from the cloud and caches them as Categories rows under
 * one fixed parent id. The constructor writes that parent id into the shared ShopQuery, and it
 * serves two purposes: getCategories filters cached rows by it, and addCategoriesToDB stamps it on
 * new rows. The local lookup returns cached rows sorted by rank until the expiry time saved in
 * preferences passes. Otherwise it deletes them and returns null. When a reply arrives, the parse
 * step saves the new expiry first and then bulk-inserts one row per category.
 */
package com.bn.nook.shop.common.cloud;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.gpb.search.GpbSearch;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.shop.common.util.ShopUtil;
import com.google.protobuf.InvalidProtocolBufferException;

public abstract class AbstractGetDepartmentsTask extends AbstractCursorQueryTask {
  private static final String TAG = AbstractGetDepartmentsTask.class.getSimpleName();
  
  /**
   * Synthetic parent id for the top level; its value keeps these rows apart from rows stored under
   * real category ids.
   */
  private static final int DEPARTMENTS_PARENT_ID = -100;
  
  /**
   * Columns handed back to callers; parent_category_id and rank are only used for filtering and
   * sorting, so they are not projected.
   */
  private static final String[] DEPT_PROJECTION = new String[] {
    "_id",
    "name",
    "child_count",
    "type",
    "category_type",
    "image_url"
  };
  
  protected AbstractGetDepartmentsTask(ContentResolver cr, IBnCloudRequestHandler cloudRequestHandler, ShopQuery query) {
    super(cr, cloudRequestHandler, query);
    // Overwrites whatever id the caller's query held, so the caller's ShopQuery object is changed
    // by constructing this task.
    query.setId(DEPARTMENTS_PARENT_ID);
  }

  /*
   * (non-Javadoc)
   * @see com.bn.nook.shop.common.cloud.AbstractCursorQueryTask#main_createRequest()
   */
  @Override
  protected final BnCloudRequest main_createRequest() {
    // send a request with no categories which should literally return the top level set
    // of browsable categories
    final GpbSearch.CategoryRequestV2 categoryRequest = GpbSearch.CategoryRequestV2.newBuilder().build();
    
    return new BnCloudRequest(
      BnCloudRequest.Protocol.GPB, 
      "BrowseShopTopCategory", 
      "1",
      categoryRequest.toByteArray(), 
      DEFAULT_CLOUD_REQUEST_TIMEOUT,
      BnCloudRequest.Priority.DEFAULT);
    
  }

  /*
   * (non-Javadoc)
   * @see com.bn.nook.shop.common.cloud.AbstractCursorQueryTask#binder_parseResponseAndStore(byte[])
   */
  @Override
  protected final void binder_parseResponseAndStore(byte[] contents) throws InvalidProtocolBufferException {
    GpbSearch.CategoryResponseV1 result = GpbSearch.CategoryResponseV1.parseFrom(contents);
    // The reply's expiry is passed through ShopUtil.getValidExpiryTime and saved before the rows
    // are inserted; getCategories compares the saved value against the current time on the next
    // lookup.
    final long expiryTime = ShopUtil.getValidExpiryTime(result.getExpiryTime());
    ShopApplication.getPreferences().setDeptFetchExpiryTime(expiryTime);
    this.addCategoriesToDB(result, this.mQuery);
  }
  
  private Cursor getCategories(ContentResolver contentResolver, ShopQuery query) {
    Cursor cursor;
    // Also mutates the shared query, marking it as a category query on every local lookup.
    query.setQueryType(ShopQuery.QueryType.Category);
    
    final long curExpiryTime = ShopApplication.getPreferences().getDeptFetchExpiryTime();
    // With the constructor's id this yields "parent_category_id=-100".
    final String selection = "parent_category_id" + "=" + query.getId();
    
    cursor = contentResolver.query(ShopItems.Categories.CONTENT_URI, DEPT_PROJECTION, selection, null, "rank");
    final long currentTime = System.currentTimeMillis();

    // If the cache has expired, the || short-circuits and moveToFirst is never called; an empty
    // result counts as a miss too.
    if ((currentTime > curExpiryTime) || !cursor.moveToFirst()) {
      cursor.close();
      cursor = null;
      // Uses the same selection, so only this parent's rows are cleared, which stops the next
      // insert from duplicating them.
      contentResolver.delete(ShopItems.Categories.CONTENT_URI, selection, null);
    }
    
    return cursor;
  }

  /*
   * (non-Javadoc)
   * @see com.bn.nook.shop.common.cloud.AbstractCursorQueryTask#obtainCursorFromLocalOrNull()
   */
  @Override
  protected final Cursor obtainCursorFromLocalOrNull() {
    return this.obtainCursorFromDB();
  }
  
  /**
   * This helper method goes to the database and looks at what is cached there...
   * @return The departments obtained by this request, or null if none are cached or they expired.
   * 
   */
  private Cursor obtainCursorFromDB()
  {
    return this.getCategories(this.mContentResolver, this.mQuery);
  }
  
  private void addCategoriesToDB(GpbSearch.CategoryResponseV1 result, ShopQuery query) {
    final int total = result.getTotal();
    if (total > 0) {
      // The array and the loop are sized by the reply's total, and items are read by that same
      // index n.
      final ContentValues[] cva = new ContentValues[total];
      for (int n = 0; n < total; n++) {
        final ProductInfo.CategoryV1 category = result.getItems().getCategory(n);
        final ContentValues cv = new ContentValues(8);
        final ProductInfo.CategoryType categoryType = category.getCategoryType();
        final ProductInfo.ProductTypeV1 productTypeV1 = category.getProductType();
        // Departments get an id synthesized from their position in the response
        if (categoryType == ProductInfo.CategoryType.DEPARTMENT) {
          // Departments are numbered by position starting at 1 (the third item, n=2, gets _id 3);
          // other category types keep their cloud id.
          cv.put("_id", n + 1);
        } else {
          cv.put("_id", category.getId());
        }
        cv.put("name", category.getName());
        cv.put("child_count", category.getChildCount());
        cv.put("parent_category_id", query.getId());
        cv.put("type", productTypeV1.getNumber());
        cv.put("category_type", categoryType.getNumber());
        cv.put("image_url", category.getImageUrl());
        // Stores the response position so the "rank" sort in getCategories returns rows in the
        // order the cloud sent them.
        cv.put("rank", n); // used for sorting
  
        cva[n] = cv;
      }
  
      this.mContentResolver.bulkInsert(ShopItems.Categories.CONTENT_URI, cva);
    }
  }
}

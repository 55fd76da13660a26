package com.bn.nook.shop.common.cloud;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.p13n.Storefront;
import com.bn.nook.app.EncoreUIApplication;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.shop.common.util.ShopQuery;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractGetMerchandisingTask extends AbstractCursorQueryTask {
  private static final String TAG = AbstractGetMerchandisingTask.class.getSimpleName();

  /**
   * In milliseconds: 8*60*60*1000 = 28,800,000. This fits in int arithmetic before widening to
   * long.
   */
  private static final long EIGHT_HOURS = 8 * 60 * 60 * 1000;
  
  protected final int mStoreId;
  protected boolean mForceFetchFromNetwork;
  
  protected AbstractGetMerchandisingTask(ContentResolver cr, IBnCloudRequestHandler cloudRequestHandler, int storeId, boolean forceFetchFromNetwork) {
    super(cr, cloudRequestHandler, new ShopQuery());
    this.mStoreId = storeId;
    this.mForceFetchFromNetwork = forceFetchFromNetwork;
  }
  
  /*
   * (non-Javadoc)
   * @see com.bn.nook.shop.common.cloud.AbstractCursorQueryTask#binder_parseResponseAndStore(byte[])
   */
  @Override
  protected final void binder_parseResponseAndStore(byte[] contents) throws InvalidProtocolBufferException {
    // Cleared once a response arrives, so later local lookups on this task may use the cache
    // again.
    mForceFetchFromNetwork = false;
    // A store id above 0 selects the in-store scope (1), anything else the general scope (0).
    // Links and refresh times are kept separately per scope.
    final int inStore = (mStoreId > 0) ? 1 : 0;
    final String selection = "in_store" + "=" + inStore;
    final Storefront.GetAllShopMerchandisingResponseV1 result = 
      Storefront.GetAllShopMerchandisingResponseV1.parseFrom(contents);
    // Replaces every link of this scope, once the reply has parsed, before the new ones are
    // inserted. Links of the other scope are left alone.
    mContentResolver.delete(ShopItems.Links.CONTENT_URI, selection, null);
    
    final List<ContentValues> cvs = new ArrayList<ContentValues>();
    
    // merchandizing promotions
    final List<String> list = result.getPromos().getShopPromoUrlsList(); 
    for (String url : list) {
      ContentValues cv = new ContentValues();
      cv.put("in_store", inStore);
      // Type 1 is a promotion and type 2 a pod. getMerchandisingUrlsFromCursor treats 1 as a
      // promotion and any other type as a pod.
      cv.put("type", 1);
      cv.put("url", url);
      cvs.add(cv);
      Log.d(TAG, "GetMerchandidisingTask binder_parseResponse inserting promo: " + url);
    }
    
    // merchandized pods
    for (String url : result.getTables().getDisplayTableUrlsList()) {
      ContentValues cv = new ContentValues();
      cv.put("in_store", inStore);
      cv.put("type", 2);
      cv.put("url", url);
      cvs.add(cv);
      Log.d(TAG, "GetMerchandidisingTask binder_parseResponse inserting merchpod: " + url);
    }
    
    if (!cvs.isEmpty()) {
      mContentResolver.bulkInsert(ShopItems.Links.CONTENT_URI, cvs.toArray(new ContentValues[cvs.size()]));
    }
    
    // record the next refresh time
    ShopApplication.getPreferences().setRefreshMerchandisingTime(System.currentTimeMillis()+EIGHT_HOURS, mStoreId > 0);
    
    ShopProviderHelper.deleteBrowseHistoryOutdatedItems(mContentResolver);
    
    final List<String> unreferencedEansList = ShopProviderHelper.getUnreferencedImages(mContentResolver);
    // When no download service is available, the unreferenced images are simply left in place.
    if (EncoreUIApplication.getFileDownloadService() != null) {
      EncoreUIApplication.getFileDownloadService().
                  remove(unreferencedEansList.toArray(new String[unreferencedEansList.size()]));
    }
    
    ShopProviderHelper.deleteUnreferencedProducts(mContentResolver);
 
  }
  
  /*
   * (non-Javadoc)
   * @see com.bn.nook.shop.common.cloud.AbstractCursorQueryTask#main_createRequest()
   */
  @Override
  protected final BnCloudRequest main_createRequest() {
    final Storefront.GetAllShopMerchandisingV1.Builder builder = Storefront.GetAllShopMerchandisingV1.newBuilder();
    if (mStoreId > 0) {
      builder.setStoreId(mStoreId);
    }
    return new BnCloudRequest(
        BnCloudRequest.Protocol.GPB,
        "GetAllShopMerchandising",
        "1",
        builder.build().toByteArray(),
        DEFAULT_CLOUD_REQUEST_TIMEOUT,
        BnCloudRequest.Priority.DEFAULT);
  }
  
  /*
   * (non-Javadoc)
   * @see com.bn.nook.shop.common.cloud.AbstractCursorQueryTask#onCursorObtained(android.database.Cursor)
   */
  @Override
  protected final void onCursorObtained(Cursor c) {
    final List<String> promoUrls = new ArrayList<String>();
    final List<String> merchUrls = new ArrayList<String>();
    getMerchandisingUrlsFromCursor(c, promoUrls, merchUrls);

    // The cursor is closed here once its URLs are copied. Subclasses receive only the lists.
    c.close();
    
    onMerchandisingObtained(promoUrls, merchUrls);
  }

  /**
   * Inheriting classes should process the urls obtained by the merchandising 
   * task (for instance, dispatch background threads to download the images).
   * @param promotionsUrls The urls to the promotions
   * @param tableUrls The urls to the merchandising pods
   */
  protected abstract void onMerchandisingObtained(List<String> promotionsUrls, List<String> tableUrls);

  /*
   * (non-Javadoc)
   * @see com.bn.nook.shop.common.cloud.AbstractCursorQueryTask#obtainCursorFromLocalOrNull()
   */
  @Override
  protected Cursor obtainCursorFromLocalOrNull() {
    return obtainCursorFromDB();
  }

  /**
   * This helper method goes to the database and looks at what is cached there...
   * @return The results obtained by this request, or null if a network fetch is needed.
   */
  private Cursor obtainCursorFromDB() {
    return getMerchandising(mContentResolver, mStoreId);
  }
  
  private Cursor getMerchandising(ContentResolver contentResolver, int storeId) {
    Cursor cursor = null;
    // Returns null, meaning a network fetch is needed, when a fetch is forced or the refresh time
    // for this scope has passed. Otherwise the cached rows are returned even if there are none.
    if (!mForceFetchFromNetwork) {
      if (System.currentTimeMillis() <= ShopApplication.getPreferences().getRefreshMerchandisingTime(storeId > 0)) {
        final String selection = String.format("%s=%d", "in_store",
            (storeId > 0) ? 1 : 0);
        cursor = contentResolver.query(ShopItems.Links.CONTENT_URI, 
            new String[] { "type", "url" }, 
            selection, null, null);
      }
    }
    return cursor;
  }
  
  /**
   * Go through a cursor coming from the ShopProvider and populate lists of the
   * promotions/merchandise pods urls.
   * @param cursor The cursor obtained from the shop provider
   * @param promotionUrls The list of promotion URLs (if any found in the cursor)
   * @param tableUrls The list of pod URLs (if any found in the cursor)
   */
  public static void getMerchandisingUrlsFromCursor(Cursor cursor, List<String> promotionUrls, 
      List<String> tableUrls) {
    if (cursor != null) {
      // Starts from the cursor's current position, so a freshly queried cursor yields every row.
      // Column 0 is type and column 1 is url, matching the projection in getMerchandising.
      while (cursor.moveToNext()) {
        final String url = cursor.getString(1);
        final int type = cursor.getInt(0);

        if (type == 1) {
          promotionUrls.add(url);
        } else {
          tableUrls.add(url);
        }
      }
    }
  }
}

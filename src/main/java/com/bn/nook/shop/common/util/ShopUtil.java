/*
 * Collects static helpers for the shop. It matches shop URIs, deletes wishlist mapping rows, and
 * converts product types between local int codes 1 to 4 and the protobuf enum. It also maps
 * ShopQuery sort types to search sort orders, builds product type labels, and launches the results
 * screen from a query bundle. Finally, it reads user and stream data, checks in-store readability,
 * and normalises cloud expiry times.
 */
package com.bn.nook.shop.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.IAuthenticationRequestHandler;
import com.bn.authentication.IUserData;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.gpb.search.GpbSearch;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.model.product.Product;
import com.bn.nook.shop.common.R;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.util.LockerEanCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class contains all of the sprinkle in the skin that makes things
 * work in daily life. It's all the bits and pieces that are too tiny
 * to have a class.
 */
public class ShopUtil {
    private static final String TAG = ShopUtil.class.getSimpleName();
    private static final long ONE_HOUR_MS = 3600000L;
    /**
     * Routes URIs under NOOK_AUTHORITY to the int codes below. "#" matches only a numeric segment
     * and "*" matches any text, so buy/123 gives BUY, popup/abc gives POPUP, and buy/abc gives
     * UriMatcher.NO_MATCH.
     */
    protected static final UriMatcher sUriMatcher;
    protected static final int BUY = 1;
    protected static final int DETAILS = 2;
    protected static final int POPUP = 3;
    protected static final int SEARCH = 4;
    protected static final int LIST = 5;
    public static final String NOOK_AUTHORITY = "com.bn.nook.shop";
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(ShopUtil.NOOK_AUTHORITY, "buy/#", BUY);
        sUriMatcher.addURI(ShopUtil.NOOK_AUTHORITY, "detail/#", DETAILS);
        sUriMatcher.addURI(ShopUtil.NOOK_AUTHORITY, "popup/*", POPUP);
        sUriMatcher.addURI(ShopUtil.NOOK_AUTHORITY, "search/#", SEARCH);
        sUriMatcher.addURI(ShopUtil.NOOK_AUTHORITY, "list/#", LIST);
    }

    protected ShopUtil() {}

    public static void removeItemFromWishlist(final Context context,final String id){
        // The id is bound as a selection argument for child_id. Only rows that also have relation
        // 0 and parent_id 2 are deleted, and the deleted-row count is discarded.
        context.getContentResolver().delete(ShopItems.Mappings.CONTENT_URI, "relation=0 AND parent_id=2 AND child_id=?", new String[] { id });
    }

    /**
     * Unlisted types, and null, map to 0. localToCloud sends 0 and any other unknown code to
     * EBOOK, so a round trip of an unlisted type ends as EBOOK.
     */
    public static int cloudToLocal(ProductInfo.ProductTypeV1 type) {
        return (type == ProductInfo.ProductTypeV1.EBOOK ? 1 :
        (type == ProductInfo.ProductTypeV1.EMAGAZINE ? 2 :
            (type == ProductInfo.ProductTypeV1.ENEWS ? 3 :
           (type == ProductInfo.ProductTypeV1.EXTRA ? 4 : 0))));
    }

    public static ProductInfo.ProductTypeV1 localToCloud(int type) {
        switch(type) {
            case 1:
                return ProductInfo.ProductTypeV1.EBOOK;
            case 2:
                return ProductInfo.ProductTypeV1.EMAGAZINE;
            case 3:
                return ProductInfo.ProductTypeV1.ENEWS;
            case 4:
               return ProductInfo.ProductTypeV1.EXTRA;
          default:
                return ProductInfo.ProductTypeV1.EBOOK;
         }
    }

    /**
     * Top match, most recent, unknown and any other value all fall back to RELEVANCE. Rank maps to
     * ascending sales rank.
     */
    public static GpbSearch.SortOrder sortTypeToOrder(int sortType) {
        switch (sortType) {
            case ShopQuery.SORT_TYPE_TITLE_ASC:
                return GpbSearch.SortOrder.TITLE_ASC;
            case ShopQuery.SORT_TYPE_TITLE_DESC:
                return GpbSearch.SortOrder.TITLE_DESC;
             case ShopQuery.SORT_TYPE_PRICE_ASC:
                 return GpbSearch.SortOrder.PRICE_ASC;
             case ShopQuery.SORT_TYPE_PRICE_DESC:
                 return GpbSearch.SortOrder.PRICE_DESC;
             case ShopQuery.SORT_TYPE_PUBDATE_ASC:
                 return GpbSearch.SortOrder.PUBLICATION_DATE_ASC;
             case ShopQuery.SORT_TYPE_PUBDATE_DESC:
                 return GpbSearch.SortOrder.PUBLICATION_DATE_DESC;
             case ShopQuery.SORT_TYPE_RANK:
                return GpbSearch.SortOrder.SALESRANK_ASC;
            case ShopQuery.SORT_TYPE_TOPMATCH:
                return GpbSearch.SortOrder.RELEVANCE;
            default:
                return GpbSearch.SortOrder.RELEVANCE;
        }
    }

    /**
     * Uses the same 1 to 3 codes as cloudToLocal; 4 and any other code get the ebook label. For
     * example, (2, true) returns the emagazine string followed by "s".
     */
    public static String productTypeString(Context ctx,int productType,boolean isPlural) {
        String p = "";
        if (isPlural) {
            p = "s";
        }
        switch (productType) {
            case 1:
                return ctx.getResources().getString(R.string.ebook) + p ;
            case 2:
                return ctx.getResources().getString(R.string.emagazine) + p ;
            case 3:
                return ctx.getResources().getString(R.string.enewspaper) + p;
            }
        return ctx.getResources().getString(R.string.ebook) + p;
    }

    public static void startResultsActivity(final Context ctx,final
            ShopQuery query) {
        // Only the bundle travels as extras, so the query's result object does not reach the
        // started activity.
        ctx.startActivity(new Intent("com.bn.nook.shop.action.show.results")
                .putExtras(query.getBundle()));
    }

    /**
     * Returns "" when there is no authentication manager or the user data does not report OK.
     */
    public static String getFirstName(final Context ctx) {
        String firstName = "";
        final IAuthenticationRequestHandler auth = AuthenticationManager.getAuthenticationManager(ctx);
        if (auth != null) {
            final IUserData user = auth.getUserData();
            if (user.isOK()) {
                firstName = user.getFirstName();
            }
        }
        return firstName;
    }

    public static String possessive(final String ownerName) {
        // ownerName must not be null. For example, "James" becomes "James'" and "Anna" becomes
        // "Anna's".
        return ownerName + (ownerName.endsWith("s") ? "'" : "'s");
    }

    /**
     * Given an InputStream, returns a string representing its data
     */
    public static String readInputStreamAsString(final InputStream inputStream) throws IOException{
      // Copies one byte per read until -1. ByteArrayOutputStream.toString() decodes with the
      // platform default charset. The stream is not closed here, so the caller must close it.
      final BufferedInputStream bis = new BufferedInputStream(inputStream);
      final ByteArrayOutputStream buf = new ByteArrayOutputStream();
      int result = bis.read();
      while(result != -1) {
        byte b = (byte)result;
        buf.write(b);
        result = bis.read();
      }

      return buf.toString();
    }

    /**
     * Returns null if the asset cannot be opened or read. The stream is always closed, and errors
     * raised while closing are ignored.
     */
    private static String loadHTMLTemplate(final Context ctx, final String htmlAssetFile)
    {
        InputStream is = null;
        try
        {
            is = ctx.getAssets().open(htmlAssetFile);
            return readInputStreamAsString(is);
        }
        catch(IOException e)
        {
            return null;
        }
        finally
        {
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch(IOException e)
                {
                    // okay
                }
            }
        }
    }

    /***
     * Checks whether the product can be read in the store.
     */
    public static boolean isReadableInStore(final Product book) {
        // The locker lookup runs before the in-store Wi-Fi check, so it happens even when that
        // check fails. Reading is allowed only for a non-free title with browsable minutes, not
        // bought outright, and either outside the locker or a sample.
        final boolean purchased = LockerEanCache.isPurchasedAndNotBorrowed(book.getPurchaseableEan());
        return ShopApplication.inStoreWifiConnected() && book.getBrowsableMinutes() > 0 && (!book.isInLocker() || book.isSample() )
            && !purchased && !book.isFree();
    }


    /**
     * Returns the given expiry time, or one hour from now if it is not in the future.
     */
    public static long getValidExpiryTime(final long expiryTimeFromCloudResponse) {
        long currentTime = System.currentTimeMillis();
        long expiryTime = expiryTimeFromCloudResponse;
        // An expiry equal to the current time counts as past: with now = 1000 the result is 1000 +
        // 3600000 = 3601000.
        if (expiryTimeFromCloudResponse <= currentTime) {
            expiryTime = currentTime + ONE_HOUR_MS;
        }
        return expiryTime;
    }
}

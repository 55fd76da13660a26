package com.bn.nook.shop.common.cloud;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.community.CommunityList;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Local and cloud wishlist helpers.
 */
public class WishListHelper {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private WishListHelper() {
        // do nothing
    }

    /**
     * Add an EAN to the wishlist locally and setting the <code>extra</code> column to
     * <code>1</code>.
     */
    public static void addToLocalWishList(ContentResolver resolver, String ean) {
        // The extra column tracks sync state: 1 means a pending add, 3 means marked removed, and 0
        // means synced. relation 2 and parent_id "My Wishlist" must match getWishListSelection, or
        // later updates will not find this row.
        ContentValues cv = new ContentValues();
        cv.put("parent_id", "My Wishlist");
        cv.put("child_id", ean);
        cv.put("extra", 1);
        cv.put("time_updated",
               System.currentTimeMillis());
        cv.put("relation", 2);
        resolver.insert(ShopItems.Mappings.CONTENT_URI, cv);
    }

    /**
     * Remove an EAN to the wishlist locally and setting the <code>extra</code> column to
     * <code>3</code>.
     *
     * @return <i>number</i> of items removed
     */
    public static int removeFromLocalWishList(ContentResolver resolver, String ean) {
        // This is a soft removal: the row stays, but with extra 3. That drops it from
        // getWishListItemsSelection and hasWishListItems. Returns the number of rows matched.
        ContentValues cv = new ContentValues();
        cv.put("extra", 3);
        return resolver.update(
                ShopItems.Mappings.CONTENT_URI, cv, getWishListSelection(ean), null);
    }

    /**
     * @param ean
     * @return selection for getting the wishlist entries on a specific EAN
     */
    public static String getWishListSelection(String ean) {
        // Selects one EAN's wishlist rows by relation, parent_id and child_id. The EAN is placed
        // inline between quotes.
        StringBuilder selection = new StringBuilder();
        selection
                .append("relation")
                .append("=").append(2)
                .append(" AND ")
                .append("parent_id")
                .append("='").append("My Wishlist").append("'")
                .append(" AND ")
                .append("child_id")
                .append("='").append(ean).append("'");
        return selection.toString();
    }

    /**
     * Gets all wishlist items that are marked for create or update
     *
     * @return <code>parent_id='My Wishlist' AND extra &lt; 3</code>
     */
    private static String getWishListItemsSelection() {
        // Unlike getWishListSelection, there is no relation filter here. extra < 3 covers both
        // synced (0) and pending-add (1) rows.
        StringBuilder selection = new StringBuilder();
        selection
                .append("parent_id")
                .append("='").append("My Wishlist").append("'")
                .append(" AND ")
                .append("extra")
                .append("<").append(3);
        return selection.toString();
    }

    /**
     * Mark as synced
     */
    public static void setWishListItemSynced(ContentResolver resolver, String ean) {
        // Sets extra to 0 whatever its previous value was.
        final String selection = WishListHelper.getWishListSelection(ean);

        // Unmark
        ContentValues cv = new ContentValues();
        cv.put("extra", 0);

        resolver.update(ShopItems.Mappings.CONTENT_URI, cv, selection, null);
    }

    /**
     * <b>NOTE:</b><br/>
     * Deletes all local wishlist items with <code>extra</code> less than 3. Marks the
     * <code>extra</code> as removed for later deletion.
     *
     * @return array of wishlist EANs for syncing
     */
    private static List<String> deleteAllWishListItems(ContentResolver resolver) {
        // The EANs are read before the rows are marked with 3. Marking first would take them out
        // of this same selection. Returns an empty list when the cursor is null or has no rows.
        final String selection = getWishListItemsSelection();

        List<String> wishListEans = new ArrayList<String>();
        Cursor cursor = resolver.query(ShopItems.Mappings.CONTENT_URI,
                                       new String[] { "child_id" },
                                       selection, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                wishListEans = new ArrayList<String>(cursor.getCount());

                while (cursor.moveToNext()) {
                    wishListEans.add(cursor.getString(0));
                }

                // Mark as removed
                ContentValues cv = new ContentValues();
                cv.put("extra",
                       3);

                resolver.update(ShopItems.Mappings.CONTENT_URI, cv, selection, null);
            }

            cursor.close();
        }

        return wishListEans;
    }

    /**
     * @return <code>true</code> if there is at least one wishlist item locally, <code>false</code>
     *         otherwise
     */
    public static boolean hasWishListItems(ContentResolver resolver) {
        // The result is false only when the cursor is null or has no rows.
        boolean retVal = true;

        Cursor cursor = resolver.query(ShopItems.Mappings.CONTENT_URI,
                                       new String[] { "child_id" },
                                       WishListHelper.getWishListItemsSelection(), null, null);
        if (cursor == null || cursor.getCount() == 0) {
            retVal = false;
        }

        if (cursor != null) {
            cursor.close();
        }

        return retVal;
    }

    /**
     * Deletes all wishlist items (local and cloud).
     */
    public static abstract class AbstractDeleteWishListTask
            extends AsyncTask<Void, Void, List> {
        private final Context mContext;
        private final IBnCloudRequestHandler mCloudRequestHandler;

        public AbstractDeleteWishListTask(Context context,
                IBnCloudRequestHandler cloudRequestHandler) {
            mContext = context;
            mCloudRequestHandler = cloudRequestHandler;
        }

        @Override
        final protected List<String> doInBackground(Void... params) {
            // Runs off the main thread and returns the EAN list, which may be null, to
            // onPostExecute.
            return deleteAllWishListItems(mContext.getContentResolver());
        }

        @Override
        final protected void onPostExecute(List wishListEans) {
            // The cloud delete is started from onPostExecute. Cloud errors are ignored, so the
            // local rows keep extra 3.
            DeleteWishListExecutor executor = new DeleteWishListExecutor(mContext
                    .getContentResolver(), mCloudRequestHandler, wishListEans) {
                @Override
                protected void main_processResponse(Object response) {
                    // wishlist pruned
                }

                @Override
                protected void main_post() {
                    AbstractDeleteWishListTask.this.onPostCloudRequest();
                }

                @Override
                protected void main_processError(CloudRequestError cre) {
                    // errors are ignored
                }
            };

            executor.execute();
        }

        protected abstract void onPostCloudRequest();
    }

    /**
     * Toggle an EAN to the wishlist locally and setting the <code>extra</code> column to
     * <code>1</code> locally and storing the item in inventory
     * if adding
     * or removing it if <code>added</code> is <code>false</code>.
     */
    public static abstract class AbstractToggleWishListTask
            extends AsyncTask<Void, Void, Void> {
        private final Context mContext;
        private final IBnCloudRequestHandler mCloudRequestHandler;
        private final String mWishlistEan;
        private final boolean mAdded;

        /**
         * Creates the task but does not run it.
         * @param context attached context
         * @param cloudRequestHandler request handler for getting the product
         * @param ean EAN to toggle in wishlist
         * @param added specifies if the wishlist toggled ean should be added or removed
         */
        public AbstractToggleWishListTask(Context context,
                IBnCloudRequestHandler cloudRequestHandler, String ean, boolean added) {
            mContext = context;
            mCloudRequestHandler = cloudRequestHandler;
            mWishlistEan = ean;
            mAdded = added;
        }

        @Override
        final protected Void doInBackground(Void... params) {
            // Adding marks the row locally and then fetches the product blocking, so it is stored
            // in inventory. The product is closed at once because only that side effect is needed.
            // Removing only soft-marks the row.
            if (mAdded) {
                addToLocalWishList(mContext.getContentResolver(), mWishlistEan);

                // Puts product in store inventory.
                Product product = Products
                        .newPurchasableProductFromEanBlocking(mContext, mWishlistEan,
                                mCloudRequestHandler, null
                        );
                product.close();
            } else {
                removeFromLocalWishList(mContext.getContentResolver(), mWishlistEan);
            }

            return null;
        }

        @Override
        final protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground returns. The change is then sent to
            // the cloud; errors are ignored, so the local row keeps its pending mark.
            CloudRequestExecutor executor;
            if (mAdded) {
                executor = new AddToWishListCloudExecutor(mContext.getContentResolver(),
                        mCloudRequestHandler, mWishlistEan) {
                    @Override
                    protected void main_processResponse(Object response) {
                    }

                    @Override
                    protected void main_processError(CloudRequestError cre) {
                    }

                    @Override
                    protected void main_post() {
                        onPostCloudRequest();
                    }
                };
            } else {
                executor = new RemoveFromWishListExecutor(mContext.getContentResolver(),
                        mCloudRequestHandler, mWishlistEan) {
                    @Override
                    protected void main_processResponse(Object response) {
                    }

                    @Override
                    protected void main_processError(CloudRequestError cre) {
                    }

                    @Override
                    protected void main_post() {
                        onPostCloudRequest();
                    }
                };
            }
            executor.execute();
        }

        /**
         * Called after all local processing and cloud requests are processed.
         */
        protected abstract void onPostCloudRequest();
    }

    /**
     * Any response that parses marks the EAN as synced (extra 0); the response body is not read.
     */
    private static abstract class AddToWishListCloudExecutor extends CloudRequestExecutor {
        private final ContentResolver mContentResolver;
        private final String mEan;

        public AddToWishListCloudExecutor(ContentResolver contentResolver,
                IBnCloudRequestHandler cloudRequestHandler, String ean) {
            super(cloudRequestHandler);

            mContentResolver = contentResolver;
            mEan = ean;
        }

        @Override
        protected Object binder_parseResponse(byte[] response)
                throws InvalidProtocolBufferException {
            setWishListItemSynced(mContentResolver, mEan);
            return null;
        }

        @Override
        protected BnCloudRequest main_createRequest() {
            CommunityList.AddListItemRequestV1.Builder builder = CommunityList
                    .AddListItemRequestV1.newBuilder()
                    .setListName("wishlist")
                    .setCategoryName("WISHLIST")
                    .setEan(mEan)
                    .setListPos(1);

            CommunityList.AddListItemRequestV1 request = builder.build();

            return new BnCloudRequest(BnCloudRequest.Protocol.GPB,
                                      "AddListItem", "1", request.toByteArray(),
                                      60L,
                                      BnCloudRequest.Priority.HIGH);
        }
    }

    /**
     * After the cloud confirms, the local rows for the EAN are hard-deleted and then marked
     * synced.
     */
    private static abstract class RemoveFromWishListExecutor extends CloudRequestExecutor {
        private final ContentResolver mContentResolver;
        private final String mEan;

        public RemoveFromWishListExecutor(ContentResolver contentResolver,
                IBnCloudRequestHandler cloudRequestHandler,
                String ean) {
            super(cloudRequestHandler);

            mContentResolver = contentResolver;
            mEan = ean;
        }

        @Override
        protected Object binder_parseResponse(byte[] response)
                throws InvalidProtocolBufferException {
            mContentResolver.delete(ShopItems.Mappings.CONTENT_URI, getWishListSelection(mEan), null);
            setWishListItemSynced(mContentResolver, mEan);
            return null;
        }

        @Override
        protected BnCloudRequest main_createRequest() {
            CommunityList.DeleteListItemsRequestV1.Builder builder = CommunityList
                    .DeleteListItemsRequestV1.newBuilder()
                    .setListName("wishlist")
                    .setCategoryName("WISHLIST")
                    .addEans(mEan);

            CommunityList.DeleteListItemsRequestV1 request = builder.build();

            return new BnCloudRequest(BnCloudRequest.Protocol.GPB,
                                      "DeleteListItems", "1", request.toByteArray(),
                                      60L,
                                      BnCloudRequest.Priority.HIGH);
        }
    }

    /**
     * Sends every EAN in the list in one DeleteListItems request. Local rows are deleted only when
     * a response arrives.
     */
    private static abstract class DeleteWishListExecutor extends CloudRequestExecutor {
        private final ContentResolver mContentResolver;
        private final List<String> mWishListEans;

        public DeleteWishListExecutor(ContentResolver contentResolver,
                                      IBnCloudRequestHandler cloudRequestHandler,
                                      List<String> wishListEans) {
            super(cloudRequestHandler);

            mContentResolver = contentResolver;
            mWishListEans = wishListEans;
        }

        @Override
        protected Object binder_parseResponse(byte[] response)
                throws InvalidProtocolBufferException {
            // Deletes the local wishlist rows that deleteAllWishListItems marked with 3
            for (String ean : mWishListEans) {
                mContentResolver.delete(ShopItems.Mappings.CONTENT_URI,
                                        "parent_id='My Wishlist' AND extra=3 AND child_id=?",
                                        new String[] { ean });
            }

            return null;
        }

        @Override
        protected BnCloudRequest main_createRequest() {
            CommunityList.DeleteListItemsRequestV1.Builder builder = CommunityList
                    .DeleteListItemsRequestV1.newBuilder()
                    .setListName("wishlist")
                    .setCategoryName("WISHLIST")
                    .addAllEans(mWishListEans);

            CommunityList.DeleteListItemsRequestV1 request = builder.build();

            return new BnCloudRequest(BnCloudRequest.Protocol.GPB,
                                      "DeleteListItems", "1", request.toByteArray(),
                                      60L,
                                      BnCloudRequest.Priority.HIGH);
        }

        /**
         * Errors are ignored, so the local rows stay as they are.
         */
        @Override
        protected void main_processError(CloudRequestError cre) {
        }

        @Override
        protected void main_processResponse(Object response) {
        }
    }
}

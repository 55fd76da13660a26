/*
 * Stand-in for the platform's product factory: products from a row of the shop's list
 * projections, from an EAN (the shop provider's products table, else the cloud's ProductDetails,
 * which is then stored there) and from the user's library (LockerEanCache), whose items it also
 * archives and deletes.
 */
package com.bn.nook.model.product;

import android.content.Context;
import android.database.Cursor;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestManager;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.util.LockerEanCache;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Products {
    private static final long CLOUD_TIMEOUT_SECONDS = 60L;
    /** How long a product fetched on its own is used before it is fetched again. */
    private static final long FRESH_MS = 60L * 60L * 1000L;

    /** The product columns of the list projections (the EAN is child_id). */
    private static final String[] LIST_COLUMNS = {
            "producttype", "title", "author", "avgrating", "ratings", "shortsynopsis", "onlineprice",
            "formatcode", "browseable_minutes", "iscoming", "imgthumburl", "imgcoverurl", "issueean",
            "issueprice", "subscription_ean", "subscription_price", "deliveryfrequencystring", "publisher",
            "available", "islendable", "publishdate"
    };

    private static final IBnCloudRequestHandler.IUser NO_USER = new IBnCloudRequestHandler.IUser() {
        @Override
        public void bnCloudRequestHandlerReady(IBnCloudRequestHandler handler) {
        }

        @Override
        public void bnCloudRequestHandlerFailure() {
        }
    };

    private Products() {
    }

    /**
     * Blocking, off the main thread. The stored product, fetched from the cloud first when it is
     * missing or was last fetched more than an hour ago (a row stored from a list page counts as
     * missing). When the cloud does not answer, the stored row is used. Never null: a product the
     * store does not know or sell is not valid.
     */
    public static Product newPurchasableProductFromEanBlocking(Context context, String ean,
            IBnCloudRequestHandler cloudRequestHandler, Object unused) {
        Product product = new Product(context.getApplicationContext(), false, ean, null, false, false);
        if (!isValidEan(ean)) {
            return product;
        }
        product.load();
        Long fetched = product.mRow.getAsLong("timestamp");
        if (cloudRequestHandler != null
                && (fetched == null || System.currentTimeMillis() - fetched > FRESH_MS)) {
            ProductInfo.ProductV2 fetchedProduct = fetchProduct(cloudRequestHandler, ean);
            if (fetchedProduct != null) {
                ShopProviderHelper.storeProduct(context.getContentResolver(), fetchedProduct);
                product.load();
            }
        }
        return product;
    }

    /**
     * The same, with its own cloud access.
     */
    public static Product newPurchasableProductFromEanBlocking(Context context, String ean) {
        IBnCloudRequestHandler handler = null;
        try {
            handler = BnCloudRequestManager.getRequestHandler(context, NO_USER);
        } catch (ServiceUnavailableException e) {
            // the stored product is used
        }
        try {
            return newPurchasableProductFromEanBlocking(context, ean, handler, null);
        } finally {
            if (handler != null) {
                handler.shutdown();
            }
        }
    }

    /**
     * The library's item, with what the store has kept of it; valid while it is in the library.
     */
    public static Product newLockerProductFromEanBlocking(Context context, String ean) {
        Product product = new Product(context.getApplicationContext(), true, ean, null, false, false);
        if (isValidEan(ean)) {
            product.load();
        }
        return product;
    }

    /**
     * The product of the row at the position of a list, search or user-list cursor.
     */
    public static Product newPurchasableProductFromCursorAtPosition(Cursor cursor, int position) {
        cursor.moveToPosition(position);
        String ean = cursor.getString(cursor.getColumnIndex("child_id"));
        return new Product(null, false, ean, Product.copyRow(cursor, LIST_COLUMNS), true, false);
    }

    public static boolean updateArchived(Context context, String ean, boolean archived) {
        return LockerEanCache.setArchived(ean, archived);
    }

    public static boolean deleteLockerItem(Context context, String ean) {
        return LockerEanCache.remove(ean);
    }

    public static ParcelableProduct getParcelableProduct(Product product) {
        return new ParcelableProduct(product);
    }

    /**
     * True for an EAN-13: thirteen digits.
     */
    public static boolean isValidEan(String ean) {
        if (ean == null || ean.length() != 13) {
            return false;
        }
        for (int i = 0; i < ean.length(); i++) {
            if (!Character.isDigit(ean.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the cloud for the product and waits for the answer; null when there is none.
     */
    private static ProductInfo.ProductV2 fetchProduct(IBnCloudRequestHandler handler, String ean) {
        ProductInfo.ProductDetailsRequestV2 request = ProductInfo.ProductDetailsRequestV2.newBuilder()
                .setEan(ean)
                .build();
        final CountDownLatch answered = new CountDownLatch(1);
        final byte[][] response = new byte[1][];
        long id = handler.submitRequest(new BnCloudRequest(BnCloudRequest.Protocol.GPB, "ProductDetails", "2",
                request.toByteArray(), CLOUD_TIMEOUT_SECONDS, BnCloudRequest.Priority.HIGH),
                new IBnCloudCallbackHandler() {
                    @Override
                    public void handle(BnCloudRequestStatus status, byte[] responseBuf, byte[] errorBuf) {
                        if (status.isOk() && errorBuf == null) {
                            response[0] = responseBuf;
                        }
                        answered.countDown();
                    }
                });
        try {
            if (!answered.await(CLOUD_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                handler.cancelRequest(id);
                return null;
            }
        } catch (InterruptedException e) {
            handler.cancelRequest(id);
            Thread.currentThread().interrupt();
            return null;
        }
        if (response[0] == null) {
            return null;
        }
        try {
            ProductInfo.ProductDetailsResponseV2 details = ProductInfo.ProductDetailsResponseV2.parseFrom(response[0]);
            return (details.hasProduct() && ean.equals(details.getProduct().getEan())) ? details.getProduct() : null;
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
    }
}

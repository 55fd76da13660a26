/*
 * Groups abstract cloud request executors used by product detail pages, each tied to one protobuf
 * (GPB) service call. Every executor keeps its constructor arguments in final fields, turns them
 * into a request message in main_createRequest, and wraps the serialized bytes in a BnCloudRequest
 * that names the service and version. It then parses the reply bytes back into the matching
 * response type in binder_parseResponse. Both methods are final, so subclasses only add the
 * remaining hooks: the two review executors get a callback with the parsed response, and the two
 * search executors remove the current product from results before passing a list on. Column
 * projections and index constants for reviews sit at the end.
 */
package com.bn.nook.shop.common.util;

import android.util.Log;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.p13n.PnR;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.gpb.search.v2.GpbSearch;
import com.bn.gpb.util.GPBAppConstants;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Product Details Cloud Executors
 * <p>
 * This class contains a variety of cloud operation executors which are used by
 * product details pages.
 */
public final class ProductDetailsCloudExecutors {
    /**
     * Private so the class serves only as a holder for the nested executors and shared constants
     * and is never instantiated.
     */
    private ProductDetailsCloudExecutors() {
    }

    /**
     * Log tag used by the author and series search executors below.
     */
    static final String TAG = ProductDetailsCloudExecutors.class.getSimpleName();

    /**
     * Product Synopsis Executor
     * <p>
     * This class is used to handle retrieving the synopsis item from the cloud
     */
    public static abstract class ProductSynopsisExecutor
            extends CloudRequestExecutor<ProductInfo.ProductSynopsisResponseV1> {
        /**
         * EAN of the product whose synopsis is requested; fixed at construction, so each executor
         * instance serves exactly one product.
         */
        private final String mEan;

        public ProductSynopsisExecutor(IBnCloudRequestHandler cloudRequestHandler,
                final String ean) {
            super(cloudRequestHandler);
            mEan = ean;
        }

        @Override
        protected final BnCloudRequest main_createRequest() {
            final ProductInfo.ProductSynopsisRequestV1 synopsisRequest = ProductInfo.ProductSynopsisRequestV1.newBuilder()
                    .setEan(mEan)
                    .build();
            // Service name "ProductSynopsis" and version "1" select the call; the 60L value and
            // HIGH priority are the same for every executor in this file.
            return new BnCloudRequest(
                    BnCloudRequest.Protocol.GPB,
                    "ProductSynopsis",
                    "1",
                    synopsisRequest.toByteArray(),
                    60L, BnCloudRequest.Priority.HIGH);
        }

        @Override
        protected final ProductInfo.ProductSynopsisResponseV1 binder_parseResponse(byte[] response) throws InvalidProtocolBufferException {
            // No subclass hook runs here, unlike the review executors; the parsed message is
            // returned as is.
            return ProductInfo.ProductSynopsisResponseV1.parseFrom(response);
        }
    }

    /**
     * Customer Review Executor
     * <p>
     * This class is used to handle retrieving the customer reviews
     */
    public static abstract class CustomerReviewExecutor
            extends CloudRequestExecutor<ProductInfo.CustomerReviewResponseV1> {
        private final String mEan;
        /**
         * Passed unchanged to the request's page field, with mLimit used as its page size.
         */
        private final int mOffset;
        private final int mLimit;
        /**
         * Sent as its numeric getValue() rather than as the enum itself.
         */
        private final GPBAppConstants.ReviewSortOrder mReviewSortOrder;

        public CustomerReviewExecutor(IBnCloudRequestHandler cloudRequestHandler, final String ean,
                final int offset, final int limit, final GPBAppConstants.ReviewSortOrder reviewSortOrder){
            super(cloudRequestHandler);
            mEan = ean;
            mOffset = offset;
            mLimit = limit;
            mReviewSortOrder = reviewSortOrder;
        }

        @Override
        protected final BnCloudRequest main_createRequest() {
            // Builds the request from all four fields; for example offset 2 and limit 10 give page
            // 2 and page size 10, plus the chosen sort order's value.
            final ProductInfo.CustomerReviewRequestV1 customerReviewRequest = ProductInfo.CustomerReviewRequestV1.newBuilder()
                    .setEan(mEan)
                    .setPage(mOffset)
                    .setPageSize(mLimit)
                    .setSortOrder(mReviewSortOrder.getValue())
                    .build();

            return new BnCloudRequest(
                    BnCloudRequest.Protocol.GPB,
                    "CustomerReviews",
                    "1",
                    customerReviewRequest.toByteArray(),
                    60L, BnCloudRequest.Priority.HIGH);
        }

        @Override
        protected final ProductInfo.CustomerReviewResponseV1 binder_parseResponse(byte[] response) throws InvalidProtocolBufferException {
            // If parseFrom throws InvalidProtocolBufferException, the hook below is skipped and
            // the exception propagates.
            ProductInfo.CustomerReviewResponseV1 reviewResponseV1 = ProductInfo.CustomerReviewResponseV1.parseFrom(response);
            // Lets the subclass see the parsed response before binder_parseResponse returns it.
            binder_onParseResponse(reviewResponseV1);
            return reviewResponseV1;
        }

        /**
         * Subclass hook invoked once per successfully parsed response, with the same object that
         * binder_parseResponse returns.
         */
        protected abstract void binder_onParseResponse(ProductInfo.CustomerReviewResponseV1 response);
    }

    /**
     * Editorial Review Cloud Executor
     * <p>
     * This class is used to handle retrieving the editorial review from the cloud
     */
    public static abstract class EditorialReviewExecutor
            extends CloudRequestExecutor<ProductInfo.EditorialReviewResponseV1> {

        private final String mEan;

        public EditorialReviewExecutor(IBnCloudRequestHandler cloudRequestHandler, final String ean) {
            super(cloudRequestHandler);
            mEan = ean;
        }

        @Override
        protected final BnCloudRequest main_createRequest() {
            final ProductInfo.EditorialReviewRequestV1 editorialReviews = ProductInfo.EditorialReviewRequestV1.newBuilder()
                    .setEan(mEan)
                    .build();
            return new BnCloudRequest(
                    BnCloudRequest.Protocol.GPB,
                    "EditorialReviews",
                    "1",
                    editorialReviews.toByteArray(),
                    60L, BnCloudRequest.Priority.HIGH);
        }

        @Override
        protected final ProductInfo.EditorialReviewResponseV1 binder_parseResponse(byte[] response) throws InvalidProtocolBufferException {
            ProductInfo.EditorialReviewResponseV1 result = ProductInfo.EditorialReviewResponseV1.parseFrom(response);
            // Runs only after a successful parse; a malformed reply throws before reaching this
            // call.
            binder_onParseResponse(result);
            return result;
        }

        /**
         * Called with the parsed result before it is returned.
         */
        protected abstract void binder_onParseResponse(final ProductInfo.EditorialReviewResponseV1 response);
    }

    /**
     * Get Related Products Executor
     * <p>
     * This cloud executor is used to retrieve related products
     */
    public static abstract class GetRelatedProductsExecutor
            extends CloudRequestExecutor<PnR.GetRelatedProductsResponseV1> {
        private final String mEan;
        /**
         * Passed straight to setLimit; no bounds check is made here.
         */
        private final int mLimit;

        public GetRelatedProductsExecutor(IBnCloudRequestHandler cloudRequestHandler,
                final String ean, int limit) {
            super(cloudRequestHandler);
            mEan = ean;
            mLimit = limit;
        }

        @Override
        protected final BnCloudRequest main_createRequest() {
            // Asks for at most mLimit products related to mEan; the type field is the fixed
            // literal "CP" for every instance.
            final PnR.GetRelatedProductsV1 moreLikeThisRequest = PnR.GetRelatedProductsV1.newBuilder()
                    .setEan(mEan)
                    .setLimit(mLimit)
                    .setType("CP")
                    .build();
            return new BnCloudRequest(
                    BnCloudRequest.Protocol.GPB,
                    "GetRelatedProducts",
                    "1",
                    moreLikeThisRequest.toByteArray(),
                    60L, BnCloudRequest.Priority.HIGH);
        }

        @Override
        protected final PnR.GetRelatedProductsResponseV1 binder_parseResponse(byte[] response) throws InvalidProtocolBufferException {
            return PnR.GetRelatedProductsResponseV1.parseFrom(response);
        }
    }

    /**
     * Fetches full product details for one EAN through version "2" of the ProductDetails service,
     * using the v2 ProductInfo messages rather than the v1 ones imported at the top.
     */
    public static abstract class ProductDetailExecutor extends
            CloudRequestExecutor<com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsResponseV2> {

        private final String mEan;

        public ProductDetailExecutor(IBnCloudRequestHandler cloudRequestHandler, String ean) {
            super(cloudRequestHandler);
            mEan = ean;
        }

        @Override
        protected final BnCloudRequest main_createRequest() {

            final com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsRequestV2 request = com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsRequestV2
                    .newBuilder().setEan(mEan).build();

            return new BnCloudRequest(
                    BnCloudRequest.Protocol.GPB,
                    "ProductDetails",
                    "2",
                    request.toByteArray(),
                    60L, BnCloudRequest.Priority.HIGH);
        }

        /**
         * Parses with the v2 response type, matching the version "2" request built above.
         */
        @Override
        protected final com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsResponseV2 binder_parseResponse(final byte[] response)
                throws InvalidProtocolBufferException {
            return com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsResponseV2.parseFrom(response);
        }
    }

    /**
     * This class is used to handle other ebooks by same author from the cloud
     */
    public static abstract class MoreByAuthorExecutor extends CloudRequestExecutor<GpbSearch.SearchResultV2> {
        /**
         * Current product's EAN; it is not sent in the request and is used only to drop that
         * product from the author's results.
         */
        private final String mEan;
        /**
         * Author name sent as the search text of a CONTRIBUTOR search.
         */
        private final String mAuthor;
        private final int mLimit;

        public MoreByAuthorExecutor(IBnCloudRequestHandler cloudRequestHandler,
                final String ean, final String author, final int limit) {
            super(cloudRequestHandler);
            mEan = ean;
            mAuthor = author;
            mLimit = limit;
        }

        @Override
        protected final BnCloudRequest main_createRequest() {
            // Searches EBOOK products whose contributor matches mAuthor, in category 0, sorted by
            // relevance, starting at offset 0 and returning at most mLimit items.
            final GpbSearch.ProductSearchV2.Builder authReqBuilder = GpbSearch.ProductSearchV2.newBuilder();
            authReqBuilder.setCategoryId(0);
            authReqBuilder.setType(ProductInfo.ProductTypeV1.EBOOK);
            authReqBuilder.setSearchText(mAuthor);
            authReqBuilder.setSearch(com.bn.gpb.search.GpbSearch.SearchType.CONTRIBUTOR);
            authReqBuilder.setLimit(mLimit);
            authReqBuilder.setSort(com.bn.gpb.search.GpbSearch.SortOrder.RELEVANCE);
            authReqBuilder.setOffset(0);

            Log.d(TAG, "Author = " + mAuthor);
            final GpbSearch.ProductSearchV2 searchRequest = authReqBuilder.build();
            return new BnCloudRequest(
                    BnCloudRequest.Protocol.GPB,
                    "ProductSearch",
                    "2",
                    searchRequest.toByteArray(),
                    60L, BnCloudRequest.Priority.HIGH);
        }

        @Override
        protected final GpbSearch.SearchResultV2 binder_parseResponse(byte[] response) throws InvalidProtocolBufferException {
            return GpbSearch.SearchResultV2.parseFrom(response);
        }

        @Override
        protected final void main_processResponse(GpbSearch.SearchResultV2 searchResultV2) {
            Log.d(TAG, "SearchResultsHandler number of SearchResultV2 results obtained = " + searchResultV2.getTotal());
            List<com.bn.gpb.productinfo.v2.ProductInfo.ProductV2> finalProds = null;

            // A null items list or a total of zero leaves finalProds null; if every item is the
            // current product, for example total 1 with that one item's EAN equal to mEan, the
            // list ends up empty instead.
            if ((searchResultV2.getItemsList() != null) && searchResultV2.getTotal() > 0) {
                List<com.bn.gpb.productinfo.v2.ProductInfo.ProductV2> prods = searchResultV2.getItemsList();

                //Handling duplicates
                List<com.bn.gpb.productinfo.v2.ProductInfo.ProductV2> filteredProds = new ArrayList<com.bn.gpb.productinfo.v2.ProductInfo.ProductV2>(prods);
                // Items are copied into a mutable list because removal goes through the iterator;
                // for example EANs [A, B, C] with mEan B become [A, C]. Only entries equal to mEan
                // are removed, so other repeated EANs remain.
                Iterator<com.bn.gpb.productinfo.v2.ProductInfo.ProductV2> i = filteredProds.iterator();
                while (i.hasNext()) {
                    com.bn.gpb.productinfo.v2.ProductInfo.ProductV2 item = i.next();
                    if (item.getEan().equals(mEan)) {
                        i.remove();
                    }
                }
                // Wrapped as unmodifiable so the implementation cannot change the list it
                // receives.
                finalProds = Collections.unmodifiableList(filteredProds);
            }

            // Called whether or not any results were found.
            main_processResponseImpl(finalProds);
        }
        /**
         * Receives null when no results came back, otherwise the filtered list, which may be
         * empty.
         */
        protected abstract void main_processResponseImpl(List<com.bn.gpb.productinfo.v2.ProductInfo.ProductV2> products);
    }

    /**
     * This class is used to handle other ebooks in the same series from the cloud
     */
    public static abstract class MoreInSeriesExecutor extends CloudRequestExecutor<GpbSearch.SearchResultV2> {
        /**
         * Used both as the search text and as the product to remove from the results.
         */
        private final String mEan;
        private final int mLimit;

        public MoreInSeriesExecutor(IBnCloudRequestHandler cloudRequestHandler, final String ean, final int limit) {
            super(cloudRequestHandler);
            mEan = ean;
            mLimit = limit;
        }

        @Override
        protected final BnCloudRequest main_createRequest() {
            final GpbSearch.ProductSearchV2.Builder seriesReqBuilder = GpbSearch.ProductSearchV2.newBuilder();
            seriesReqBuilder.setCategoryId(0);
            seriesReqBuilder.setType(ProductInfo.ProductTypeV1.EBOOK);
            // The product's own EAN is the search text with search type SERIES_ID, so the series
            // is looked up by this EAN rather than by a series name.
            seriesReqBuilder.setSearchText(mEan);
            seriesReqBuilder.setSearch(com.bn.gpb.search.GpbSearch.SearchType.SERIES_ID);
            seriesReqBuilder.setLimit(mLimit);
            seriesReqBuilder.setSort(com.bn.gpb.search.GpbSearch.SortOrder.RELEVANCE);
            seriesReqBuilder.setOffset(0);

            final GpbSearch.ProductSearchV2 searchRequest = seriesReqBuilder.build();
            return new BnCloudRequest(
                    BnCloudRequest.Protocol.GPB,
                    "ProductSearch",
                    "2",
                    searchRequest.toByteArray(),
                    60L, BnCloudRequest.Priority.HIGH);
        }

        @Override
        protected final GpbSearch.SearchResultV2 binder_parseResponse(byte[] response) throws InvalidProtocolBufferException {
            return GpbSearch.SearchResultV2.parseFrom(response);
        }

        @Override
        protected final void main_processResponse(GpbSearch.SearchResultV2 searchResultV2) {
            Log.d(TAG, "SearchResultsHandler number of SearchResultV2 results obtained = " + searchResultV2.getTotal());
            List<com.bn.gpb.productinfo.v2.ProductInfo.ProductV2> finalProds = null;

            // Same filtering as MoreByAuthorExecutor: null when nothing came back, otherwise the
            // results without the product matching mEan.
            if ((searchResultV2.getItemsList() != null) && searchResultV2.getTotal() > 0) {
                List<com.bn.gpb.productinfo.v2.ProductInfo.ProductV2> prods = searchResultV2.getItemsList();

                //Handling duplicates
                List<com.bn.gpb.productinfo.v2.ProductInfo.ProductV2> filteredProds = new ArrayList<com.bn.gpb.productinfo.v2.ProductInfo.ProductV2>(prods);
                Iterator<com.bn.gpb.productinfo.v2.ProductInfo.ProductV2> i = filteredProds.iterator();
                while (i.hasNext()) {
                    com.bn.gpb.productinfo.v2.ProductInfo.ProductV2 item = i.next();
                    if (item.getEan().equals(mEan)) {
                        i.remove();
                    }
                }
                finalProds = Collections.unmodifiableList(filteredProds);
            }

            main_processResponseImpl(finalProds);
        }

        /**
         * Receives null when no results came back, otherwise the filtered, unmodifiable list,
         * which may be empty.
         */
        protected abstract void main_processResponseImpl(List<com.bn.gpb.productinfo.v2.ProductInfo.ProductV2> products);
    }

    /**
     * Customer Review Fields
     */
    public static final String[] CUSTOMER_REVIEW_PROJECTION = {
            "_id",
            "review_id",
            "header",
            "review",
            "rating",
            "author",
            "date",
            "is_nook_friend",
            "image_url",
    };
    /**
     * Indexes into CUSTOMER_REVIEW_PROJECTION: 2 is "header", 3 "review", 4 "rating", 5 "author",
     * 6 "date"; reordering the array requires updating these values.
     */
    public static final int CUSTOMER_REVIEW_INDEX_HEADLINE = 2;
    public static final int CUSTOMER_REVIEW_INDEX_REVIEW = 3;
    public static final int CUSTOMER_REVIEW_INDEX_RATING = 4;
    public static final int CUSTOMER_REVIEW_INDEX_POSTER = 5;
    public static final int CUSTOMER_REVIEW_INDEX_DATE = 6;

    /**
     * Editorial Review Fields
     */
    public static final String[] EDITORIAL_REVIEW_PROJECTION = {
            "_id",
            "author",
            "review"
    };

    /**
     * Indexes into EDITORIAL_REVIEW_PROJECTION: 1 is "author" and 2 is "review".
     */
    public static final int EDITORIAL_REVIEW_INDEX_SOURCE = 1;
    public static final int EDITORIAL_REVIEW_INDEX_REVIEW = 2;
}

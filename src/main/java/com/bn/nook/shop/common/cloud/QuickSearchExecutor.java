/*
 * Sends a QuickSearch cloud request built from a ShopQuery and writes both the parsed suggestion
 * result and any request error back onto that same query object, so the caller reads the outcome
 * from the query rather than from this executor; subclasses supply the remaining executor
 * callbacks.
 */
package com.bn.nook.shop.common.cloud;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.search.GpbSearch;
import com.bn.nook.shop.common.constants.ShopConstants;
import com.bn.nook.shop.common.util.ShopQuery;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

abstract public class QuickSearchExecutor extends CloudRequestExecutor<GpbSearch.QuickSearchResultV1> {
    private ShopQuery mQuery;

    protected QuickSearchExecutor(IBnCloudRequestHandler cloudRequestHandler, ShopQuery query) {
        super(cloudRequestHandler);

        mQuery = query;
    }

    @Override
    protected GpbSearch.QuickSearchResultV1 binder_parseResponse(byte[] response)
            throws InvalidProtocolBufferException {
        GpbSearch.QuickSearchResultV1 result = GpbSearch.QuickSearchResultV1.parseFrom(response);
        // The result is stored on the query as well as returned.
        mQuery.setResult(result);
        return result;
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        String query;

        // A null keyword is sent as an empty search text rather than omitted.
        if (mQuery.getKeyword() == null) {
            query = "";
        } else {
            query = mQuery.getKeyword().toLowerCase();
        }

        // A limit of 0 means unset: for example, getLimit() 0 sends MAX_SUGGESTIONS_PER_FETCH,
        // while 5 sends 5.
        GpbSearch.QuickSearchV1 request = GpbSearch.QuickSearchV1.newBuilder()
                .setSearchText(query)
                .setLimit(mQuery.getLimit() == 0 ? ShopConstants.MAX_SUGGESTIONS_PER_FETCH : mQuery.getLimit())
                .build();

        return new BnCloudRequest(
            BnCloudRequest.Protocol.GPB,
            "QuickSearch",
            "1",
            request.toByteArray(),
            20L,
            BnCloudRequest.Priority.DEFAULT
        );
    }

    @Override
    protected void main_processError(CloudRequestError cre) {
        // remember the error for the caller
        mQuery.setError(cre);
    }
}

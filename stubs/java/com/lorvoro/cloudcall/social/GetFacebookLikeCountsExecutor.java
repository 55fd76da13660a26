/*
 * Stand-in for the cloud call library (com.lorvoro.cloudcall.social): fetches whether the user
 * likes a product, which friends like it and how many people do.
 */
package com.lorvoro.cloudcall.social;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.community.CommunityRecommend;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public abstract class GetFacebookLikeCountsExecutor
        extends CloudRequestExecutor<CommunityRecommend.GetFacebookLikeCountsResponseV1> {
    private final String mEan;

    public GetFacebookLikeCountsExecutor(IBnCloudRequestHandler cloudRequestHandler, String ean) {
        super(cloudRequestHandler);
        mEan = ean;
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        CommunityRecommend.GetFacebookLikeCountsRequestV1 request = CommunityRecommend.GetFacebookLikeCountsRequestV1.newBuilder()
                .setEan(mEan)
                .build();
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetFacebookLikeCounts", "1",
                request.toByteArray(), 60L, BnCloudRequest.Priority.HIGH);
    }

    @Override
    protected CommunityRecommend.GetFacebookLikeCountsResponseV1 binder_parseResponse(byte[] response)
            throws InvalidProtocolBufferException {
        return CommunityRecommend.GetFacebookLikeCountsResponseV1.parseFrom(response);
    }
}

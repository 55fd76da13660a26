/*
 * Stand-in for the cloud call library (com.lorvoro.cloudcall.social): likes or unlikes a product
 * for the user's linked social account.
 */
package com.lorvoro.cloudcall.social;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.community.CommunityRecommend;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public abstract class FacebookLikeExecutor
        extends CloudRequestExecutor<CommunityRecommend.FacebookLikeResponseV1> {
    private final String mEan;
    private final boolean mUnlike;

    public FacebookLikeExecutor(IBnCloudRequestHandler cloudRequestHandler, String ean, boolean unlike) {
        super(cloudRequestHandler);
        mEan = ean;
        mUnlike = unlike;
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        CommunityRecommend.FacebookLikeRequestV1 request = CommunityRecommend.FacebookLikeRequestV1.newBuilder()
                .setEan(mEan)
                .setUnlike(mUnlike)
                .build();
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "FacebookLike", "1",
                request.toByteArray(), 60L, BnCloudRequest.Priority.HIGH);
    }

    @Override
    protected CommunityRecommend.FacebookLikeResponseV1 binder_parseResponse(byte[] response)
            throws InvalidProtocolBufferException {
        return CommunityRecommend.FacebookLikeResponseV1.parseFrom(response);
    }
}

/*
 * Stand-in for the platform widget library's ProductRatingBar: a rating bar that, when the user
 * changes it, submits the rating of its EAN to the shop cloud ("RateProduct" version 1) and tells
 * its listener whether that worked.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public class ProductRatingBar extends RatingBar implements RatingBar.OnRatingBarChangeListener {

    public interface OnProductRatingBarChangeListener {
        void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser);

        void onSubmitSuccess();

        void onSubmitFail();

        void onPreCloudFetch();
    }

    private IBnCloudRequestHandler mCloudRequestHandler;
    private String mEan;
    private String mComponent;
    private boolean mSubmitRatingOnChange;
    private OnProductRatingBarChangeListener mListener;

    public ProductRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnRatingBarChangeListener(this);
    }

    public ProductRatingBar setCloudRequestHandler(IBnCloudRequestHandler cloudRequestHandler) {
        mCloudRequestHandler = cloudRequestHandler;
        return this;
    }

    public ProductRatingBar setEan(String ean) {
        mEan = ean;
        return this;
    }

    /** The screen the rating is given on; it goes with the rating to the cloud. */
    public ProductRatingBar setComponent(String component) {
        mComponent = component;
        return this;
    }

    public ProductRatingBar setSubmitRatingOnChange(boolean submit) {
        mSubmitRatingOnChange = submit;
        return this;
    }

    public void setProductRatingBarChangeListener(OnProductRatingBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (mListener != null) {
            mListener.onRatingChanged(ratingBar, rating, fromUser);
        }
        if (fromUser && mSubmitRatingOnChange) {
            new SubmitRatingExecutor(Math.round(rating)).execute();
        }
    }

    private class SubmitRatingExecutor extends CloudRequestExecutor<GpbCommons.BasicResponse> {
        private final int mRating;

        SubmitRatingExecutor(int rating) {
            super(mCloudRequestHandler);
            mRating = rating;
        }

        @Override
        protected void main_pre() {
            if (mListener != null) {
                mListener.onPreCloudFetch();
            }
        }

        @Override
        protected BnCloudRequest main_createRequest() {
            ProductInfo.RateProductRequestV2 request = ProductInfo.RateProductRequestV2.newBuilder()
                    .setEan(mEan).setRating(mRating).setComponent(mComponent).build();
            return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "RateProduct", "1",
                    request.toByteArray(), 60L, BnCloudRequest.Priority.HIGH);
        }

        /** A refused rating (is_error) goes the error way. */
        @Override
        protected GpbCommons.BasicResponse binder_parseResponse(byte[] body)
                throws InvalidProtocolBufferException {
            GpbCommons.BasicResponse response = GpbCommons.BasicResponse.parseFrom(body);
            if (response.getIsError()) {
                throw new InvalidProtocolBufferException("rating refused");
            }
            return response;
        }

        @Override
        protected void main_processResponse(GpbCommons.BasicResponse response) {
            if (mListener != null) {
                mListener.onSubmitSuccess();
            }
        }

        @Override
        protected void main_processError(CloudRequestError error) {
            if (mListener != null) {
                mListener.onSubmitFail();
            }
        }
    }
}

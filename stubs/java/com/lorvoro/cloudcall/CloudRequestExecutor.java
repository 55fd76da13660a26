/*
 * Stand-in for the cloud call library (com.lorvoro.cloudcall): runs one cloud request. The
 * request is made on the main thread, the reply is parsed on the background thread that
 * answered it, and the outcome is handed back on the main thread.
 */
package com.lorvoro.cloudcall;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.GpbCommons;
import com.google.protobuf.InvalidProtocolBufferException;

public abstract class CloudRequestExecutor<T> {
    private static final String TAG = CloudRequestExecutor.class.getSimpleName();

    /**
     * How a request ended. The order is fixed: the values travel as ordinals.
     */
    public enum Resolution {
        SUCCESS,
        /** The request was not answered (status not OK: cancelled, or the handler shut down). */
        FAIL_RESPONSE_STATUS_NOT_OK,
        /** The cloud answered with an error reply. */
        FAIL_CLOUD_ERROR,
        /** The reply could not be parsed. */
        FAIL_PARSE,
        /** There was no cloud handler, or it refused the request. */
        FAIL_SERVICE_UNAVAILABLE,
        /** The request timed out on its way (not raised by the in-process cloud). */
        FAIL_TIMEOUT
    }

    private final IBnCloudRequestHandler mCloudRequestHandler;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected CloudRequestExecutor(IBnCloudRequestHandler cloudRequestHandler) {
        mCloudRequestHandler = cloudRequestHandler;
    }

    /**
     * Called on the main thread: runs main_pre and main_createRequest, then submits the request.
     * The outcome comes later, on the main thread, through main_processResponse or
     * main_processError, always followed by main_post.
     */
    public void execute() {
        main_pre();
        BnCloudRequest request = main_createRequest();

        if (mCloudRequestHandler == null) {
            deliver(null, new CloudRequestError(Resolution.FAIL_SERVICE_UNAVAILABLE, null));
            return;
        }
        try {
            mCloudRequestHandler.submitRequest(request, new IBnCloudCallbackHandler() {
                @Override
                public void handle(BnCloudRequestStatus status, byte[] responseBuf, byte[] errorBuf) {
                    binder_handle(status, responseBuf, errorBuf);
                }
            });
        } catch (RuntimeException e) {
            Log.w(TAG, "request not submitted", e);
            deliver(null, new CloudRequestError(Resolution.FAIL_SERVICE_UNAVAILABLE, null));
        }
    }

    private void binder_handle(BnCloudRequestStatus status, byte[] responseBuf, byte[] errorBuf) {
        if (!status.isOk()) {
            deliver(null, new CloudRequestError(Resolution.FAIL_RESPONSE_STATUS_NOT_OK, null));
        } else if (errorBuf != null) {
            String code = null;
            try {
                code = GpbCommons.Error.parseFrom(errorBuf).getErrorCode();
            } catch (InvalidProtocolBufferException e) {
                Log.w(TAG, "unreadable cloud error", e);
            }
            deliver(null, new CloudRequestError(Resolution.FAIL_CLOUD_ERROR, code));
        } else {
            T result;
            try {
                result = binder_parseResponse(responseBuf);
            } catch (Exception e) {
                // Also runtime failures of the subclass's own parsing and storing.
                Log.w(TAG, "reply not parsed", e);
                deliver(null, new CloudRequestError(Resolution.FAIL_PARSE, null));
                return;
            }
            deliver(result, null);
        }
    }

    private void deliver(final T result, final CloudRequestError error) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (error == null) {
                        main_processResponse(result);
                    } else {
                        main_processError(error);
                    }
                } finally {
                    main_post();
                }
            }
        });
    }

    protected void main_pre() {
    }

    protected abstract BnCloudRequest main_createRequest();

    /** Called on a background thread. */
    protected abstract T binder_parseResponse(byte[] response) throws InvalidProtocolBufferException;

    /** Called on the main thread with the parsed result, which may be null. */
    protected abstract void main_processResponse(T result);

    protected abstract void main_processError(CloudRequestError error);

    protected void main_post() {
    }
}

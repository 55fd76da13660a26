/*
 * Stand-in for the platform's shop cloud client (com.bn.cloud): the transport status of an
 * answered request.
 */
package com.bn.cloud;

public class BnCloudRequestStatus {
    static final BnCloudRequestStatus OK = new BnCloudRequestStatus(true);
    /** The request was cancelled, or the handler was shut down before it was answered. */
    static final BnCloudRequestStatus NOT_OK = new BnCloudRequestStatus(false);

    private final boolean mOk;

    private BnCloudRequestStatus(boolean ok) {
        mOk = ok;
    }

    public boolean isOk() {
        return mOk;
    }
}

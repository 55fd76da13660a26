/*
 * Stand-in for the platform's shop cloud client (com.bn.cloud): receives the answer of a request.
 */
package com.bn.cloud;

public interface IBnCloudCallbackHandler {
    /**
     * Called exactly once per submitted request, on a background thread. A non-null errorBuf holds
     * an encoded GpbCommons.Error; otherwise responseBuf holds the encoded response message.
     */
    void handle(BnCloudRequestStatus status, byte[] responseBuf, byte[] errorBuf);
}

/*
 * Stand-in for the platform's shop cloud client (com.bn.cloud): the live handle to the shop
 * cloud service.
 */
package com.bn.cloud;

public interface IBnCloudRequestHandler {
    /**
     * Submits the request. The callback is called exactly once, on a background thread (never the
     * caller's), also when the request is cancelled or the handler shut down.
     *
     * @return the request id, never 0
     */
    long submitRequest(BnCloudRequest request, IBnCloudCallbackHandler callback);

    void cancelRequest(long id);

    /** Releases the handle: requests not yet answered are answered with a not-OK status. */
    void shutdown();

    interface IUser {
        void bnCloudRequestHandlerReady(IBnCloudRequestHandler handler);

        void bnCloudRequestHandlerFailure();
    }
}

/*
 * Stand-in for the platform's raw GPB request client (com.bn.nook.util): sends commands to the
 * shop cloud without the executor library, through a handler of com.bn.cloud.
 */
package com.bn.nook.util;

import android.content.Context;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestManager;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.ServiceUnavailableException;

public class GPBRequestHelper {
    public interface GPBRequestHelperReadyListener {
        void onGPBRequestHelperReady();
    }

    private volatile IBnCloudRequestHandler mCloudRequestHandler;

    /**
     * Binds to the cloud service. The listener is called once when it is bound, on the main
     * thread.
     */
    public GPBRequestHelper(Context context, final GPBRequestHelperReadyListener listener) {
        try {
            BnCloudRequestManager.getRequestHandler(context, new IBnCloudRequestHandler.IUser() {
                @Override
                public void bnCloudRequestHandlerReady(IBnCloudRequestHandler handler) {
                    mCloudRequestHandler = handler;
                    listener.onGPBRequestHelperReady();
                }

                @Override
                public void bnCloudRequestHandlerFailure() {
                    // stays unbound: submit refuses
                }
            });
        } catch (ServiceUnavailableException e) {
            e.printStackTrace();
        }
    }

    public boolean ready() {
        return mCloudRequestHandler != null;
    }

    /**
     * Sends a command. The callback is called exactly once, on a background thread.
     *
     * @return the request id, never 0
     */
    public long submit(String command, String version, byte[] payload, IBnCloudCallbackHandler callback)
            throws ServiceUnavailableException {
        IBnCloudRequestHandler handler = mCloudRequestHandler;
        if (handler == null) {
            throw new ServiceUnavailableException("not bound to the cloud service");
        }
        return handler.submitRequest(new BnCloudRequest(BnCloudRequest.Protocol.GPB, command, version,
                payload, 20L, BnCloudRequest.Priority.DEFAULT), callback);
    }

    /** Cancels the request; its callback may still come, once. */
    public void cancel(long id) {
        IBnCloudRequestHandler handler = mCloudRequestHandler;
        if (handler != null) {
            handler.cancelRequest(id);
        }
    }
}

/*
 * Stand-in for the platform's shop cloud client (com.bn.cloud): hands out request handlers. The
 * device bound to a system cloud service; here the handler passes each request to the stand-in
 * shop cloud (com.bn.cloud.service.ShopCloudService) in the same process.
 */
package com.bn.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bn.cloud.service.ShopCloudService;

public class BnCloudRequestManager {
    private static final String TAG = BnCloudRequestManager.class.getSimpleName();

    private static volatile boolean sUnavailable;

    private BnCloudRequestManager() {
    }

    /** Test hook: from now on the cloud service cannot be bound, as when it is down (false: it can). */
    public static void setServiceUnavailable(boolean unavailable) {
        sUnavailable = unavailable;
    }

    /**
     * Binds to the cloud service. The user hears exactly once, later, on the main thread: with the
     * handler when the service is up, otherwise with a failure. When the service cannot be bound
     * at all, this throws and the user hears nothing.
     *
     * @return the handler, or null when the service could not be started
     */
    public static IBnCloudRequestHandler getRequestHandler(Context context,
            final IBnCloudRequestHandler.IUser user) throws ServiceUnavailableException {
        if (sUnavailable) {
            throw new ServiceUnavailableException("cloud service unavailable");
        }
        IBnCloudRequestHandler handler = null;
        try {
            handler = new InProcessRequestHandler(context.getApplicationContext(), ShopCloudService.getInstance());
        } catch (RuntimeException e) {
            Log.e(TAG, "shop cloud service did not start", e);
        }

        final IBnCloudRequestHandler readyHandler = handler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (readyHandler != null) {
                    user.bnCloudRequestHandlerReady(readyHandler);
                } else {
                    user.bnCloudRequestHandlerFailure();
                }
            }
        });
        return handler;
    }
}

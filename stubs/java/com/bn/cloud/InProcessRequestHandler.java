/*
 * Stand-in for the platform's shop cloud client (com.bn.cloud): the request handler. Each request
 * is answered by the stand-in shop cloud on a background thread of a shared executor, which then
 * calls the callback on that thread. While the device has no network, the cloud is not reached and
 * the request is answered with a NO_NETWORK error.
 */
package com.bn.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bn.cloud.service.ShopCloudService;
import com.bn.gpb.GpbCommons;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

class InProcessRequestHandler implements IBnCloudRequestHandler {
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "shop-cloud");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final AtomicLong sNextId = new AtomicLong(1);

    private static final byte[] NO_NETWORK = GpbCommons.Error.newBuilder().setErrorCode("NO_NETWORK")
            .setErrorText("no network connection").build().toByteArray();

    private final ConnectivityManager mConnectivity;
    private final ShopCloudService mService;

    /** Ids submitted and neither answered nor cancelled yet. */
    private final Set<Long> mPending = Collections.synchronizedSet(new HashSet<Long>());

    private volatile boolean mShutdown;

    InProcessRequestHandler(Context context, ShopCloudService service) {
        mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mService = service;
    }

    @Override
    public long submitRequest(final BnCloudRequest request, final IBnCloudCallbackHandler callback) {
        final long id = sNextId.getAndIncrement();
        NetworkInfo network = mConnectivity.getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        mPending.add(id);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A cancelled request, or one reached after shutdown, still gets its one callback.
                if (!mPending.remove(id) || mShutdown) {
                    callback.handle(BnCloudRequestStatus.NOT_OK, null, null);
                    return;
                }
                if (!online) {
                    callback.handle(BnCloudRequestStatus.OK, null, NO_NETWORK);
                    return;
                }
                ShopCloudService.Reply reply = mService.answer(request.getCommand(),
                        request.getVersion(), request.getPayload());
                callback.handle(BnCloudRequestStatus.OK, reply.getResponse(), reply.getError());
            }
        });
        return id;
    }

    @Override
    public void cancelRequest(long id) {
        mPending.remove(id);
    }

    @Override
    public void shutdown() {
        mShutdown = true;
    }
}

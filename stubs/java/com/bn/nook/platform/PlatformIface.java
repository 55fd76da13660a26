/*
 * Stand-in for the device platform's interface (device facts and the broadcast names of the
 * device's own services). Here it is a plain stand-in: not a demo unit, not a GOSSAMER build.
 */
package com.bn.nook.platform;

import android.content.Context;

public class PlatformIface {
    /** Device-build flag read by the shop provider's schema upgrade. */
    public static boolean GOSSAMER = false;

    private static final PlatformIface sImpl = new PlatformIface();

    /** The in-store service's session broadcast. */
    public final InStore InStoreConsts = new InStore();

    /** The download manager's broadcasts. */
    public final Download DownloadConsts = new Download();

    public static PlatformIface getImpl() {
        return sImpl;
    }

    public boolean isDemoMode(Context context) {
        return false;
    }

    public static class InStore {
        public final String ACTION_BN_INSTORE_SESSION_STATE_CHANGE =
                "com.bn.nook.intent.action.INSTORE_SESSION_STATE_CHANGE";
        /** int: SESSION_START or SESSION_STOP. */
        public final String EXTRA_BN_READINSTORE_SESSION_STATE =
                "com.bn.nook.intent.extra.INSTORE_SESSION_STATE";
        public final int SESSION_START = 1;
        public final int SESSION_STOP = 0;
        /** long. */
        public final String EXTRA_BN_READINSTORE_SESSIONID =
                "com.bn.nook.intent.extra.INSTORE_SESSION_ID";
        /** String holding a decimal int. */
        public final String EXTRA_BN_READINSTORE_STOREID =
                "com.bn.nook.intent.extra.INSTORE_STORE_ID";
    }

    public static class Download {
        public final String ACTION_BROADCAST_PROGRESS_FOR_EAN =
                "com.bn.nook.intent.action.DOWNLOAD_PROGRESS";
        public final String EXTRA_DOWNLOADING_EAN = "com.bn.nook.intent.extra.DOWNLOADING_EAN";
        /** int 0-100. */
        public final String EXTRA_DOWNLOADING_PERCENT =
                "com.bn.nook.intent.extra.DOWNLOADING_PERCENT";
        public final String ACTION_POST_DOWNLOAD_BROADCAST =
                "com.bn.nook.intent.action.DOWNLOAD_COMPLETE";
        public final String EXTRA_DOWNLOADED_EAN = "com.bn.nook.intent.extra.DOWNLOADED_EAN";
        public final String ACTION_BROADCAST_FAILED_DOWNLOAD =
                "com.bn.nook.intent.action.DOWNLOAD_FAILED";
        public final String EXTRA_FAILED_EAN = "com.bn.nook.intent.extra.FAILED_EAN";
        /** int. */
        public final String EXTRA_FAILED_STATUS = "com.bn.nook.intent.extra.FAILED_STATUS";
    }
}

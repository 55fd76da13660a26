/*
 * Stand-in for the platform's purchase/download/install listener: it names the EANs it follows and
 * is told of their state changes by PurchaseDownloadInstallManager, on the main thread.
 */
package com.bn.nook.model;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class PurchaseDownloadInstallCallback {
    private volatile Set<String> mInterested = Collections.emptySet();

    public abstract void onStateChanged(String ean, PdiState state);

    /**
     * Replaces the EANs this callback follows. Null and empty entries are left out.
     */
    public void setInterested(String... eans) {
        Set<String> interested = new HashSet<String>();
        if (eans != null) {
            for (String ean : eans) {
                if (!TextUtils.isEmpty(ean)) {
                    interested.add(ean);
                }
            }
        }
        mInterested = interested;
    }

    boolean isInterestedIn(String ean) {
        return mInterested.contains(ean);
    }
}

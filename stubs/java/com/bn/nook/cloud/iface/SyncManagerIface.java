/*
 * Stand-in for the platform's sync manager interface: the sync categories of the sync-event broadcast.
 */
package com.bn.nook.cloud.iface;

public interface SyncManagerIface {
    int SYNC_CATEGORY_LIBRARY = 1;
}

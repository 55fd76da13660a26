/*
 * Stand-in for the platform's network-validation client. The app only compares the state names
 * with the "extra_state" of the com.bn.nook.NV_INFO broadcast.
 */
package com.bn.nook.util;

public class NvClient {
    public enum NvState {
        RESOLVED__SUCCESS__REACHED_INTERNET,
        RESOLVED__FAILED,
        RESOLVED__ALTERNATIVE__REDIRECTED,
        RUNNING,
        IDLE
    }
}

/*
 * Stand-in for the device platform's interface (device facts and the broadcast names of the
 * device's own services). Here it is a plain stand-in: not a demo unit, not a GOSSAMER build.
 */
package com.bn.nook.platform;

public class PlatformIface {
    /** Device-build flag read by the shop provider's schema upgrade. */
    public static boolean GOSSAMER = false;
}

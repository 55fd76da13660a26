/*
 * Stand-in for the platform's core constants.
 */
package com.bn.nook.core;

public class Constants {
    /** Broadcast asking the shop to come to the front. */
    public static final String INTENT_LAUNCH_SHOP = "com.bn.nook.intent.action.LAUNCH_SHOP";
}

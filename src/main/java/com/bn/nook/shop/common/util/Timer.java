/*
 * Offers static start and stop hooks keyed by a string. Both bodies are empty, so calls record
 * nothing and sTimes is left untouched.
 */
package com.bn.nook.shop.common.util;

import java.util.HashMap;

public class Timer {
    public static HashMap<String, Long> sTimes;

    // Timing is disabled.
    public static void start(String key) {
    }

    public static void stop(String key) {
    }
}

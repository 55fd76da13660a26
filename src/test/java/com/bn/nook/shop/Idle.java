/*
 * until idles the main looper, tests the condition and sleeps 10 ms, failing with an
 * AssertionError after ten seconds; settle is until with a condition that turns true after 400 ms.
 */
package com.bn.nook.shop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Background work (AsyncTasks, cloud calls) runs on real threads under Robolectric; what it posts
 * to the main thread runs only when the main looper is idled. These run the main looper until a
 * condition holds.
 */
public final class Idle {
    private Idle() {
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after an idle, so work already posted has run before the
            // first check.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, so that background work started now can finish. */
    public static void settle() {
        long end = System.currentTimeMillis() + 400;
        // This ends after 400 ms, well before until's ten-second limit, so settle never fails.
        until(() -> System.currentTimeMillis() > end);
    }
}

/*
 * Drives screens the way the device would. start resolves an intent through the package manager,
 * limited to this app, builds the first matching activity and keeps its ActivityController, which
 * pauseAndResume and backTo need later. follow starts whatever a screen last asked to start, tap
 * injects a real touch at a view's centre, and text gathers the visible text under a view.
 */
package com.bn.nook.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts screens as Android does: an intent is resolved through the manifest's filters to this
 * app's activity, which is then created, started and resumed.
 */
public final class Screens {
    /**
     * Maps each started activity to its controller; only screens started through start can be
     * paused, resumed or finished by backTo.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> sControllers =
            new WeakHashMap<Activity, ActivityController<? extends Activity>>();

    private Screens() {
    }

    /** The launcher activity, started from MAIN/LAUNCHER. */
    public static Activity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(new Intent(intent).setPackage("com.bn.nook.shop"), 0);
        if (found.isEmpty()) {
            throw new AssertionError("no activity of the app for " + intent);
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // Recorded so that pauseAndResume and backTo can drive the same controller later.
            sControllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen the activity started last, started for real. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("nothing started from " + from);
        }
        return start(next);
    }

    /** The screen goes to the background (another screen covers it) and comes back. */
    public static void pauseAndResume(Activity screen) {
        // Looks up the controller recorded by start; a screen built some other way is not in the
        // map and fails here on a null.
        sControllers.get(screen).pause().stop();
        // Settling between stop and restart lets posted work run while the screen is stopped.
        Idle.settle();
        sControllers.get(screen).restart().resume();
    }

    /** The user goes back to the screen: the screens started over it finish and go away. */
    public static void backTo(Activity screen) {
        // mRoots lists the window roots in the order they were added, so a higher index means a
        // window opened over the screen.
        List<?> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mRoots");
        int below = windows.indexOf(screen.getWindow().getDecorView().getViewRootImpl());
        // Iterates over a copy of the entries while screens are being finished and destroyed.
        for (Map.Entry<Activity, ActivityController<? extends Activity>> over : new ArrayList<>(sControllers.entrySet())) {
            // Any screen whose window lies above the given one is finished and taken through
            // pause, stop and destroy.
            if (windows.indexOf(over.getKey().getWindow().getDecorView().getViewRootImpl()) > below) {
                over.getKey().finish();
                over.getValue().pause().stop().destroy();
            }
        }
    }

    /** A finger's tap at the middle of the view, sent to the window on top at that place on the screen, as the screen sends it. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Example: a view at screen position (100, 200) sized 80 by 40 is tapped at (140, 220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Injected as a screen event, so it goes to whichever window is on top at that point, not
        // straight to the view.
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A list shows the row pressed for a moment before it takes the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
    }

    /** The shown text of the view and its children, one line each. */
    public static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // Views that are not VISIBLE are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Whitespace-only text is dropped; other text is trimmed and ends with a newline.
            if (text != null && text.toString().trim().length() > 0) {
                sb.append(text.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}

/*
 * Drives the product details screen through the app's own launch path and reads back what its top
 * pane shows. intentFor captures the intent LaunchUtils sends, start runs it and lays the window
 * out, and open adds waitForPane so callers get a pane that has finished loading. Every read and
 * every tap first lays the window out again, then walks the view tree from top, so callers need no
 * layout step of their own.
 */
package com.bn.nook.shop.productdetails;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bn.nook.shop.Idle;
import com.bn.nook.shop.Screens;
import com.bn.nook.util.LaunchUtils;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens product details as the app does (LaunchUtils.launchDetailsActivity) and finds what the
 * screen shows.
 */
final class Details {
    private Details() {
    }

    /** The intent a tapped product sends. */
    static Intent intentFor(String ean, int type) {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is taken from the shadow's started activities rather than built here, so
        // tests carry exactly the extras the app puts in; getNextStartedActivity also removes it
        // from that queue.
        LaunchUtils.launchDetailsActivity(app, ean, type, 1);
        return shadowOf(app).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = cls.cast(Screens.start(intent));
        layout(activity);
        return activity;
    }

    /** Opens the product and waits until its pane has loaded. */
    static ProductDetailsActivity open(String ean, int type) {
        ProductDetailsActivity activity = start(ProductDetailsActivity.class, intentFor(ean, type));
        waitForPane(activity);
        return activity;
    }

    static void waitForPane(Activity activity) {
        // Polls until the top pane has a pd_progress view that is no longer VISIBLE; a pane
        // without that view keeps the loop waiting, as does a spinner still shown.
        Idle.until(() -> {
            layout(activity);
            View spinner = top(activity).findViewById(com.bn.nook.shop.R.id.pd_progress);
            return spinner != null && spinner.getVisibility() != View.VISIBLE;
        });
        // After the spinner hides, pending work is settled and the window laid out once more, so
        // views filled in by the load are measured before they are read.
        Idle.settle();
        layout(activity);
    }

    /** The pane on top. */
    static View top(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        ProductDetailsLayout layout = find(content, ProductDetailsLayout.class);
        // Without a ProductDetailsLayout, as on the load error screen, the content view itself is
        // the pane; otherwise it is the layout's current view, which after addPane is the pane
        // added last.
        return layout == null ? content : layout.getCurrentView();
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Exactly 600 by 1024 pixels is the size the tests' w600dp-h1024dp mdpi qualifiers give,
        // one dp being one pixel at mdpi, so views added since the last pass get bounds before
        // lookups and taps.
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 600, 1024);
    }

    /** The shown text views of the pane on top, in order. */
    static List<String> texts(Activity activity) {
        layout(activity);
        List<String> texts = new ArrayList<>();
        collect(top(activity), texts);
        return texts;
    }

    /** The shown view of the pane on top whose text is exactly the text. */
    static TextView shown(Activity activity, String text) {
        layout(activity);
        return findText(top(activity), text);
    }

    static void tap(Activity activity, String text) {
        Screens.backTo(activity);
        TextView view = shown(activity, text);
        if (view == null) {
            // The failure lists every shown text of the top pane, for example: no "Confirm" in
            // [Overview, Reviews, ...].
            throw new AssertionError("no \"" + text + "\" in " + texts(activity));
        }
        Screens.tap(view);
        Idle.settle();
    }

    private static void collect(View view, List<String> texts) {
        // This is a pre-order walk in which a hidden view prunes its whole subtree and empty texts
        // are skipped. Positions such as index 2 for a title therefore follow the order of views
        // in the tree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static TextView findText(View view, String text) {
        // Returns the first exact, case-sensitive match in the same order as collect, never
        // looking inside hidden subtrees.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the text searches, this ignores visibility and may return the view it starts from;
     * null when nothing in the tree is an instance of cls.
     */
    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

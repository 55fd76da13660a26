/*
 * Runs one screen of the app on the host and reports it. The intent is the launcher's
 * MAIN/LAUNCHER one unless system properties name a class or an action, with extras parsed from a
 * comma-separated list. The intent is resolved within this app like a real launch and the activity
 * is set up and settled. Its decor view is then laid out at 600 by 1024, its shown text printed
 * line by line and its drawing saved as a PNG.
 */
package com.bn.nook.shop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the README's start command: Robolectric creates the application from the
 * manifest (ShopApplication), then this starts the launcher activity, or the screen that
 * -Dshop.class / -Dshop.action with -Dshop.extras ("key=text,key:int=7,key:long=7") name.
 * It prints the screen's visible text and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String cls = System.getProperty("shop.class", "");
        String action = System.getProperty("shop.action", "");
        // A class name takes precedence over an action; a name without a dot is taken as a class
        // in the com.bn.nook.shop package.
        if (!cls.isEmpty()) {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                    cls.contains(".") ? cls : "com.bn.nook.shop." + cls);
        } else if (!action.isEmpty()) {
            intent = new Intent(action);
        }
        // Example: key:int=7 puts Integer 7 under key and key:long=7 puts Long 7. Each entry is
        // split at the first '=' only, so values may contain '='. An entry without '=' is skipped,
        // which covers the empty string the property defaults to.
        for (String extra : System.getProperty("shop.extras", "").split(",")) {
            String[] kv = extra.split("=", 2);
            if (kv.length < 2) {
                continue;
            }
            // The substring removes the 4 characters of :int (5 for :long) from the key.
            if (kv[0].endsWith(":int")) {
                intent.putExtra(kv[0].substring(0, kv[0].length() - 4), Integer.parseInt(kv[1]));
            } else if (kv[0].endsWith(":long")) {
                intent.putExtra(kv[0].substring(0, kv[0].length() - 5), Long.parseLong(kv[1]));
            } else {
                intent.putExtra(kv[0], kv[1]);
            }
        }
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent.setPackage("com.bn.nook.shop"), 0);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no activity for " + intent);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(target, intent).setup().get();
        Idle.settle();
        Idle.settle();

        View root = activity.getWindow().getDecorView();
        // 600 by 1024 pixels matches the w600dp-h1024dp qualifiers at mdpi, where one dp is one
        // pixel.
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 600, 1024);
        // A screen that finished itself while starting is marked as such, but it is still printed
        // and drawn.
        System.out.println("== " + target.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        printText(root);
        Bitmap bitmap = Bitmap.createBitmap(600, 1024, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // PNG is lossless, so the quality of 100 has no effect; the target folder must already
        // exist, because the file is opened directly.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    private static void printText(View view) {
        // isShown skips views that are hidden themselves or sit under a hidden parent.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Newlines inside a text become spaces, so each view prints as one line.
                System.out.println(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}

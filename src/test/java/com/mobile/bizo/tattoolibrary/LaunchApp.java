/*
 * Launches the manifest's launcher activity under Robolectric with native graphics, advances the
 * main looper for a set span, then draws the activity window and each dialog still showing into
 * one PNG. AppHost.start runs before the launch so the server is up when startup makes its first
 * calls. The looper loop comes before the drawing so that delayed posts and background results
 * have reached the screen.
 */
package com.mobile.bizo.tattoolibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: starts the replacement server (AppHost) and launches the manifest's launcher activity the way Android does, lets it run and writes a screenshot of the screen with the dialogs that show on it.
 * mvn -q test -Dtest=LaunchApp -Dscreenshot=out/launch.png [-Drun.millis=5000] [-Dconsent.geography=EEA]
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppHost.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is the one the launch intent names, and the intent is passed through,
        // so getIntent() inside the activity sees it; setup() takes the activity through create,
        // start, resume and visible.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Steps of 100 ms up to run.millis, default 3000 (5000 gives 50 steps); the short real
        // sleep lets worker threads progress and post back between steps.
        for (long t = 0, n = Long.getLong("run.millis", 3000); t < n; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        File out = new File(System.getProperty("screenshot", "target/screenshots/launch.png"));
        // getAbsoluteFile keeps a bare file name from yielding a null parent; mkdirs creates any
        // missing folders.
        out.getAbsoluteFile().getParentFile().mkdirs();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, 360x640 px under the mdpi qualifier.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The shown-dialog list can still hold dialogs dismissed since, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                canvas.save();
                // Each dialog is centred over the activity: a 300x200 dialog on 360x640 is offset
                // by (30, 220); save and restore keep one dialog's offset from adding to the next.
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}

package com.mobile.bizo.tattoolibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import com.mobile.bizo.common.OnboardingDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a user does: starts it from the launcher (after AppHost.start()) and taps through screens. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Starts the manifest's launcher activity with the given extras (may be null), like Android does. */
    public static ActivityController<? extends Activity> launch(Intent extras) throws Exception {
        AppHost.start();
        // A new process has no layers and no finished save waiting for an editor, but Robolectric keeps
        // MainActivity's statics between tests.
        MainActivity.savedTattoos.clear();
        MainActivity.pendingSaveResult = null;
        MainActivity.pendingSaveError = null;
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        idle(1000);
        return controller;
    }

    /** Lets the main looper run for millis of simulated time, giving background threads a moment too. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** The topmost dialog that is showing, or null. */
    public static Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog;
            }
        }
        return top;
    }

    /** Taps the view under root whose text is label (case-insensitive); fails if there is none. */
    public static void tap(View root, String label) throws InterruptedException {
        View view = find(root, label);
        if (view == null) {
            throw new AssertionError("no view with text " + label);
        }
        view.performClick();
        idle(300);
    }

    public static View find(View root, String label) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equalsIgnoreCase(label)
                && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Launches the app at first start and closes what it shows first (the onboarding pages by "OK", then the pro
     * offer by back) to reach the menu. The activity is a MainActivity.
     */
    public static ActivityController<? extends Activity> launchToMenu() throws Exception {
        ActivityController<? extends Activity> controller = launch(null);
        while (topDialog() instanceof OnboardingDialog) {
            tap(topDialog().getWindow().getDecorView(), "OK");
        }
        ProDialogFragment pro = awaitProDialog(controller.get());
        if (pro != null) {
            pro.getView().findViewById(R.id.menu_pro_back).performClick();
            idle(300);
        }
        return controller;
    }

    /** The pro dialog that is open, once its content (inflated in the background) shows; null if none is open. */
    public static ProDialogFragment awaitProDialog(Activity activity) throws InterruptedException {
        ProDialogFragment pro = (ProDialogFragment) ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.PRO_DIALOG.getTag());
        for (int i = 0; i < 100 && pro != null && (pro.getView() == null
                || pro.getView().findViewById(R.id.menu_pro_back) == null); i++) {
            Thread.sleep(50);
            idle(100);
        }
        return pro;
    }

    /**
     * From the menu: taps START, which in this app opens the tattoo chooser, taps its confirm button and submits
     * prompt in the prompt dialog; the photo source dialog then shows.
     */
    public static void startNewDesign(Activity activity, String prompt) throws Exception {
        tap(activity.getWindow().getDecorView(), "START");
        androidx.fragment.app.Fragment chooser = ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.TATTOO_CHOOSER.getTag());
        chooser.getView().findViewById(R.id.tattooChooser_confirmButton).performClick();
        idle(300);
        Dialog dialog = topDialog();
        ((TextView) dialog.findViewById(R.id.promptDialog_prompt)).setText(prompt);
        dialog.findViewById(android.R.id.button1).performClick();
        idle(300);
    }

    /**
     * A width x height PNG of one colour, registered with the content resolver as a picked photo's content Uri
     * (decoding it into the app's reused bitmaps needs @GraphicsMode(NATIVE)).
     */
    public static Uri registerPhoto(String name, int width, int height) {
        final byte[] png = png(width, height, Color.rgb(200, 150, 120));
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                new java.util.function.Supplier<java.io.InputStream>() {
                    @Override
                    public java.io.InputStream get() {
                        return new ByteArrayInputStream(png);
                    }
                });
        return uri;
    }

    /** A width x height PNG of one colour. */
    public static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Makes intents like this one resolvable, as when an app that handles them is installed. */
    public static void installHandler(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "com.example.handler.HandlerActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * With the photo source dialog showing: taps its gallery entry (with a picker app installed and storage
     * permission granted), leaves the activity for the picker and comes back with data as the picker's result
     * (RESULT_OK), then lets the photo load. Returns the picker intent the app started.
     */
    public static Intent pickFromGallery(ActivityController<? extends Activity> controller, Intent data)
            throws Exception {
        Activity activity = controller.get();
        installHandler(new Intent(Intent.ACTION_CHOOSER));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_MEDIA_IMAGES);
        topDialog().findViewById(R.id.menu_source_gallery_layout).performClick();
        idle(300);
        return returnWithResult(controller, data);
    }

    /** Leaves the activity for the activity it started for a result and comes back with data (RESULT_OK). */
    public static Intent returnWithResult(ActivityController<? extends Activity> controller, Intent data)
            throws Exception {
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) {
            throw new AssertionError("no activity started for a result");
        }
        controller.pause().stop().restart();
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data);
        controller.resume();
        idle(2000);
        return started.intent;
    }

    /**
     * From the menu, with the remote "simple_method_enabled" on (launch 1 stores "simple" as the default method):
     * START, a prompt and a width x height gallery photo open the classic simple editor, its tattoo layer the
     * half-transparent mask the prompt flow adds; its tutorial is skipped.
     */
    public static EffectSimpleFragment openSimpleEditor(ActivityController<? extends Activity> controller,
            int width, int height) throws Exception {
        AppHost.remote("simple_method_enabled", true);
        startNewDesign(controller.get(), "rose");
        pickFromGallery(controller, new Intent().setData(registerPhoto("simple", width, height)));
        androidx.fragment.app.FragmentManager fragments = ((androidx.fragment.app.FragmentActivity) controller.get())
                .getSupportFragmentManager();
        String tag = MainActivity.FragmentTag.EFFECT.getTag();
        for (int i = 0; i < 100 && !(fragments.findFragmentByTag(tag) instanceof EffectSimpleFragment); i++) {
            idle(100);
            Thread.sleep(20);
        }
        EffectSimpleFragment editor = (EffectSimpleFragment) fragments.findFragmentByTag(tag);
        tap(editor.getView(), "Skip");
        return editor;
    }

    /** The row of list whose text is label, scrolling the list to it; fails if there is none. */
    public static View listItem(androidx.recyclerview.widget.RecyclerView list, String label)
            throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(100);
            View item = find(list, label);
            if (item != null) {
                while (item.getParent() != list) {
                    item = (View) item.getParent();
                }
                return item;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** A finger dragged over view from (x0, y0) to (x1, y1). */
    public static void drag(View view, float x0, float y0, float x1, float y1) throws InterruptedException {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
        idle(300);
    }

    /**
     * From the menu: opens the simple editor on a photo and taps its Save count times (back from the share dialog in
     * between). The media store refuses the pictures, as it may on a device, so the app keeps each in its own
     * pictures folder, which its gallery lists. Returns the last save's share dialog. Needs @GraphicsMode(NATIVE).
     */
    public static ShareDialogFragment savePictures(ActivityController<? extends Activity> controller, int count)
            throws Exception {
        for (int id = 1; id <= count; id++) {
            shadowOf(controller.get().getContentResolver()).registerOutputStream(
                    Uri.parse(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id), new java.io.OutputStream() {
                        @Override
                        public void write(int b) throws java.io.IOException {
                            throw new java.io.IOException("refused");
                        }
                    });
        }
        View editor = openSimpleEditor(controller, 300, 200).getView();
        androidx.fragment.app.FragmentManager fragments = ((androidx.fragment.app.FragmentActivity) controller.get())
                .getSupportFragmentManager();
        ShareDialogFragment share = null;
        for (int i = 0; i < count; i++) {
            if (share != null) {
                share.getView().findViewById(R.id.share_back_container).performClick();
                idle(1000);
            }
            editor.findViewById(R.id.simple_effect_share_container).performClick();
            share = null;
            for (int j = 0; j < 100 && share == null; j++) {
                idle(100);
                Thread.sleep(20);
                share = (ShareDialogFragment) fragments.findFragmentByTag(MainActivity.FragmentTag.SHARE.getTag());
            }
        }
        return share;
    }

    /**
     * Launches the app to the menu while the replacement server serves config as the extra tattoos' config, which the
     * app's start-up update downloads (when downloads are on); afterwards the server serves none again.
     */
    public static ActivityController<? extends Activity> launchWithExtraTattoos(String config) throws Exception {
        String path = "/tattoo/extraTattoos/" + ExtraTattoosLoader.CONFIG_FILE;
        localserver.LocalServer server = AppHost.start();
        server.putFile(path, config);
        try {
            ActivityController<? extends Activity> controller = launchToMenu();
            java.io.File file = new java.io.File(AppConsts.getExtraTattoosDir(controller.get()), ExtraTattoosLoader.CONFIG_FILE);
            TattooLibraryApp app = (TattooLibraryApp) controller.get().getApplication();
            // Past the start-up delay, until the download ended and the catalogue reloaded in the background.
            for (int i = 0; i < 100 && (i < 10 || !file.exists() || app.getExtraTattoos().isConfigDownloadInProgress()
                    || app.getTattooStore().parsingThread != null); i++) {
                idle(100);
                Thread.sleep(50);
            }
            return controller;
        } finally {
            server.removeFile(path);
        }
    }
}

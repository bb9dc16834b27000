/*
 * Drives the AI generation flow end to end under Robolectric. Each test launches the app through
 * AppDriver, answers the gallery pick with a single-colour PNG, strokes a mask with the eraser,
 * sets a prompt and taps Generate, then checks what reached the local server and what the result
 * screen shows. One LocalServer is started once for the class and shared by every test, so setUp
 * resets its job-failure flag and recorded inputs before each one. The server answers on its own
 * threads, so waits go through waitFor, which alternates idling the main looper with real sleeps
 * until a condition holds or a deadline passes. Values set with AppHost.remote shape the free, ad
 * and share allowances in the later tests.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.inpaintinglibrary.InpaintingEffectView;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingGenerateTask;
import com.mobile.bizo.tattoolibrary.inpainting.InpaintingPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** AI generation from the AI editor and its checks, driven from the launcher. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class GenerateTattooTest {

    /**
     * The fill colour of the picked photo. near() compares pixels against it to tell untouched
     * areas from painted ones.
     */
    static final int PHOTO_COLOR = Color.rgb(200, 170, 150);
    static LocalServer server;
    ActivityController<? extends Activity> controller;
    FragmentActivity activity;

    /**
     * Runs once before any test. Every test then shares this server and its recorded state.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.start();
    }

    @Before
    public void setUp() throws Exception {
        // Reset per test: a test that sets failJobs would otherwise make later jobs fail. The
        // input counts asserted below (1 or 2) also assume an empty record.
        server.inference.failJobs = false;
        server.inference.inputs.clear();
        // Grants the storage and media-image permissions so the app can read the picked file and
        // save to the media store without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES");
    }

    /** Starts the app, passes the first-start dialogs, taps the first AI example and picks a photo in the gallery. */
    void openEditor() throws Exception {
        controller = AppDriver.launchToMenu();
        activity = (FragmentActivity) controller.get();
        // Tapping the first tile of the menu's examples grid starts the AI flow and leaves the
        // PHOTO_SOURCE dialog that is used below.
        RecyclerView grid = activity.findViewById(id("menu_examples_grid"));
        grid.getChildAt(0).performClick();
        AppDriver.idle(500);

        // A 400x300 photo of one colour, so any pixel the server changes can be told apart from
        // the photo by near().
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO_COLOR);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(activity.getCacheDir(), "photo.png");
        Files.write(file.toPath(), png.toByteArray());
        // Registers an app that resolves ACTION_CHOOSER, so tapping the gallery row starts an
        // activity the test can capture and answer.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), gallery);
        DialogFragment source = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PHOTO_SOURCE");
        source.getDialog().findViewById(id("menu_source_gallery_layout")).performClick();
        AppDriver.idle(300);
        // Takes the picker intent the app started and answers it with the file's Uri. Pausing
        // before the result and resuming after it mimics leaving for the gallery and coming back.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        controller.pause();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        controller.resume();
        // The EFFECT fragment appears only after the result is handled and the photo loads, so
        // this waits up to 10 s.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("EFFECT") != null, 10);
        View root = activity.getWindow().getDecorView();
        // The tutorial may be showing. Closing it only when it is present keeps the later taps on
        // the editor's controls.
        if (AppDriver.find(root, "Close") != null) {
            AppDriver.tap(root, "Close");
        }
    }

    /**
     * Resolves a view id by name at run time through Resources.getIdentifier. The result is 0 if
     * no id of that name exists.
     */
    int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** A stroke with the eraser across the middle of the photo: the marked area. */
    void drawMask() throws Exception {
        // Erase mode must be on, or the drag below would not mark an area.
        AppDriver.tap(activity.getWindow().getDecorView(), "Erase");
        View image = activity.findViewById(id("effect_image"));
        // Every event shares the down time t, and each move adds 20 ms and steps by (10, 7) px.
        // With the centre at (cx, cy), the stroke runs from (cx - 40, cy - 30) to (cx + 40, cy +
        // 26), so it passes through the centre. The test generateShowSaveAndGenerateAgain relies
        // on that when it expects the mask's centre to be white.
        long t = SystemClock.uptimeMillis();
        float x = image.getWidth() / 2f - 40;
        float y = image.getHeight() / 2f - 30;
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + i * 10, y + i * 7, 0));
        }
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + 80, y + 56, 0));
        AppDriver.idle(300);
        // Fails at once if the stroke marked nothing, so a later generate failure is not taken for
        // a mask problem.
        assertTrue(((InpaintingEffectView) image).hasSelection());
    }

    void setPrompt(String prompt) {
        ((EditText) activity.findViewById(id("effect_prompt"))).setText(prompt);
    }

    /** Taps Generate and waits (in real time: the server works on its own threads) for the result screen or a toast. */
    Fragment generate() throws Exception {
        // Clears the last toast so the wait below stops only on a toast raised by this tap.
        ShadowToast.reset();
        AppDriver.tap(activity.getWindow().getDecorView(), "Generate");
        // Ends on whichever comes first: the GENERATE fragment (success) or any toast (a check
        // refused, or the job failed). In the toast case the method returns null.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("GENERATE") != null
                || ShadowToast.getLatestToast() != null, 30);
        return activity.getSupportFragmentManager().findFragmentByTag("GENERATE");
    }

    static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        // The deadline is in wall-clock milliseconds; the 1000L forces long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before each pass, so one that already holds returns at once. On
        // timeout the method simply returns, and the caller's own assertion reports the failure.
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Idling runs the main looper's queued work, such as results posted from the server's
            // threads. The sleep gives those threads real time to progress.
            AppDriver.idle(100);
            Thread.sleep(50);
        }
    }

    static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Sums the absolute RGB differences and ignores alpha. For example, (200,170,150) against
     * (210,175,150) gives 10 + 5 + 0 = 15, which is under 30 and so counts as near.
     */
    static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 30;
    }

    int count(Uri uri) {
        // Returns the row count, or -1 when the resolver gives no cursor. The cursor is closed
        // before returning.
        android.database.Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
        if (c == null) return -1;
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void generateShowSaveAndGenerateAgain() throws Exception {
        openEditor();
        drawMask();
        setPrompt("blue dragon");
        Fragment result = generate();
        // The message includes the latest toast, which explains why no result screen appeared.
        assertNotNull("no result screen; toast " + ShadowToast.getTextOfLatestToast(), result);

        // The server got the user's photo, the drawn mask and the prompt.
        assertEquals(1, server.inference.inputs.size());
        // Exactly one job ran, so the map's first value is its input.
        JSONObject input = server.inference.inputs.values().iterator().next();
        assertTrue(input.getString("prompt"), input.getString("prompt").contains("blue dragon"));
        Bitmap image = decode(input.getString("image"));
        Bitmap mask = decode(input.getString("mask"));
        assertTrue(near(PHOTO_COLOR, image.getPixel(image.getWidth() / 2, image.getHeight() / 2)));
        // OR-ing in 0xff000000 forces full alpha, so only RGB is compared. The mask must be white
        // at the centre, where the stroke passed, and black at (2, 2), far from it.
        assertEquals(Color.WHITE, mask.getPixel(mask.getWidth() / 2, mask.getHeight() / 2) | 0xff000000);
        assertEquals(Color.BLACK, mask.getPixel(2, 2) | 0xff000000);

        // The results shown are painted inside the mask only.
        Parcelable[] uris = result.getArguments().getParcelableArray("photosUris");
        // The result screen holds one Uri per output the job asked for.
        assertEquals(input.getInt("num_outputs"), uris.length);
        byte[] bytes = Files.readAllBytes(new File(((Uri) uris[0]).getPath()).toPath());
        Bitmap painted = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Outside the mask the result keeps the photo colour. Inside it, at least one pixel of a
        // 16-pixel run across the centre must differ.
        assertTrue(near(PHOTO_COLOR, painted.getPixel(2, 2)));
        boolean changed = false;
        for (int x = painted.getWidth() / 2 - 8; x < painted.getWidth() / 2 + 8; x++) {
            changed |= !near(PHOTO_COLOR, painted.getPixel(x, painted.getHeight() / 2));
        }
        assertTrue("nothing painted in the marked area", changed);

        // Save: the result goes to the media store and the share dialog opens.
        activity.findViewById(id("result_save")).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SHARE") != null, 10);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SHARE"));
        // Saving adds exactly one image to the external media store.
        assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        // Dismisses every dialog fragment, SHARE included, so the later taps reach the result
        // screen.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
            }
        }
        AppDriver.idle(300);

        // Generate again: a second job with another seed, its results shown.
        AppDriver.idle(1000); // the editor ignores a generate within 1 s of the last one
        activity.findViewById(id("result_refresh")).performClick();
        // Waits for both the second recorded input and a result screen. The GENERATE fragment may
        // still be the one from the first job, so the input count is what proves the second job
        // ran.
        waitFor(() -> server.inference.inputs.size() == 2
                && activity.getSupportFragmentManager().findFragmentByTag("GENERATE") != null, 30);
        assertEquals("toast " + ShadowToast.getTextOfLatestToast(), 2, server.inference.inputs.size());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GENERATE"));
        long[] seeds = new long[2];
        int n = 0;
        // Map order does not matter here, since only the inequality of the two seeds is checked.
        for (JSONObject each : server.inference.inputs.values()) {
            seeds[n++] = each.getLong("seed");
        }
        assertNotEquals(seeds[0], seeds[1]);
    }

    /** Save on the first result, then Next before the save has ended: the saved result stays with the first photo. */
    @Test
    public void resultSavedWhileBrowsingStaysWithItsPhoto() throws Exception {
        openEditor();
        drawMask();
        assertNotNull("no result screen; toast " + ShadowToast.getTextOfLatestToast(), generate());
        TextView save = activity.findViewById(id("result_save"));
        save.performClick();
        // Next is tapped before the save ends, so the save must finish for the first result while
        // the second is shown. The shown page's button then still reads save, and going back shows
        // saved.
        activity.findViewById(id("result_next")).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SHARE") != null, 10);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SHARE"));
        assertEquals(text("generate_save"), save.getText().toString());
        activity.findViewById(id("result_prev")).performClick();
        AppDriver.idle(300);
        assertEquals(text("generate_saved"), save.getText().toString());
    }

    /**
     * The user leaves while the job runs and Android destroys the activity (its state kept); the job ends
     * meanwhile. When the user comes back, the restored activity shows that job's results, submitting none.
     */
    @Test
    public void generationFinishedWhileAwayShowsOnReturn() throws Exception {
        openEditor();
        drawMask();
        AppDriver.tap(activity.getWindow().getDecorView(), "Generate");
        // Waits until the task records a running job id, so the job is already on the server
        // before the activity goes away.
        waitFor(() -> InpaintingGenerateTask.getRunningJobId(activity) != null, 20);
        Bundle state = new Bundle();
        // A full teardown with saved state, as when the system destroys a backgrounded activity.
        controller.pause().stop().saveInstanceState(state).destroy();
        // Read through the application context because the activity is destroyed. The wait ends
        // once the finished job's Uris have been stored.
        waitFor(() -> !InpaintingGenerateTask.getRunningJobResults(RuntimeEnvironment.getApplication()).uris.isEmpty(), 30);
        Object[] stored = InpaintingGenerateTask.getRunningJobResults(RuntimeEnvironment.getApplication()).uris.toArray();
        assertTrue("the finished job's results were not kept", stored.length > 0);

        // A new activity of the same class and intent, created from the saved bundle, as when the
        // user returns.
        activity = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("GENERATE") != null, 10);

        Fragment result = activity.getSupportFragmentManager().findFragmentByTag("GENERATE");
        assertNotNull("no result screen; toast " + ShadowToast.getTextOfLatestToast(), result);
        // The restored screen shows exactly the stored Uris in the same order. An input count
        // still at 1 shows that no new job was submitted.
        assertArrayEquals(stored, result.getArguments().getParcelableArray("photosUris"));
        assertEquals(1, server.inference.inputs.size());
    }

    String text(String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    @Test
    public void reportAndFeedbackReachTheServer() throws Exception {
        openEditor();
        drawMask();
        assertNotNull(generate());
        // The inputs map is keyed by job, and server.feedback uses the same keys.
        String firstJob = server.inference.inputs.keySet().iterator().next();

        // Report (feedback still open): the job's input and results are uploaded.
        activity.findViewById(id("result_report")).performClick();
        AppDriver.idle(300);
        AlertDialog report = (AlertDialog) AppDriver.topDialog();
        // The reasons list is found by walking the dialog's view tree.
        ListView reasons = findList(report.getWindow().getDecorView());
        reasons.setItemChecked(0, true);
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.feedback.containsKey(firstJob), 10);
        assertEquals(3, server.feedback.get(firstJob).length); // lastJobInput.json + 2 results
        // A second report of the same job only toasts.
        activity.findViewById(id("result_report")).performClick();
        assertEquals(text("result_report_already_reported"), ShadowToast.getTextOfLatestToast());

        // Bad feedback on a new result, after seeing the last one: uploaded too.
        AppDriver.idle(1000); // the editor ignores a generate within 1 s of the last one
        activity.findViewById(id("result_refresh")).performClick();
        waitFor(() -> server.inference.inputs.size() == 2
                && activity.getSupportFragmentManager().findFragmentByTag("GENERATE") != null, 30);
        // The bad-feedback button is expected to be shown once the last result is on screen.
        activity.findViewById(id("result_next")).performClick();
        AppDriver.idle(300);
        View bad = activity.findViewById(id("result_feedback_bad"));
        assertTrue(bad.isShown());
        bad.performClick();
        AppDriver.idle(300);
        ((AlertDialog) AppDriver.topDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A second feedback entry, for the second job.
        waitFor(() -> server.feedback.size() == 2, 10);
        assertEquals(2, server.feedback.size());
    }

    static ListView findList(View view) {
        // A depth-first search that includes the view itself and returns the first ListView found,
        // or null if there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void emptyPromptNoMarkedAreaAndFailedJobAreReported() throws Exception {
        openEditor();
        setPrompt("");
        // Checked in this order: an empty prompt, then a prompt with no marked area. Each ends in
        // its own toast, and neither submits a job.
        assertNull(generate());
        assertEquals(text("generate_prompt_empty"), ShadowToast.getTextOfLatestToast());

        setPrompt("rose");
        assertNull(generate());
        assertEquals(text("generate_selection_empty"), ShadowToast.getTextOfLatestToast());
        assertTrue(server.inference.inputs.isEmpty());

        drawMask();
        // With the server failing jobs, the job is still submitted (inputs not empty), but it ends
        // in the error toast and no result screen.
        server.inference.failJobs = true;
        assertNull(generate());
        assertEquals(text("inp_effect_generate_error"), ShadowToast.getTextOfLatestToast());
        assertFalse(server.inference.inputs.isEmpty());
    }

    /** The unlock dialog's view tree, asserting it is open. */
    View unlockDialog() {
        Dialog top = AppDriver.topDialog();
        assertNotNull("no unlock dialog", top);
        View root = top.getWindow().getDecorView();
        assertNotNull(AppDriver.find(root, text("generate_unlock_dialog_title")));
        return root;
    }

    /** Taps the unlock dialog's row (the text's parent takes the click) with the text of the string resource. */
    void tapRow(String name) throws Exception {
        ((View) AppDriver.find(unlockDialog(), text(name)).getParent()).performClick();
        // Idles so the row's click handler and any dialog change run before the caller asserts.
        AppDriver.idle(300);
    }

    /**
     * The one free generation used, the next shows the unlock dialog (no share row: the share limit is 0).
     * Its ad row finds no ad (the rewarded stand-in has no fill) and says so; its pro row opens the pro offer, which
     * closed unpaid unlocks nothing: generate still asks.
     */
    @Test
    public void usedFreeAllowanceOffersAdAndPro() throws Exception {
        // One free generation and an ad unit id set. The first generate uses the free one.
        AppHost.remote("generates_free_count", 1L);
        AppHost.remote("generate_ad_id", "generate-unit");
        openEditor();
        drawMask();
        assertNotNull(generate());
        AppDriver.idle(1000); // the editor ignores a generate within 1 s of the last one
        // Refresh is the second generate, beyond the free count, so the unlock dialog opens
        // instead of a job.
        activity.findViewById(id("result_refresh")).performClick();
        AppDriver.idle(500);
        View dialog = unlockDialog();
        assertNull(AppDriver.find(dialog, text("generate_unlock_dialog_share")));

        ShadowToast.reset();
        tapRow("generate_unlock_dialog_ad");
        // With no ad filled, the ad row toasts, unlocks nothing and closes the dialog.
        assertEquals(text("generate_unlock_ad_not_available"), ShadowToast.getTextOfLatestToast());
        assertFalse(InpaintingPrefs.isGenerateAdUnlocked(activity));
        assertNull(AppDriver.topDialog());

        // Generate again reopens the unlock dialog because nothing was unlocked.
        AppDriver.tap(activity.getWindow().getDecorView(), "Generate");
        tapRow("generate_unlock_dialog_pro");
        ProDialogFragment pro = AppDriver.awaitProDialog(activity);
        assertNotNull("pro offer shown", pro);
        pro.getView().findViewById(R.id.menu_pro_back).performClick();
        AppDriver.idle(300);
        // Backing out of the pro offer unpaid leaves the app non-pro, so the following generate
        // still asks.
        assertFalse(AppConsts.isProVersion(activity));
        AppDriver.tap(activity.getWindow().getDecorView(), "Generate");
        unlockDialog();
        // Only the first, free job reached the server.
        assertEquals(1, server.inference.inputs.size());
    }

    /**
     * With no free generation and a share limit of 1, the dialog offers sharing the app; coming back from the
     * share (cancelled: the result is not checked) unlocks one generation, which runs. That used the share allowance.
     */
    @Test
    public void sharingTheAppUnlocksOneGeneration() throws Exception {
        // No free generation, with a share limit of 1, so the first Generate already opens the
        // unlock dialog.
        AppHost.remote("generates_free_count", 0L);
        AppHost.remote("generates_share_limit", 1L);
        openEditor();
        drawMask();
        AppDriver.installHandler(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        AppDriver.tap(activity.getWindow().getDecorView(), "Generate");
        // The loop has no body: each call removes one queued start-for-result, so the next one
        // taken after the tap is the share intent.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the gallery picker's start, answered already
        }
        tapRow("generate_unlock_dialog_share");
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        // The share is started for a result with this request code.
        assertEquals(470, share.requestCode);
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertTrue(server.inference.inputs.isEmpty());

        // The activity is brought back through stop and restart, then gets the result before
        // resuming. The result is cancelled with no data, yet the generation is unlocked.
        controller.pause().stop().restart();
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        assertTrue(InpaintingPrefs.isGenerateShareUnlocked(activity));
        controller.resume();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("GENERATE") != null, 30);
        assertNotNull("no result screen; toast " + ShadowToast.getTextOfLatestToast(),
                activity.getSupportFragmentManager().findFragmentByTag("GENERATE"));
        assertEquals(1, server.inference.inputs.size());
        // Running the job used up the share unlock.
        assertFalse(InpaintingPrefs.isGenerateShareUnlocked(activity));

        AppDriver.idle(1000);
        activity.findViewById(id("result_refresh")).performClick();
        AppDriver.idle(500);
        // The one share allowed by the limit is spent, so the dialog no longer offers a share row.
        assertNull(AppDriver.find(unlockDialog(), text("generate_unlock_dialog_share")));
    }
}

/*
 * Drives the sketch feature end to end from the launcher, against one shared local server whose
 * inference part records each job's JSON input and can be set to fail jobs. Each test calls
 * openSketchPrompt first, because it stores the controller and activity that generate, id and the
 * assertions read. generate types a prompt, taps Generate and polls until a result fragment or a
 * toast appears or 30 s pass. The log checks read only messages logged under the tag "test".
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** A sketch from a prompt alone and its check, driven from the launcher. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SketchTattooTest {

    /**
     * Started once for the whole class and shared by every test, so it keeps jobs from earlier
     * tests unless setUp resets it.
     */
    static LocalServer server;
    ActivityController<? extends Activity> controller;
    FragmentActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.start();
    }

    /**
     * Runs before each test so that a failing switch or recorded inputs from an earlier test
     * cannot break checks like assertEquals(1, inputs.size()).
     */
    @Before
    public void setUp() throws Exception {
        server.inference.failJobs = false;
        server.inference.inputs.clear();
    }

    /**
     * Must run before generate or id, since both read the activity field that only this method
     * sets.
     */
    void openSketchPrompt() throws Exception {
        controller = AppDriver.launchToMenu();
        activity = (FragmentActivity) controller.get();
        CatalogueTest.tile(CatalogueTest.openChooser(activity), "sketch").performClick();
        AppDriver.idle(500);
        // generate looks up the same tag and calls getView on the result, so without this fragment
        // it would fail with a null fragment.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SKETCH_PROMPT_INPUT"));
    }

    Fragment generate(String prompt) throws Exception {
        View root = activity.getSupportFragmentManager().findFragmentByTag("SKETCH_PROMPT_INPUT").getView();
        findEditText(root).setText(prompt);
        // Cleared so that the loop below stops only on a toast raised by this tap, not on one left
        // from an earlier step.
        ShadowToast.reset();
        AppDriver.tap(root, "Generate");
        // Waits up to 30000 ms and stops early on either outcome, the result fragment or any
        // toast, so a refused prompt returns quickly.
        long end = System.currentTimeMillis() + 30000;
        while (activity.getSupportFragmentManager().findFragmentByTag("SKETCH_RESULT") == null
                && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            AppDriver.idle(100);
            Thread.sleep(50);
        }
        // Null when only a toast appeared or the time ran out; callers tell these apart by the
        // toast text.
        return activity.getSupportFragmentManager().findFragmentByTag("SKETCH_RESULT");
    }

    /**
     * Searches depth first and returns the first EditText in child order, or null when the tree
     * holds none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Resolves an id resource by name at run time; getIdentifier returns 0 when the name is
     * unknown.
     */
    int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    @Test
    public void sketchFromPromptIsSavedAndUsed() throws Exception {
        openSketchPrompt();
        Fragment result = generate("koi fish");
        assertNotNull("no sketch result; toast " + ShadowToast.getTextOfLatestToast(), result);

        // Text to image: the prompt and a blank 8x8 image; the result is painted over the whole area.
        assertEquals(1, server.inference.inputs.size());
        // Exactly one job was recorded, so the first value is that job's input.
        JSONObject input = server.inference.inputs.values().iterator().next();
        assertTrue(input.getString("prompt").contains("koi fish"));
        // The first Uri in the result's arguments is read straight from disk, so the saved copy
        // can be compared byte for byte later.
        Uri first = (Uri) result.getArguments().getParcelableArray("photosUris")[0];
        byte[] bytes = Files.readAllBytes(new File(first.getPath()).toPath());
        Bitmap sketch = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(input.getInt("width"), sketch.getWidth());
        // Counts a middle-row pixel as painted when R+G+B is under 700: white (765) is not
        // painted, black (0) is. The check needs some of the row painted but not all of it, so
        // both a blank result and a fully covered one fail.
        int painted = 0;
        for (int x = 0; x < sketch.getWidth(); x++) {
            int pixel = sketch.getPixel(x, sketch.getHeight() / 2);
            painted += Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 700 ? 1 : 0;
        }
        assertTrue(painted > 0 && painted < sketch.getWidth());

        // Save: a copy in the custom tattoos; then use it: the photo source for a new design opens with it.
        activity.findViewById(id("sketchGenerateResult_save")).performClick();
        AppDriver.idle(300);
        // Takes the first listed file, so the byte comparison holds only if the save left a single
        // file in that directory.
        File saved = PicturesManager.getCustomTattoosDir(activity).listFiles()[0];
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(saved.toPath())));
        activity.findViewById(id("sketchGenerateResult_try")).performClick();
        AppDriver.idle(500);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PHOTO_SOURCE"));
        // The pending tattoo must be the saved copy, not the generated file that was shown first.
        assertEquals(saved, ((FilePicture) MainActivity.getPendingTattoo()).getFile());
    }

    @Test
    public void emptyPromptIsRefused() throws Exception {
        openSketchPrompt();
        // An empty prompt ends generate on the refusal toast, with no result fragment.
        assertNull(generate(""));
        assertEquals(activity.getString(activity.getResources().getIdentifier("generate_prompt_empty", "string",
                activity.getPackageName())), ShadowToast.getTextOfLatestToast());
        // The refusal happens before any job reaches the server.
        assertTrue(server.inference.inputs.isEmpty());
    }

    /**
     * Past the free sketches, the unlock dialog's share row shares the app for a result (with no app to share
     * with, it says so); coming back from the share, the sketch generates.
     */
    @Test
    public void sharingTheAppUnlocksASketch() throws Exception {
        // With no free sketches and a share limit of 1, Generate opens the unlock dialog instead
        // of starting a job.
        AppHost.remote("generates_free_count", 0L);
        AppHost.remote("generates_share_limit", 1L);
        openSketchPrompt();
        View root = activity.getSupportFragmentManager().findFragmentByTag("SKETCH_PROMPT_INPUT").getView();
        findEditText(root).setText("koi fish");
        String share = activity.getString(R.string.generate_unlock_dialog_share);
        AppDriver.tap(root, "Generate");
        ((View) AppDriver.find(AppDriver.topDialog().getWindow().getDecorView(), share).getParent()).performClick();
        // No activity handles the share intent yet, so the share row only shows the not-found
        // toast.
        assertEquals(activity.getString(R.string.share_app_not_found), ShadowToast.getTextOfLatestToast());

        // Registers a handler for plain-text sends, so the second share can start.
        AppDriver.installHandler(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        AppDriver.idle(1000); // a generate within 1 s of the last one is ignored
        AppDriver.tap(root, "Generate");
        ((View) AppDriver.find(AppDriver.topDialog().getWindow().getDecorView(), share).getParent()).performClick();
        // The intent started for a result must be the send, and returning from it lets the
        // generation run.
        assertEquals(Intent.ACTION_SEND, AppDriver.returnWithResult(controller, null).getAction());
        GenerateTattooTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SKETCH_RESULT") != null, 30);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SKETCH_RESULT"));
        // A single recorded input shows that the refused first attempt sent no job.
        assertEquals(1, server.inference.inputs.size());
    }

    /** Language identification finds no language, so the web fallback translates; the server gets its answer. */
    @Test
    public void unidentifiedPromptGoesThroughTheWebFallback() throws Exception {
        openSketchPrompt();
        assertNotNull(generate("smok ognisty"));
        // The logged output equals the source, and the server prompt contains that same text.
        assertTrue(logged("translation src=smok ognisty, output=smok ognisty"));
        assertTrue(server.inference.inputs.values().iterator().next().getString("prompt").contains("smok ognisty"));
    }

    /** At start the app prepares the translation model for the device language (and preloads the sketch model). */
    @Test
    public void modelsArePreparedAtStart() throws Exception {
        // Launched with a null argument instead of to the menu; the waits give the start-up work
        // time to write its log line.
        AppDriver.launch(null);
        AppDriver.idle(6000);
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5000 ms more after the 6000 ms idle, and stops as soon as the line
        // appears.
        while (!prepared() && System.currentTimeMillis() < end) {
            AppDriver.idle(100);
            Thread.sleep(50);
        }
        assertTrue(prepared());
    }

    static boolean prepared() {
        return logged("Translation model prepared for lang");
    }

    /**
     * True when any message under the tag "test" begins with start; matching on the prefix lets
     * prepared ignore the language that follows it.
     */
    static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("test")) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}

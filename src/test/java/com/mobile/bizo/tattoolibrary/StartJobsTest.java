/*
 * Walks the app's start path through MainActivity as a user would. It covers launching with the
 * onboarding and consent dialogs, the home screen's example grid and category filter, and picking
 * a gallery or camera photo into the AI editor. It also restores an editing session after the
 * activity is rebuilt from parcelled state. Each test launches its own activity through AppDriver,
 * and the private helpers find fragments by FragmentTag and collect the example tiles that are
 * actually visible. Photos are made with known sizes, so the editor's base bitmap is checked by
 * aspect ratio rather than by pixels.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.OnboardingDialog;
import com.mobile.bizo.common.ProStatus;
import com.mobile.bizo.inpaintinglibrary.InpaintingEffectFragment;
import com.mobile.bizo.inpaintinglibrary.InpaintingMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start path, driven from the launcher as a user does. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartJobsTest {

    /**
     * Every test here launches MainActivity, so this cast holds.
     */
    private static MainActivity main(ActivityController<? extends Activity> controller) {
        return (MainActivity) controller.get();
    }

    /**
     * Fragments are added under their FragmentTag strings; returns null when none is present.
     */
    private static Fragment fragment(MainActivity activity, MainActivity.FragmentTag tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag.getTag());
    }

    /** The example tiles that the grid's own layout puts on screen, by example name. */
    private static Map<String, View> shownExamples(MenuExamplesFragment menu) {
        RecyclerView grid = menu.getView().findViewById(R.id.menu_examples_grid);
        Map<String, View> tiles = new LinkedHashMap<String, View>();
        // Walks only the attached child views, so items the RecyclerView has not laid out are
        // never seen; each child is mapped back to its adapter item by position.
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object item = menu.adapter.items.get(grid.getChildAdapterPosition(grid.getChildAt(i)));
            // Non-example items, such as headers, are skipped, and so are children that are laid
            // out but clipped off screen.
            if (item instanceof MenuExamplesFragment.ExampleItem && onScreen(grid.getChildAt(i))) {
                // Keys are picture names, and the LinkedHashMap keeps screen order, so the first
                // entry is the first visible tile; a repeated name keeps its first place but takes
                // the later view.
                tiles.put(((MenuExamplesFragment.ExampleItem) item).picture.getName(), grid.getChildAt(i));
            }
        }
        return tiles;
    }

    private static boolean onScreen(View view) {
        // getGlobalVisibleRect is false when no part of the view is visible, so off-screen views
        // count as hidden; a null view also counts as hidden.
        return view != null && view.getGlobalVisibleRect(new Rect());
    }

    /** The home screen lists the bundled AI examples, the category filter narrows them, START opens the chooser. */
    @Test
    public void homeShowsExamplesAndFiltersThemByCategory() throws Exception {
        MainActivity activity = main(AppDriver.launchToMenu());
        Fragment menuFragment = fragment(activity, MainActivity.FragmentTag.MENU);
        assertTrue(menuFragment instanceof MenuExamplesFragment);
        MenuExamplesFragment menu = (MenuExamplesFragment) menuFragment;
        Set<String> all = shownExamples(menu).keySet();
        // Uses containsAll rather than equality, so other visible examples do not fail it; the
        // set's text becomes the failure message.
        assertTrue(all.toString(), all.containsAll(Arrays.asList("lion", "rose", "heart", "wolf")));
        View root = menu.getView();
        // Both buttons must fit on the 360x640 dp screen set by the class qualifiers.
        assertTrue(onScreen(AppDriver.find(root, "Load more")) && onScreen(AppDriver.find(root, "Help")));

        AppDriver.tap(root, "Animals");
        // The Animals filter must leave exactly lion and wolf visible.
        assertEquals(new HashSet<String>(Arrays.asList("lion", "wolf")), shownExamples(menu).keySet());

        AppDriver.tap(root, "All");
        // All must restore exactly the set seen before filtering.
        assertEquals(all, shownExamples(menu).keySet());

        // START opens the tattoo chooser (this app edits only from an example or a prompt); a second tap
        // within 500 ms is ignored.
        AppDriver.tap(root, "START");
        // The second tap is the ignored one; counting the fragments with the chooser tag proves
        // that only one was added.
        AppDriver.tap(root, "START");
        int choosers = 0;
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            choosers += MainActivity.FragmentTag.TATTOO_CHOOSER.getTag().equals(shown.getTag()) ? 1 : 0;
        }
        assertEquals(1, choosers);
    }

    /** First start shows onboarding, then the pro offer; onboarding is marked done and consent recorded. */
    @Test
    public void firstStartShowsOnboardingThenProOffer() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.launch(null);
        MainActivity activity = main(controller);
        // With no consent geography set, consent is NOT_REQUIRED and onboarding is shown straight
        // away.
        assertTrue(AppDriver.topDialog() instanceof OnboardingDialog);
        assertEquals(ProStatus.ConsentState.NOT_REQUIRED, ProStatus.getConsentState(activity));
        // Three OK taps step through the onboarding pages; after the last one the dialog must be
        // gone.
        for (int page = 0; page < 3; page++) {
            AppDriver.tap(AppDriver.topDialog().getWindow().getDecorView(), "OK");
        }
        assertFalse(AppDriver.topDialog() instanceof OnboardingDialog);
        assertTrue(UsageManager.isOnboardingShowed(activity));
        ProDialogFragment pro = AppDriver.awaitProDialog(activity);
        // The pro dialog that follows must be the onboarding variant.
        assertTrue(pro != null && pro.isOnboarding());

        // Check: once completed, the next launch shows no onboarding.
        controller.pause().stop().destroy();
        ActivityController<? extends Activity> second = AppDriver.launch(null);
        assertFalse(AppDriver.topDialog() instanceof OnboardingDialog);
        // A launch count of 2 shows that the count survived the first activity's teardown.
        assertEquals(2, UsageManager.getAppLaunchCount(second.get()));
    }

    /** Where the host's consent geography is the EEA, the age/terms dialog comes first and onboarding waits for it. */
    @Test
    public void ageTermsDialogComesFirstWhereConsentIsRequired() throws Exception {
        // Set before launch and cleared in finally, so it cannot leak into other tests in the same
        // JVM.
        System.setProperty("consent.geography", "EEA");
        try {
            MainActivity activity = main(AppDriver.launch(null));
            assertTrue(AppDriver.topDialog() instanceof AlertDialog);
            // No onboarding dialog may have been shown at all, not just hidden behind the terms
            // dialog.
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                assertFalse(shown instanceof OnboardingDialog);
            }
            assertFalse(UsageManager.isTermsOfUseAgreed(activity));
            ((AlertDialog) AppDriver.topDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.idle(300);
            // Accepting the dialog records consent as OBTAINED, allows personalized ads and marks
            // the terms agreed; only then does onboarding appear.
            assertEquals(ProStatus.ConsentState.OBTAINED, ProStatus.getConsentState(activity));
            assertTrue(ProStatus.isPersonalizedAdsAllowed(activity));
            assertTrue(UsageManager.isTermsOfUseAgreed(activity));
            assertTrue(AppDriver.topDialog() instanceof OnboardingDialog);
        } finally {
            System.clearProperty("consent.geography");
        }
    }

    /**
     * A new design (START, a typed prompt) asks for a photo, and a photo picked in the gallery opens the
     * AI editor with it and the prompt (this app has only the AI editor, though launch 1 stores "simple" as default).
     */
    @Test
    public void startPicksGalleryPhotoIntoAiEditor() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        MainActivity activity = main(controller);
        // The stored method reads as simple after launch, yet the editor opened below is still the
        // AI one.
        assertTrue(SettingsFragment.isSimpleMethod(activity));
        AppDriver.startNewDesign(activity, "dragon with wings");
        assertNotNull(fragment(activity, MainActivity.FragmentTag.PHOTO_SOURCE));

        // The registered photo is 300x200, and the intent returned by the pick must be a chooser.
        Intent picker = AppDriver.pickFromGallery(controller, new Intent().setData(AppDriver.registerPhoto("1", 300, 200)));
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Fragment editor = fragment(activity, MainActivity.FragmentTag.EFFECT);
        assertTrue(activity.getSupportFragmentManager().getFragments() + " " + ShadowToast.getTextOfLatestToast(),
                editor instanceof InpaintingEffectFragment);
        Bitmap photo = ((EffectFragment) editor).effectImage.getBaseBitmap();
        // 300/200 = 1.5; the 0.02 tolerance allows for scaling while still checking the shape.
        assertEquals(1.5f, photo.getWidth() / (float) photo.getHeight(), 0.02f);
        assertEquals("dragon with wings", ((InpaintingEffectFragment) editor).getPrompt());
    }

    /** Gallery pick checks: no picker app gives a toast; a picker answering without a Uri gives the loading error. */
    @Test
    public void galleryWithoutPickerOrUriShowsErrors() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        MainActivity activity = main(controller);
        AppDriver.startNewDesign(activity, "rose");
        // Grants both the old and new storage permissions up front, so the gallery tap reaches the
        // no-app case.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_MEDIA_IMAGES);
        AppDriver.topDialog().findViewById(R.id.menu_source_gallery_layout).performClick();
        AppDriver.idle(300);
        assertEquals(activity.getString(R.string.gallery_app_not_found), ShadowToast.getTextOfLatestToast());
        // Nothing was started for a result, since no app handles the pick.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        AppDriver.startNewDesign(activity, "rose");
        // An empty result intent carries no data Uri; this must show the loading error and open no
        // editor.
        AppDriver.pickFromGallery(controller, new Intent());
        assertEquals(activity.getString(R.string.loading_error), ShadowToast.getTextOfLatestToast());
        assertNull(fragment(activity, MainActivity.FragmentTag.EFFECT));
    }

    /** The camera writes the photo into the file the app named, and the editor opens with it; no camera app gives a toast. */
    @Test
    public void cameraPhotoOpensEditor() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        MainActivity activity = main(controller);
        AppDriver.startNewDesign(activity, "rose");
        AppDriver.topDialog().findViewById(R.id.menu_source_camera_layout).performClick();
        AppDriver.idle(300);
        // Before a capture handler is installed, the camera row only shows the not-found toast.
        assertEquals(activity.getString(R.string.camera_app_not_found), ShadowToast.getTextOfLatestToast());

        AppDriver.installHandler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        AppDriver.startNewDesign(activity, "rose");
        AppDriver.topDialog().findViewById(R.id.menu_source_camera_layout).performClick();
        AppDriver.idle(300);
        // peek leaves the intent queued; the app names its output file through EXTRA_OUTPUT.
        Intent capture = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // Acts as the camera: writes a 200x400 PNG into cameraPictures under the Uri's last
        // segment, then returns from the capture.
        File file = new File(new File(activity.getFilesDir(), "cameraPictures"), output.getLastPathSegment());
        Bitmap shot = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppDriver.returnWithResult(controller, null);
        Fragment editor = fragment(activity, MainActivity.FragmentTag.EFFECT);
        assertTrue(activity.getSupportFragmentManager().getFragments() + " " + ShadowToast.getTextOfLatestToast(),
                editor instanceof InpaintingEffectFragment);
        Bitmap photo = ((EffectFragment) editor).effectImage.getBaseBitmap();
        // 200/400 = 0.5, which shows the editor loaded the file written here rather than some
        // other image.
        assertEquals(0.5f, photo.getWidth() / (float) photo.getHeight(), 0.02f);
    }

    /** Tapping an example asks for a photo, and the editor opens with the example's prompt. */
    @Test
    public void exampleOpensEditorWithItsPrompt() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        MainActivity activity = main(controller);
        MenuExamplesFragment menu = (MenuExamplesFragment) fragment(activity, MainActivity.FragmentTag.MENU);
        AppDriver.tap(menu.getView(), "Animals");
        // Takes the first visible Animals tile; its name picks the prompt_<name> string the editor
        // must show.
        Map.Entry<String, View> tile = shownExamples(menu).entrySet().iterator().next();
        tile.getValue().performClick();
        AppDriver.idle(300);
        assertNotNull(fragment(activity, MainActivity.FragmentTag.PHOTO_SOURCE));
        AppDriver.pickFromGallery(controller, new Intent().setData(AppDriver.registerPhoto("2", 300, 300)));
        Fragment editor = fragment(activity, MainActivity.FragmentTag.EFFECT);
        assertTrue(activity.getSupportFragmentManager().getFragments() + " " + ShadowToast.getTextOfLatestToast(),
                editor instanceof InpaintingEffectFragment);
        int promptId = activity.getResources().getIdentifier("prompt_" + tile.getKey(), "string", activity.getPackageName());
        assertEquals(activity.getString(promptId), ((InpaintingEffectFragment) editor).getPrompt());
    }

    /** The editing session (the photo in the AI editor) comes back when the activity is recreated from its saved state. */
    @Test
    public void editingSessionRestoredFromSavedState() throws Exception {
        ActivityController<? extends Activity> controller = AppDriver.launchToMenu();
        AppDriver.startNewDesign(controller.get(), "rose");
        AppDriver.pickFromGallery(controller, new Intent().setData(AppDriver.registerPhoto("3", 300, 200)));
        Bundle saved = new Bundle();
        // Saving state before destroy fills the bundle the way the system does before it ends a
        // process.
        controller.pause().saveInstanceState(saved).stop().destroy();

        // A new process: the state comes back parcelled, and none of the old process's statics are left (what
        // AppDriver.launch clears, the pending picture, the shared bitmaps).
        Parcel parcel = Parcel.obtain();
        // Writing to a parcel and reading back drops any live object references the bundle held.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle state = Bundle.CREATOR.createFromParcel(parcel);
        // Resets each static field of both activity classes that is neither final nor primitive,
        // so the restore cannot rely on memory left by the first activity.
        for (Class<?> type : Arrays.asList(MainActivity.class, InpaintingMainActivity.class)) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    // Collections are emptied in place instead of set to null, so the field still
                    // holds a usable, empty collection.
                    if (field.get(null) instanceof Collection) {
                        ((Collection<?>) field.get(null)).clear();
                    } else {
                        field.set(null, null);
                    }
                }
            }
        }
        // Rebuilt from the same class and intent, with the unparcelled state as its only source.
        ActivityController<? extends Activity> restored = Robolectric.buildActivity(controller.get().getClass(),
                controller.getIntent()).setup(state);
        AppDriver.idle(2000);
        MainActivity activity = main(restored);
        Fragment editor = fragment(activity, MainActivity.FragmentTag.EFFECT);
        assertTrue(activity.getSupportFragmentManager().getFragments() + " " + ShadowToast.getTextOfLatestToast(),
                editor instanceof InpaintingEffectFragment);
        Bitmap photo = ((EffectFragment) editor).effectImage.getBaseBitmap();
        assertEquals(1.5f, photo.getWidth() / (float) photo.getHeight(), 0.02f);
        // The prompt comes back together with the 300x200 photo, whose ratio of 1.5 is checked
        // above.
        assertEquals("rose", ((InpaintingEffectFragment) editor).getPrompt());
    }
}

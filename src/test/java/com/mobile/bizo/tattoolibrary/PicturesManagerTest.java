/*
 * Reads the tattoo store's categories from the application and checks category sizes, the order of
 * pictures inside a category, and the free, color, prompt and tag data parsed for sample pictures.
 * find walks the categories by id and their children by picture name, and fails the test when the
 * pair is absent. Each child is cast to Picture, so a thumbnail of another type would end the test
 * with a ClassCastException.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The catalogue the app's store (the inpainting build's InpaintingPromptLoader) reads from src/main/assets/tattoos:
 * "<priority>_<name>_<color|black>[_new]_<tag>.png" in <nn>_<category>/free and /pro.
 */
@RunWith(AppTestRunner.class)
public class PicturesManagerTest {

    private static Picture find(List<TattooItem> categories, String category, String name) {
        for (TattooItem item : categories) {
            if (item.getId().equals(category)) {
                for (Thumbnail thumbnail : item.getChildren()) {
                    if (((Picture) thumbnail).getName().equals(name)) {
                        return (Picture) thumbnail;
                    }
                }
            }
        }
        throw new AssertionError(name + " not in " + category);
    }

    @Test
    public void loadsCategoriesOfFreeAndProTattoosWithTheirFlagsAndPrompts() {
        Context context = RuntimeEnvironment.getApplication();
        List<TattooItem> categories = ((TattooLibraryApp) context).getTattooStore().getCategories();

        List<String> ids = new ArrayList<String>();
        for (TattooItem item : categories) {
            // Each category becomes "id:childCount", e.g. "animals:3", so one containsAll checks
            // names and sizes together; further categories are allowed.
            ids.add(item.getId() + ":" + item.getChildren().size());
        }
        assertTrue(ids.toString(), ids.containsAll(Arrays.asList("animals:3", "flowers:3", "symbols:3")));
        List<String> order = new ArrayList<String>();
        for (TattooItem item : categories) {
            if (item.getId().equals("animals")) {
                for (Thumbnail thumbnail : item.getChildren()) {
                    order.add(((Picture) thumbnail).getName());
                }
            }
        }
        // The children of animals must follow the priority prefix of their file names, highest
        // first.
        assertEquals("higher priority first", Arrays.asList("eagle", "wolf", "lion"), order);

        Picture lion = find(categories, "animals", "lion");
        assertTrue(lion.isFree());
        assertFalse("black", lion.isColored());
        // getKey2 holds the prompt text, taken from the prompt_lion string resource.
        assertEquals(context.getString(R.string.prompt_lion), lion.getKey2());
        assertTrue(lion.getTags().contains("animal"));
        // Tags hold the file name's tag and the words of the prompt.
        assertTrue("prompt words are tags", lion.getTags().contains("head"));

        Picture eagle = find(categories, "animals", "eagle");
        assertFalse(eagle.isFree());
        assertTrue("color", eagle.isColored());
        // Common words such as "with" are dropped and do not become tags.
        assertFalse("stop words are dropped", eagle.getTags().contains("with"));
    }
}

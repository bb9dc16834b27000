/*
 * Keeps only loaded pictures that have a prompt string resource, and turns each prompt into search
 * tags. loadTattoos looks up string resources named after each picture. It stores the prompt in
 * key2 and any negative prompt in label, and drops pictures without a prompt. onCategoriesLoaded
 * then splits every category child's prompt into lowercase words and adds them to its tags, minus
 * a fixed set of stop words.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.bizo.tattoolibrary.PicturesManager;
import com.mobile.bizo.tattoolibrary.Picture;
import com.mobile.bizo.tattoolibrary.TattooItem;
import com.mobile.bizo.tattoolibrary.Thumbnail;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class InpaintingPromptLoader extends PicturesManager {
    public InpaintingPromptLoader(Context context) {
        super(context);
    }

    @Override
    protected List<Picture> loadTattoos(String jsonId, boolean loadTemplates) throws IOException {
        List<Picture> out = super.loadTattoos(jsonId, loadTemplates);

        // Keep only pictures that have a prompt string resource
        String packageName = context.getPackageName();
        for (Iterator<Picture> iterator = out.iterator(); iterator.hasNext();) {
            Picture p = iterator.next();
            // getIdentifier returns 0 when no such resource exists. For example, a picture named
            // sunset needs a string prompt_sunset, and may have negPrompt_sunset.
            int promptResId = context.getResources().getIdentifier("prompt_" + p.getName(), "string", packageName);
            if(promptResId != 0) {
                p.setKey2(context.getString(promptResId));
                int negPromptResId = context.getResources().getIdentifier("negPrompt_" + p.getName(), "string", packageName);
                if(negPromptResId != 0) {
                    p.setLabel(context.getString(negPromptResId));
                }
            }
            else {
                // Removing through the iterator avoids a concurrent modification error while
                // looping.
                iterator.remove();
            }
        }

        return out;
    }

    @Override
    protected void onCategoriesLoaded(List<TattooItem> result) {
        super.onCategoriesLoaded(result);

        // The set includes the empty string, because split yields an empty first element when a
        // prompt starts with a non-letter.
        Set<String> stopWordsSet = new HashSet<>(Arrays.asList("", "a", "all", "an", "and", "any", "are", "as", "at", "be", "by", "for", "from", "in", "is", "it", "its", "like", "of", "off", "on", "or", "that", "the", "this", "to", "with", "yet", "you", "your"));

        // Add the words of each prompt as tags, without stop words
        for (TattooItem category: result) {
            List<Thumbnail> thumbnails = category.getChildren();
            for (Thumbnail thumbnail: thumbnails) {
                // Assumes every child of a category is a Picture; any other Thumbnail type would
                // throw ClassCastException.
                Picture picture = (Picture) thumbnail;

                if(TextUtils.isEmpty(picture.getKey2())) {
                    continue;
                }

                // Splits on runs of non-letters after lowercasing. For example, "A red, old car!"
                // becomes a, red, old, car, and after stop-word removal the tags gain red, old and
                // car.
                String[] split = picture.getKey2().toLowerCase(Locale.US).split("\\P{L}+");
                picture.getTags().addAll(Arrays.asList(split));
                // removeAll runs on the whole tag set, so stop words are also stripped from tags
                // the picture already had.
                picture.getTags().removeAll(stopWordsSet);
            }
        }
    }
}

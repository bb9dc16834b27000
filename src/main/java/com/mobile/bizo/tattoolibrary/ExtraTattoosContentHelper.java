package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.bizo.common.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the downloaded extra-tattoos config into categories, pictures and tag labels that
 * PicturesManager merges into the built-in catalog. The config (ExtraTattoosLoader.CONFIG_FILE)
 * has one entry per line, fields split by "|"; "#" starts a comment:
 * <pre>
 * category|id|order|lang=name|lang=name...
 * tattoo|name|categoryId|order|fileUrl|checksum|tag,tag...
 * tag|key|lang=label|lang=label...
 * </pre>
 * A tattoo's file lives in AppConsts.getExtraTattoosDir as "name.png" once downloaded.
 */
public class ExtraTattoosContentHelper {

    public List<TattooItem> buildCategories(TattooLibraryApp app) {
        List<TattooItem> result = new ArrayList<TattooItem>();
        for (String[] entry : readEntries(app, "category")) {
            TattooItem item = new TattooItem(entry[1], null, parseLocalized(entry, 3));
            item.setOrder(parseInt(entry, 2));
            result.add(item);
        }
        return result;
    }

    /**
     * Pictures of the config by category id.
     */
    public Map<String, List<Picture>> getTattoosByCategory(TattooLibraryApp app) {
        Map<String, List<Picture>> result = new HashMap<String, List<Picture>>();
        for (FilePicture picture : buildTattoos(app)) {
            String categoryId = picture.getKey2();
            List<Picture> list = result.get(categoryId);
            if (list == null) {
                list = new ArrayList<Picture>();
                result.put(categoryId, list);
            }
            list.add(picture);
        }
        return result;
    }

    public List<LocalizedLabel> buildTags(TattooLibraryApp app) {
        List<LocalizedLabel> result = new ArrayList<LocalizedLabel>();
        for (String[] entry : readEntries(app, "tag")) {
            result.add(new LocalizedLabel(entry[1], parseLocalized(entry, 2)));
        }
        return result;
    }

    /**
     * All tattoos of the config; key2 holds the category id.
     */
    public List<FilePicture> buildTattoos(Context context) {
        List<FilePicture> result = new ArrayList<FilePicture>();
        File dir = AppConsts.getExtraTattoosDir(context);
        for (String[] entry : readEntries(context, "tattoo")) {
            FilePicture picture = new FilePicture(new File(dir, entry[1] + ".png"), entry[1], true, parseInt(entry, 3), false, false);
            picture.setKey2(entry[2]);
            picture.setSource(entry.length > 4 ? entry[4] : null);
            picture.setChecksum(entry.length > 5 ? entry[5] : null);
            if (entry.length > 6 && !TextUtils.isEmpty(entry[6])) {
                for (String tag : entry[6].split(",")) {
                    picture.getTags().add(tag.trim());
                }
            }
            result.add(picture);
        }
        return result;
    }

    /**
     * Entries of the given type with at least an id; none when there is no config yet or extra
     * tattoos are turned off in the settings.
     */
    protected List<String[]> readEntries(Context context, String type) {
        List<String[]> result = new ArrayList<String[]>();
        File config = new File(AppConsts.getExtraTattoosDir(context), ExtraTattoosLoader.CONFIG_FILE);
        if (!config.exists() || !SettingsFragment.isExtraTattoosEnabled(context)) {
            return result;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(config));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\|");
                if (fields.length >= 3 && type.equals(fields[0])) {
                    result.add(fields);
                }
            }
        } catch (IOException e) {
            Logger.warn("ExtraTattoosContentHelper", "Reading the config failed", e);
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    private static Map<String, String> parseLocalized(String[] entry, int from) {
        Map<String, String> result = new HashMap<String, String>();
        for (int i = from; i < entry.length; ++i) {
            int split = entry[i].indexOf('=');
            if (split > 0) {
                result.put(entry[i].substring(0, split), entry[i].substring(split + 1));
            }
        }
        return result;
    }

    private static int parseInt(String[] entry, int index) {
        try {
            return entry.length > index ? Integer.parseInt(entry[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

/*
 * Holds one parsed status of a remote job whose output carries Base64-encoded images and an
 * optional list of per-image ratings. PARSER builds instances from a JSON response. Callers then
 * read an image by index through decodeImage or saveImage, and each of those decodes the Base64
 * string again on every call. getRating looks up the rating at the same index, and getState maps
 * the raw status string onto JobState.
 */
package com.mobile.bizo.tattoolibrary.runpod;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.mobile.bizo.common.FileUtils;
import com.mobile.bizo.common.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunpodStatus {

    /**
     * Rating strings; getRating returns NEUTRAL whenever no rating exists for the requested index.
     */
    public static final String NEUTRAL = "neutral";
    public static final String SOFT = "soft";
    public static final String HARD = "hard";

    public final String id;
    public final String status;
    /**
     * Both timings are 0 when the response omits them, because the parser reads them with optInt;
     * toString labels them as milliseconds.
     */
    public final int delayTime;
    public final int executionTime;

    /**
     * Base64 image strings in output order, or null (not empty) when the response had no image
     * array.
     */
    public final List<String> images;

    /**
     * Ratings matched to images by index; null when output was a bare array or lacked the rating
     * array, and possibly shorter than images.
     */
    public final List<String> nsfwImages;

    public RunpodStatus(String id, String status, int delayTime, int executionTime, List<String> images, List<String> nsfwImages) {
        this.id = id;
        this.status = status;
        this.delayTime = delayTime;
        this.executionTime = executionTime;
        this.images = images;
        this.nsfwImages = nsfwImages;
    }

    /**
     * Returns null for a missing list or an out-of-range index. sampleSize goes straight into
     * inSampleSize, so 2 yields half the width and height (a quarter of the pixels); BitmapFactory
     * itself returns null if the bytes are not a decodable image.
     */
    public Bitmap decodeImage(int index, int sampleSize) {
        if (images == null || index < 0 || index >= images.size()) return null;

        String base64Data = images.get(index);
        byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
    }

    /**
     * A missing list or an index past its end yields NEUTRAL rather than null, so callers can
     * compare the result without a null check.
     */
    public String getRating(int index) {
        if (nsfwImages == null || index < 0 || index >= nsfwImages.size()) return NEUTRAL;
        return nsfwImages.get(index);
    }

    public int getImageCount() {
        return images != null ? images.size() : 0;
    }

    /**
     * valueOf needs an exact, case-sensitive constant name such as "IN_PROGRESS"; a null status
     * throws NullPointerException and any other text throws IllegalArgumentException, and both map
     * to UNKNOWN.
     */
    public JobState getState() {
        try {
            return JobState.valueOf(status);
        } catch (Exception e) {
            return JobState.UNKNOWN;
        }
    }

    /**
     * Writes the decoded bytes unchanged, so the file keeps whatever image format the job
     * produced; an invalid index or an IOException (logged) returns false.
     */
    public boolean saveImage(int index, File outFile) {
        if (images == null || index < 0 || index >= images.size()) return false;

        String base64Data = images.get(index);
        byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);

        try {
            FileUtils.copy(new ByteArrayInputStream(imageBytes), new FileOutputStream(outFile));
            return true;
        } catch (IOException e) {
            Logger.error("RunpodStatus", "Failed to save image", e);
            return false;
        }
    }

    @Override
    public String toString() {
        // Prints the image count instead of the Base64 data, which keeps the string short enough
        // for logs.
        return "RunpodStatus{" +
                "id='" + id + '\'' +
                ", status='" + status + '\'' +
                ", delayTimeMs=" + delayTime +
                ", executionTimeMs=" + executionTime +
                ", outputImagesCount=" + getImageCount() +
                '}';
    }

    /**
     * UNKNOWN is never a status sent by the job itself here; it is the fallback getState uses for
     * unrecognised text.
     */
    public enum JobState {
        IN_QUEUE, IN_PROGRESS, COMPLETED, FAILED, TIMED_OUT, UNKNOWN
    }

    private static final String KEY_ID = "id";
    private static final String KEY_STATUS = "status";
    private static final String KEY_DELAY_TIME = "delayTime";
    private static final String KEY_EXECUTION_TIME = "executionTime";
    private static final String KEY_OUTPUT = "output";
    private static final String KEY_IMAGES = "images";
    private static final String KEY_NSFW = "nsfw";

    /**
     * id and status are read with getString, so a response missing either throws JSONException out
     * of parseItem; every other field is optional.
     */
    public static final JsonParsers.JsonParser<RunpodStatus> PARSER = new JsonParsers.JsonParser<RunpodStatus>() {

        @Override
        protected String getLogTag() {
            return "RunpodStatus";
        }

        @Override
        protected RunpodStatus parseItem(JSONObject json) throws JSONException {
            String id = json.getString(KEY_ID);
            String status = json.getString(KEY_STATUS);
            int delayTime = json.optInt(KEY_DELAY_TIME);
            int executionTime = json.optInt(KEY_EXECUTION_TIME);

            JSONObject outputObject = json.optJSONObject(KEY_OUTPUT);

            // The output is either an object holding "images" or directly an array of images
            JSONArray outputImages = outputObject != null ? outputObject.optJSONArray(KEY_IMAGES) : json.optJSONArray(KEY_OUTPUT);
            // images stays null when no array was found, which makes getImageCount return 0 and
            // decodeImage return null.
            List<String> images = null;
            if (outputImages != null) {
                images = new ArrayList<>();
                for (int i = 0; i < outputImages.length(); i++) {
                    images.add(outputImages.getString(i));
                }
            }

            // Ratings are read only from the object form of output; with a bare array they stay
            // null and getRating answers NEUTRAL for every index.
            JSONArray nsfwImages = outputObject != null ? outputObject.optJSONArray(KEY_NSFW) : null;
            List<String> nsfwStrings = null;
            if (nsfwImages != null) {
                nsfwStrings = new ArrayList<>();
                for (int i = 0; i < nsfwImages.length(); i++) {
                    nsfwStrings.add(nsfwImages.getString(i));
                }
            }

            return new RunpodStatus(
                    id,
                    status,
                    delayTime,
                    executionTime,
                    images,
                    nsfwStrings
            );
        }
    };
}

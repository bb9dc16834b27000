/*
 * Stand-in for the Runpod-style inference server and its signing relay (part of LocalServer). No image model can be
 * had here, so a job is painted in the plainest way computed from the request: the white area of the mask, scaled
 * onto the sent image at width x height, is filled with a pattern whose colour comes from the prompt and whose
 * shape and size come from the seed (a blank 8x8 image: text-to-image, the whole width x height is painted).
 */
package localserver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.mobile.bizo.common.StringUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class InferenceServer {

    /** The key the direct and cheap endpoints accept in the authorization header; null accepts any. */
    public volatile String apiKey;
    /** When set, jobs end FAILED (a server whose worker breaks). */
    public volatile boolean failJobs;
    /** Every job input received, by job id. */
    public final Map<String, JSONObject> inputs = new ConcurrentHashMap<String, JSONObject>();

    private final Map<String, JSONObject> jobs = new ConcurrentHashMap<String, JSONObject>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private int completed;
    private int failed;

    static String hash(String value) {
        return StringUtils.hash(value);
    }

    void shutdown() {
        worker.shutdownNow();
    }

    /** Paths: api/{run,status/ID,health}, cheap/{run,status/ID,health}, job/{runJob.py,checkStatus.py}. */
    Object[] handle(String path, Map<String, String> query, byte[] body, String authorization) throws Exception {
        boolean proxy = path.startsWith("job/");
        if (proxy) {
            String id = query.get("id");
            if (id == null || !hash("YOUR_SALT_PREFIX" + id + "YOUR_SALT_SUFFIX").equals(query.get("h"))) {
                return new Object[]{403, "{\"message\":\"wrong signature\"}"};
            }
        } else if (apiKey != null && !apiKey.equals(authorization)) {
            return new Object[]{401, "{\"message\":\"unauthorized\"}"};
        }
        String action = path.substring(path.indexOf('/') + 1);
        if (action.equals("run") || action.equals("runJob.py")) {
            return new Object[]{200, run(new JSONObject(new String(body, StandardCharsets.UTF_8))).toString()};
        }
        if (action.startsWith("status/") || action.equals("checkStatus.py")) {
            JSONObject job = jobs.get(proxy ? query.get("job") : action.substring("status/".length()));
            if (job == null) {
                return new Object[]{404, "{\"message\":\"no such job\"}"};
            }
            synchronized (job) {
                return new Object[]{200, job.toString()};
            }
        }
        if (action.equals("health")) {
            return new Object[]{200, health().toString()};
        }
        return new Object[]{404, "{\"message\":\"unknown call\"}"};
    }

    private JSONObject run(JSONObject request) throws Exception {
        final JSONObject input = request.getJSONObject("input");
        final String id = UUID.randomUUID().toString();
        final JSONObject job = new JSONObject().put("id", id).put("status", "IN_QUEUE");
        jobs.put(id, job);
        inputs.put(id, input);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                setStatus(job, "IN_PROGRESS", null);
                try {
                    if (failJobs) {
                        throw new IllegalStateException("worker failed");
                    }
                    setStatus(job, "COMPLETED", paint(input));
                } catch (Exception e) {
                    setStatus(job, "FAILED", null);
                }
            }
        });
        synchronized (job) {
            return new JSONObject(job.toString());
        }
    }

    private void setStatus(JSONObject job, String status, JSONObject output) {
        synchronized (job) {
            try {
                job.put("status", status);
                if (output != null) {
                    // executionTime is fixed at 1 here. Runpod instead reports the measured
                    // execution time of the job in milliseconds.
                    job.put("output", output).put("executionTime", 1);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        synchronized (this) {
            if (status.equals("COMPLETED")) completed++;
            if (status.equals("FAILED")) failed++;
        }
    }

    private synchronized JSONObject health() throws Exception {
        int inQueue = 0;
        int inProgress = 0;
        for (JSONObject job : jobs.values()) {
            synchronized (job) {
                String status = job.getString("status");
                if (status.equals("IN_QUEUE")) inQueue++;
                if (status.equals("IN_PROGRESS")) inProgress++;
            }
        }
        // The health counts cover only the jobs of this server since it started. retried is always
        // 0, and workers reports a single worker, idle only while no job is in progress. Runpod's
        // health call instead counts retried jobs and reports the idle and running workers of the
        // whole endpoint.
        return new JSONObject()
                .put("jobs", new JSONObject().put("inQueue", inQueue).put("inProgress", inProgress)
                        .put("completed", completed).put("failed", failed).put("retried", 0))
                .put("workers", new JSONObject().put("idle", inProgress == 0 ? 1 : 0).put("running", inProgress));
    }

    /** num_outputs images of width x height, each a variation (seed + index). */
    static JSONObject paint(JSONObject input) throws Exception {
        int width = input.getInt("width");
        int height = input.getInt("height");
        int count = input.getInt("num_outputs");
        int seed = input.optInt("seed", 42);
        Bitmap image = decode(input.optString("image"));
        Bitmap mask = decode(input.optString("mask"));
        boolean textToImage = image == null || mask == null || (image.getWidth() <= 8 && image.getHeight() <= 8);
        int color = colorOf(input.optString("prompt"));
        JSONArray images = new JSONArray();
        JSONArray nsfw = new JSONArray();
        for (int n = 0; n < count; n++) {
            Bitmap result = textToImage ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    : Bitmap.createScaledBitmap(image, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
            if (textToImage) {
                result.eraseColor(Color.WHITE);
            }
            Bitmap scaledMask = textToImage ? null : Bitmap.createScaledBitmap(mask, width, height, false);
            int variation = seed + n;
            int period = 6 + Math.abs(variation % 10);
            int shape = Math.abs(variation / 10) % 3;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (scaledMask != null && luminance(scaledMask.getPixel(x, y)) < 128) {
                        continue;
                    }
                    if (inPattern(shape, period, x, y)) {
                        result.setPixel(x, y, color);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.WEBP, 90, out);
            images.put(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            nsfw.put("neutral");
        }
        return new JSONObject().put("images", images).put("nsfw", nsfw);
    }

    private static Bitmap decode(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static boolean inPattern(int shape, int period, int x, int y) {
        switch (shape) {
            case 0: // stripes
                return (x + y) % period < period / 2;
            case 1: // checks
                return ((x / period) + (y / period)) % 2 == 0;
            default: // dots
                int dx = x % period - period / 2;
                int dy = y % period - period / 2;
                return dx * dx + dy * dy <= period * period / 9;
        }
    }

    private static int colorOf(String prompt) {
        float hue = Math.abs(prompt.hashCode() % 360);
        return Color.HSVToColor(new float[]{hue, 0.9f, 0.6f});
    }

    private static int luminance(int pixel) {
        return (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
    }
}

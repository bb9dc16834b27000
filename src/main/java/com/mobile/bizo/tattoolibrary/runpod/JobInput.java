/*
 * Holds the settings of one image-generation request (a source bitmap, a mask bitmap, prompts,
 * size, sampling values and a client version) and turns them into the JSON body that ServerManager
 * posts. toJson builds a new object on each call and compresses and Base64-encodes both bitmaps,
 * which is the costly part. prepareInput stores that result in cachedInput, and runRequest sends
 * the stored copy instead of rebuilding it. clearCachedInput drops the stored copy so that the
 * next send encodes again.
 */
package com.mobile.bizo.tattoolibrary.runpod;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.mobile.bizo.common.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JobInput {

    protected Bitmap inputImage;
    protected Bitmap maskImage;
    protected String prompt;
    protected String negPrompt;
    protected int width;
    protected int height;
    /**
     * Snapshot taken by prepareInput, or null before that call and after clearCachedInput. Nothing
     * in this class refreshes it when the other fields change, so a stale copy stays in use until
     * it is cleared.
     */
    protected JSONObject cachedInput;
    protected float guidanceScale;
    protected int inferenceIterations;
    protected int numOutputs;
    protected float eta;
    protected boolean upscale;
    protected int seed;
    protected String scheduler;
    protected int clientVersion;

    /**
     * Stores every argument as given, with no checks. Both bitmaps must be non-null by the time
     * toJson runs, because encodeBitmap calls compress on each of them.
     */
    public JobInput(Bitmap input, Bitmap mask, String prompt, String negPrompt, int width, int height, int numOutputs, int seed, float guidanceScale, int inferenceIterations, float eta, String scheduler, boolean upscale, int clientVersion) {
        this.inputImage = input;
        this.maskImage = mask;
        this.prompt = prompt;
        this.negPrompt = negPrompt;
        this.width = width;
        this.height = height;
        this.numOutputs = numOutputs;
        this.guidanceScale = guidanceScale;
        this.inferenceIterations = inferenceIterations;
        this.eta = eta;
        this.upscale = upscale;
        this.seed = seed;
        this.scheduler = scheduler;
        this.clientVersion = clientVersion;
    }

    public void clearCachedInput() {
        cachedInput = null;
    }

    // Compresses the bitmap as WEBP and returns it Base64-encoded.
    protected String encodeBitmap(Context context, Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        // Lossy WEBP at quality 90. The byte count logged below is what the Base64 text then grows
        // by about a third.
        bitmap.compress(Bitmap.CompressFormat.WEBP, 90, byteArrayOut);
        byte[] bitmapBytes = byteArrayOut.toByteArray();
        Logger.error("test", "input byte array size = " + bitmapBytes.length);
        byteArrayOut.reset();

        // Base64.DEFAULT wraps the output at 76 characters and ends it with a newline, so the
        // server side must accept line-wrapped Base64.
        String str = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
        Logger.error("test", "input str length = " + str.length());

        return str;
    }

    public JSONObject getCachedInput() {
        return cachedInput;
    }

    /**
     * Doing the encoding here, before a request, lets the executor thread skip it. The
     * JSONException from toJson reaches the caller, and cachedInput is left unchanged when it is
     * thrown.
     */
    public void prepareInput(Context context) throws JSONException {
        cachedInput = toJson(context);
    }

    public JSONObject toJson(Context context) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("prompt", prompt);
        params.put("neg_prompt", negPrompt);
        params.put("width", width);
        params.put("height", height);
        params.put("guidance_scale", guidanceScale);
        params.put("inference_iterations", inferenceIterations);
        params.put("num_outputs", numOutputs);
        params.put("eta", eta);
        // Sent as the string "1" or "0" rather than a JSON boolean, so the receiver has to compare
        // strings.
        params.put("upscale", upscale ? "1" : "0");
        params.put("seed", seed);
        params.put("scheduler", scheduler);
        params.put("client_version", clientVersion);

        String inputImageBase64 = encodeBitmap(context, inputImage);
        params.put("image", inputImageBase64);

        String maskImageBase64 = encodeBitmap(context, maskImage);
        params.put("mask", maskImageBase64);

        // The parameters are nested under a single "input" key, giving {"input": {"prompt": ...,
        // "image": ..., "mask": ...}}.
        JSONObject obj = new JSONObject();
        obj.put("input", params);
        return obj;
    }
}

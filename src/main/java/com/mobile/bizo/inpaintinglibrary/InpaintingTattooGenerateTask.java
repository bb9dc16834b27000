/*
 * Builds the job input for one inpainting run. It renders the second layer into a mask sized to
 * the source image and picks an output size of about 512x512 in area, in multiples of 8. The
 * iteration count and scheduler come from preferences. It then prepares the input and writes its
 * JSON to the last-job file. The mask bitmap from the resizer is reconfigured only for this call
 * and restored in finally, so it always ends with its original size and config, even when an
 * exception is thrown.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.PrefsUtil;
import com.mobile.bizo.tattoolibrary.BitmapPair;
import com.mobile.bizo.tattoolibrary.ImageItem;
import com.mobile.bizo.tattoolibrary.PictureEditor;
import com.mobile.bizo.tattoolibrary.runpod.JobInput;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;

import org.json.JSONException;

public class InpaintingTattooGenerateTask extends com.mobile.bizo.tattoolibrary.inpainting.InpaintingGenerateTask {
  public InpaintingTattooGenerateTask(Context context, ImageItem original, List<PictureEditor> inpaintingTattoos, BitmapPair bitmapPair, String prompt, String negative, int seed) {
    super(context, original, inpaintingTattoos, bitmapPair, prompt, negative, seed);
  }

  @Override
  protected JobInput prepareJobInput(String prompt, String negative, int imageCount) throws JobInputException, JSONException {
    Bitmap inputImage = source.getBitmap();
    // Height is passed before width here.
    Bitmap mask = resizer.getBitmapFor(inputImage.getHeight(), inputImage.getWidth(), inputImage);

    final Point originalMaskSize = new Point(mask.getWidth(), mask.getHeight());
    // A null config falls back to ARGB_8888, so the restore in finally always has a concrete
    // config.
    final Bitmap.Config originalMaskConfig = mask.getConfig() != null ? mask.getConfig() : Bitmap.Config.ARGB_8888;
    try {
      // The tattoo that draws the mask is the layer at index 1; with fewer than two layers, a
      // JobInputException is thrown.
      final PictureEditor inpaintingTattoo = layers.size() > 1 ? layers.get(1) : null;

      final JobInput input;
      if (inpaintingTattoo == null) {
        throw new JobInputException("Mask tattoo not available");
      }

      // The mask is made the same width, height and config as the input before the tattoo is
      // rendered into it.
      mask.reconfigure(inputImage.getWidth(), inputImage.getHeight(), inputImage.getConfig());
      InpaintingEffectView.renderMask(inputImage, mask, source.getMatrix(), inpaintingTattoo);

      // Scale the image down to an area of at most 512x512 pixels
      double scale = Math.sqrt(Math.min(1f, 262144L * 1f / inputImage.getWidth() / inputImage.getHeight()));

      // Round down to the multiple of 8
      int resultWidth = (int) (inputImage.getWidth() * scale) / 8 * 8;
      final int resultHeight = (int) (scale * inputImage.getHeight()) / 8 * 8;

      // Unset preferences give 25 iterations and the "UniPCMultistep" scheduler.
      final int inferenceIterations = PrefsUtil.getLong(context, "inference_iterations", 25L).intValue();
      final String inferenceScheduler = PrefsUtil.getString(context, "inference_scheduler", "UniPCMultistep");
      final float guidanceScale = 7.5f;

      input = new JobInput(inputImage, mask, prompt, negative,
          // Image dimensions
          resultWidth, resultHeight,
          imageCount, this.seed, guidanceScale, inferenceIterations, 0.5f,
          // Scheduler
          inferenceScheduler,
          false,
          1);

      // Progress is published twice, once before prepareInput and once after the JSON file is
      // written.
      publishProgress(null);
      input.prepareInput(context);

      final File inputJsonFile = getLastJobInputFile(context);
      // A failed write is only logged and the partial file deleted; the prepared input is still
      // returned.
      try (FileWriter fileWriter = new FileWriter(inputJsonFile); PrintWriter printWriter = new PrintWriter(fileWriter)) {
        printWriter.write(input.getCachedInput().toString());
      } catch (Exception e) {
        Logger.debug("InpaintingGenerateTask", "Saving input json to file failed", e);
        inputJsonFile.delete();
      }

      publishProgress(null);

      return input;
    } finally {
      // Restores the mask only if its size or config differs from what was recorded before the
      // reconfigure.
      if (mask.getWidth() != originalMaskSize.x || mask.getHeight() != originalMaskSize.y || mask.getConfig() != originalMaskConfig) {
        mask.reconfigure(originalMaskSize.x, originalMaskSize.y, originalMaskConfig);
      }
    }
  }
}

/*
 * Cuts a rectangle out of a source bitmap, keeps only the pixels the mask covers, and writes the
 * result to a new PNG file on the task's background thread. The file is handed back as the payload
 * of the task result. A bitmap passed to setSaveBitmap is reused as the drawing target when it can
 * be reconfigured. Otherwise a new one is created and recycled after the save.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.mobile.bizo.common.Logger;

import java.io.File;
import java.io.IOException;

public class SaveTattooTask extends ImageLoadTask {
	
	public static class SaveInput {
		
		public final Bitmap sourceBitmap;
		
		public final Bitmap maskBitmap;
		
		/**
		 * Holds fractions of the source size, not pixels: renderTattoo multiplies them by the
		 * bitmap width and height, so left 0.25 on a 400 px wide source becomes x = 100.
		 */
		public final RectF area;
				
		public SaveInput(Bitmap sourceBitmap, Bitmap maskBitmap, RectF area) {
			this.sourceBitmap = sourceBitmap;
			this.maskBitmap = maskBitmap;
			this.area = area;
		}
	}
	
	protected SaveInput input;
	
	protected Bitmap saveBitmap;
	
	public SaveTattooTask(Context context, SaveInput input) {
		super(context, context.getString(AppResources.StringRes.save_wait));
		this.input = input;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		File tattooFile = renderTattoo(input);
		boolean success = tattooFile != null;
		
		// On failure the payload is null, because renderTattoo returns null.
		result = new TaskResult(true, success, success ? null : "Error while saving tattoo");
		
		result.setPayload(tattooFile);
		
		return null;
	}

	/**
	 * Reuses saveBitmap when possible, scaled down to fit its allocation.
	 * @param area size of the bitmap in pixels
	 */
	protected Bitmap createSaveBitmap(Rect area) {
		Bitmap dstBitmap = saveBitmap;
		
		if(dstBitmap != null) {
			// ARGB_8888 takes 4 bytes per pixel
			double scale = Math.sqrt(Math.min((dstBitmap.getAllocationByteCount() / 4) / (area.width() * 1.0f * area.height()), 1.0f));
			try {
				dstBitmap.reconfigure((int)(area.width() * scale), (int)(area.height() * scale), Bitmap.Config.ARGB_8888);
			} catch(IllegalArgumentException | IllegalStateException e) {
				Logger.debug("CreateTattooSaveTask", "Failed to use save bitmap", e);
				// Falling back to null makes the next block allocate a full-size bitmap instead.
				dstBitmap = null;
			}
		}
		
		if(dstBitmap == null) {
			dstBitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
		}
		
		return dstBitmap;
	}
	
	protected File renderTattoo(SaveInput input) {
        int bw = input.sourceBitmap.getWidth();
        int bh = input.sourceBitmap.getHeight();
        // Fractions are truncated toward zero when converted to pixel coordinates.
        Rect areaRect = new Rect((int)(input.area.left * (float)bw), (int)(input.area.top * (float)bh), (int)(input.area.right * (float)bw), (int)(input.area.bottom * (float)bh));

        Bitmap croppedBitmap = createSaveBitmap(areaRect);
        Rect outRect = new Rect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());
        Canvas c = new Canvas(croppedBitmap);
        // Scales areaRect into outRect, so a shrunken reused bitmap still receives the whole area.
        c.drawBitmap(input.sourceBitmap, areaRect, outRect, null);

        Paint maskDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // DST_IN keeps the cropped pixels only where the mask has alpha. The mask is read through
        // the same areaRect, so it must share the source's pixel dimensions.
        c.drawBitmap(input.maskBitmap, areaRect, outRect, maskDrawPaint);

        File outFile = PicturesManager.newCustomTattooFile(context);

        try {
            SaveImageTask.compressToFile(context, croppedBitmap, outFile, Bitmap.CompressFormat.PNG, false);
        } catch (IOException e) {
            Logger.debug("CreateTattooSaveTask", "Failed to save tattoo", e);
            // A partly written file is removed, so a failed save leaves nothing behind and
            // doInBackground reports failure.
            outFile.delete();
            outFile = null;
        }

        try {
        	// Detaches the bitmap from the canvas; any error here is deliberately swallowed.
        	c.setBitmap(null);
        } catch(Throwable t) {
        	// ignored
        }
        
        // Only a bitmap allocated by createSaveBitmap is recycled; the one given to setSaveBitmap
        // stays usable by its owner.
        if(croppedBitmap != saveBitmap) {
        	croppedBitmap.recycle();
        }
                
        return outFile;
	}
	
	/**
	 * @param saveBitmap may be reused instead of creating a new bitmap
	 */
	public void setSaveBitmap(Bitmap saveBitmap) {
		this.saveBitmap = saveBitmap;
	}
}

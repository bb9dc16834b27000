/*
 * Loading task that decodes the image at uri into two bitmaps the caller already owns instead of
 * allocating new ones. When that decode throws, it falls back to the parent task's loading.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.mobile.bizo.common.BitmapUtils;
import com.mobile.bizo.common.Logger;

public class ReusableCreateTattooLoadTask extends CreateTattooLoadTask {
	protected Bitmap sourceBitmap;
	protected Bitmap targetBitmap;

	public ReusableCreateTattooLoadTask(Context context, Uri uri, Bitmap sourceBitmap, Bitmap targetBitmap) {
		super(context, uri);
		this.sourceBitmap = sourceBitmap;
		this.targetBitmap = targetBitmap;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if(!ReusableLoadImageTask.isValidImage(context, uri)) {
			// An invalid image ends here with an error result, and unlike a decode failure it does
			// not fall back.
			result = new TaskResult(true, false, "Error while decoding bitmap");
			return null;
		}

		try {
			BitmapUtils.decodeUriInto(context, uri, sourceBitmap, targetBitmap);
			// Bitmap.reconfigure changes the target's size and config without reallocating. It
			// throws if that needs more bytes than the target holds, which also leads to the
			// fallback below.
			targetBitmap.reconfigure(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
		} catch(Exception e) {
			((TattooLibraryApp) context.getApplicationContext()).reportException(e, null);
			Logger.debug("ReusableCreateTattooLoadTask", "reusableLoading failed", e);
			return super.doInBackground(params);
		}

		result = new TaskResult(true, true, null);
		result.setPayload(new LoadedImage(sourceBitmap, targetBitmap, uri, false));
		return null;
	}
}

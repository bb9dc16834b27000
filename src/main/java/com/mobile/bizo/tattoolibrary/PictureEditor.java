/*
 * Keeps the editing state of one tattoo picture: its bitmap, eraser paths, effect values (colors,
 * contrast, brightness, blur, size, transparency, transform) and an undo list of operations. While
 * the editor is bound, setters and path edits also write each change through TattooPreferences
 * keyed by the picture id. The restore constructor uses that stored data to rebuild the state from
 * a restore key and the replayed path records. Blur runs through RenderScript, reading from a
 * lazily made copy of the bitmap and writing the result back into the bitmap. release frees
 * bitmaps and RenderScript objects and clears the stored state.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.mobile.bizo.tattoolibrary.EffectFragment.EditMode;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Class responsible for maintaining editing picture state with undo operations.
 */
public class PictureEditor {
	/**
	 * buildStorageKey writes these restore-key prefixes and restoreFromKey reads them back to pick
	 * the picture type to rebuild.
	 */
	private static final String FILE_PREFIX = "file=";

	private static final String RESOURCE_PREFIX = "resource=";

	private static final String ASSET_PREFIX = "asset=";

	public static final int DEFAULT_ADD_COLOR = Color.BLACK;

	public static final int NO_COLOR = -1;

	public static final float DEFAULT_BRIGHTNESS = 0;

	public static final float DEFAULT_CONTRAST = 1;

	public static final float DEFAULT_TRANSPARENCY = 0.8f;

	public static final float DEFAULT_SIZE = 1;

	/**
	 * Blur is applied only when the radius moves more than BLUR_THRESHOLD away from the previous
	 * radius. With this near-zero default, nothing is blurred until a radius above 0.31 is chosen.
	 */
	public static final float DEFAULT_BLUR_RADIUS = 0.01f;

	/**
	 * Both lists are trimmed from the oldest end before each append, so each can hold up to one
	 * more entry than these limits.
	 */
	public static final int MAX_PATHS = 50;
	public static final int MAX_OPERATIONS = 50;

	/** Identifier of edited picture used for storing data in TattooPreferences */
	private int pictureId;

	/** Picture name */
	private String pictureName;

	/** Bitmap with original image for this picture */
	private Bitmap bitmap;

	/** Copy of the bitmap used as blur input */
	private Bitmap blurredBitmap;

	/** Defines if this picture bitmap is undependent and may be recycled */
	private boolean bitmapRecyclable;

	/** If this picture bitmap is colored image (or only white and black) */
	private boolean colored;

	/** Key used by editor to restore resource after quit */
	private String restoreKey;

	/** Helper matrix object for temporary use (avoid creating many matrix instances) */
	private Matrix tempMatrix = new Matrix();

	/** Helper path object for temporary use */
	private Path tempPath = new Path();

	/** Context in which this picture lives (needed by RenderScript) */
	private Context context;

	/** Set once a new picture has been loaded with {@link #loadPicture(Picture, boolean)} */
	private boolean busy;

	/**
	 * Eraser paths, oldest first: the last element is the path being drawn (getCurrentPath creates
	 * one if the list is empty), and earlier elements are snapshots that undoPath falls back to.
	 */
	private LinkedList<Path> paths = new LinkedList<Path>();

	private float contrast;

	private float blurRadius;

	private int mulColor;
	private int addColor;

	private Matrix transform;
	private float transparency;
	private float height;
	private float width;

	private float brightness;

	private EditMode mode = EditMode.MOVE;

	/**
	 * While false, setters and path edits skip storage writes. The restore constructor keeps it
	 * false while reading and replaying stored data, so the replay is not appended to storage
	 * again.
	 */
	private boolean bound;

	private LinkedList<EffectState> operations = new LinkedList<EffectState>();

	private TattooPreferences storage;

	private RenderScript renderScript;

	private Allocation inputAllocation;

	private Allocation outputAllocation;

	private ScriptIntrinsicBlur blurScript;

	public PictureEditor(Context context, int pictureId, Picture picture) {
		this(context, pictureId, picture.getName(), picture.getBitmap(), buildStorageKey(picture), picture.isColored(),
				picture.isRecycleBitmap());
	}

	public PictureEditor(Context context, int pictureId, String pictureName, Bitmap bitmap, String restoreKey, boolean colored,
			boolean bitmapRecyclable) {
		this.bound = true;

		this.context = context;
		this.pictureId = pictureId;
		this.pictureName = pictureName;
		this.bitmap = bitmap;
		this.restoreKey = restoreKey;
		this.colored = colored;
		this.bitmapRecyclable = bitmapRecyclable;
		// Storage has to exist before reset runs, since reset clears it and rewrites it.
		this.storage = new TattooPreferences(context, pictureId);

		reset();
	}

	public PictureEditor(Context context, int pictureId) throws IllegalArgumentException {
		this.bound = false;

		this.context = context;
		this.pictureId = pictureId;

		storage = new TattooPreferences(context, pictureId);
		this.pictureName = storage.getName();
		this.restoreKey = storage.getRestoreKey();
		// restoreFromKey sets bitmap and bitmapRecyclable; a key that yields no bitmap leaves
		// bitmap null and ends construction with the exception below.
		restoreFromKey(context, restoreKey);
		if(bitmap == null) {
			throw new IllegalArgumentException("Bitmap cannot be restored, probably id is incorrect");
		}

		this.colored = storage.isColored();
		this.storage.replayPaths(this);
		this.transform = storage.getMatrix();
		this.transparency = storage.getTransparency();
		this.height = storage.getHeight();
		this.width = storage.getWidth();
		this.mulColor = storage.getMulColor();
		this.addColor = storage.getAddColor();
		this.contrast = storage.getContrast();
		this.brightness = storage.getBrightness();
		this.blurRadius = storage.getBlur();
		// Reapplies the stored blur. A stored radius of 5 differs from the default 0.01 by more
		// than 0.3, so the blur runs; a stored default radius leaves the bitmap as loaded.
		applyBlur(blurRadius, DEFAULT_BLUR_RADIUS);
		this.mode = storage.getMode();
		this.operations = storage.getUndoList();

		this.bound = true;
	}

	public boolean isColored() {
		return colored;
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isBitmapRecyclable() {
		return bitmapRecyclable;
	}

	public boolean canUndoPath() {
		// The last path is the one being drawn, so an undo needs at least one earlier snapshot to
		// fall back to.
		return paths.size() > 1;
	}

	public boolean hasOperations() {
		return !operations.isEmpty();
	}

	public void loadPicture(Picture newTattoo, boolean cancelCurrentOperations) {
		this.busy = true;
		// Frees the old bitmap and the RenderScript objects first, so the next applyBlur rebuilds
		// them for the new bitmap.
		releaseResources(false);
		if(cancelCurrentOperations) {
			// Once the paths are cleared, the ClearOperation entries that stood for them are
			// dropped from the undo list, while effect operations stay.
			this.paths.clear();
			Iterator<EffectState> it = operations.iterator();
			while(it.hasNext()) {
				EffectState next = it.next();
				if(next instanceof ClearOperation) {
					it.remove();
				}
			}
			storage.clearPrefs();
		}
		pictureName = newTattoo.getName();
		storage.saveName(pictureName);
		bitmap = newTattoo.getBitmap();
		bitmapRecyclable = newTattoo.isRecycleBitmap();
		restoreKey = buildStorageKey(newTattoo);
		storage.saveRestoreKey(restoreKey);
		colored = newTattoo.isColored();
		storage.saveIsColored(colored);

		// Effect values survive the switch, and the current blur radius is applied to the new
		// bitmap straight away.
		applyBlur(blurRadius, DEFAULT_BLUR_RADIUS);
	}

	private boolean applyBlur(float newRadius, float oldRadius) {
		// Returns true whenever the change passes the threshold, even if RenderScript threw and
		// only a log line was written. Smaller changes, e.g. 2.0 to 2.2, return false and leave
		// the bitmap untouched.
		if(Math.abs(newRadius - oldRadius) > BLUR_THRESHOLD) {
			if(blurredBitmap == null) {
				// Bitmap.getConfig can return null, in which case ARGB_8888 is used; the copy is
				// mutable.
				Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
				blurredBitmap = bitmap.copy(config, true);
			}
			if(blurredBitmap != null) {
				try {
					// The RenderScript objects are built once per bitmap and then reused. The
					// input allocation wraps the unblurred copy, so each new radius is applied to
					// the original pixels rather than to an already blurred result.
					if(blurredBitmap != null && renderScript == null) {
						renderScript = RenderScript.create(context);
						inputAllocation = Allocation.createFromBitmap(renderScript, blurredBitmap);
						outputAllocation = Allocation.createTyped(renderScript, inputAllocation.getType());
						blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
						blurScript.setInput(inputAllocation);
					}

					blurScript.setRadius(newRadius);
					blurScript.forEach(outputAllocation);
					// The blurred result overwrites the editor's own bitmap, which is the one
					// getBitmap returns.
					outputAllocation.copyTo(bitmap);
				} catch(RSRuntimeException e) {
					Log.e("TattooLoadTask", "Blur failed", e);
				}
			}

			return true;
		}
		else {
			return false;
		}
	}

	public EffectState peekOperation() {
		if(hasOperations()) {
			return this.operations.peekLast();
		}
		else {
			return null;
		}
	}

	public void resetAll() {
		reset();
	}

	protected boolean loadPictureData(Context context, Picture newTattoo) {
		return TattooLoadTask.loadTattoo(context, newTattoo);
	}

	public static final float BLUR_THRESHOLD = 0.3f;

	/**
	 * With releaseStorage false, as in loadPicture, only images and RenderScript objects are
	 * freed; with true, as in release, the context is dropped as well and the stored state is
	 * cleared if the editor is bound.
	 */
	private void releaseResources(boolean releaseStorage) {
		if(releaseStorage) {
			this.context = null;
		}

		if(bitmap != null) {
			// A bitmap this editor owns is recycled; a shared one goes back to the tattoo cache
			// instead.
			if(bitmapRecyclable) {
				bitmap.recycle();
			}
			else {
				MainActivity.getTattooCache().release(bitmap);
			}
		}
		if(blurredBitmap != null) {
			blurredBitmap.recycle();
			blurredBitmap = null;
		}

		if(renderScript != null) {
			// Failures in destroy are swallowed, so one object failing does not stop the others
			// from being released.
			try {
				renderScript.destroy();
			} catch(Throwable t) {

			}
			renderScript = null;
		}

		if(inputAllocation != null) {
			try {
				inputAllocation.destroy();
			} catch(Throwable t) {

			}
			inputAllocation = null;
		}

		if(outputAllocation != null) {
			try {
				outputAllocation.destroy();
			} catch(Throwable t) {

			}
			outputAllocation = null;
		}

		if(blurScript != null) {
			try {
				blurScript.destroy();
			} catch(Throwable t) {

			}
			blurScript = null;
		}

		if(releaseStorage && bound) {
			storage.clearPrefs();
		}
	}

	protected void restoreFromKey(Context context, String restoreKey) {
		if(restoreKey.startsWith(ASSET_PREFIX)) {
			String assetPath = restoreKey.substring(ASSET_PREFIX.length());
			// A temporary picture with a placeholder name is built only to load the bitmap through
			// loadPictureData, which subclasses may override.
			Picture tmp = new AssetPicture(context.getAssets(), assetPath, "dummyName", true, 0, false, false);
			loadPictureData(context, tmp);
			bitmap = tmp.getBitmap();
			bitmapRecyclable = tmp.isRecycleBitmap();
		}
		else if(restoreKey.startsWith(FILE_PREFIX)) {
			File file = new File(restoreKey.substring(FILE_PREFIX.length()));
			Picture tmp = new FilePicture(file, "dummyName", true, 0, false, false);
			loadPictureData(context, tmp);
			bitmap = tmp.getBitmap();
			bitmapRecyclable = tmp.isRecycleBitmap();
		}
		else if(restoreKey.startsWith(RESOURCE_PREFIX)) {
			// Resource keys end in a decimal id, e.g. "resource=42"; a non-numeric tail throws
			// NumberFormatException.
			int id = Integer.parseInt(restoreKey.substring(RESOURCE_PREFIX.length()));
			Picture tmp = new ResourcePicture(id, "dummyName", true, 0, false, false);
			loadPictureData(context, tmp);
			bitmap = tmp.getBitmap();
			bitmapRecyclable = tmp.isRecycleBitmap();
		}
		else {
			throw new IllegalArgumentException("This restoreKey is not supported");
		}
	}

	/**
	 * Initiates picture state to default
	 */
	protected void reset() {
		this.transform = null;
		this.transparency = DEFAULT_TRANSPARENCY;
		this.height = DEFAULT_SIZE;
		this.width = DEFAULT_SIZE;
		this.paths.clear();

		mulColor = NO_COLOR;
		addColor = DEFAULT_ADD_COLOR;
		contrast = DEFAULT_CONTRAST;
		brightness = DEFAULT_BRIGHTNESS;
		blurRadius = DEFAULT_BLUR_RADIUS;

		operations.clear();
		addResetOperation();

		// Clearing the prefs wipes the picture identity too, so the restore key, name and color
		// flag are written back straight after.
		storage.clearPrefs();
		storage.saveRestoreKey(restoreKey);
		storage.saveName(pictureName);
		storage.saveIsColored(colored);
	}

	public static String buildStorageKey(Picture picture) {
		// Inverse of restoreFromKey, e.g. a ResourcePicture with id 42 gives "resource=42"; any
		// other Picture subclass is rejected.
		if(picture instanceof AssetPicture) {
			return ASSET_PREFIX + ((AssetPicture) picture).getAssetPath();
		}
		else if(picture instanceof FilePicture) {
			return FILE_PREFIX + ((FilePicture) picture).getFile().getAbsolutePath();
		}
		else if(picture instanceof ResourcePicture) {
			return RESOURCE_PREFIX + ((ResourcePicture) picture).getResourceId();
		}
		else {
			throw new IllegalArgumentException("This subclass of AbstractPicture is not supported");
		}
	}

	public void saveState() {
		storage.saveRestoreKey(restoreKey);
		// Each setter is called with its current value only for the storage write, which happens
		// when the editor is bound.
		setTransform(transform);
		setTransparency(transparency);
		setHeight(height);
		setWidth(width);
		setColors(mulColor, addColor);
		setContrast(contrast);
		setBrightness(brightness);
		setBlurRadius(blurRadius);
		storage.saveMode(mode);
		storage.saveUndoList(operations);
	}

	public void pushPath() {
		while(paths.size() > MAX_PATHS) {
			paths.removeFirst();
		}
		// The copy is appended as the new current path, so the path just drawn stays behind as an
		// undo snapshot, and a ClearOperation marks the step in the undo list.
		paths.addLast(new Path(getCurrentPath()));

		operations.add(new ClearOperation());

		if(bound) {
			storage.appendSaveErase();
		}
	}

	public void addResetOperation() {
		addOperation(new ResetEffect());
	}

	public void addBlurOperation() {
		addOperation(new BlurAdjustment(blurRadius));
	}

	public void addBrightnessOperation() {
		addOperation(new BrightnessAdjustment(brightness));
	}

	public void addColorOperation() {
		addOperation(new ColorEffect(mulColor, addColor));
	}

	public void addContrastOperation() {
		addOperation(new ContrastEffect(contrast));
	}

	public void addFlipHorizontalOperation() {
		addOperation(new FlipHorizontalEffect());
	}

	public void addFlipVerticalOperation() {
		addOperation(new FlipVerticalEffect());
	}

	public void addHeightOperation() {
		addOperation(new HeightEffect(height));
	}

	public void addTransformOperation() {
		addOperation(new PositionUndoState(new Matrix(transform)));
	}

	public void addTransparencyOperation() {
		addOperation(new TransparencyEffect(transparency));
	}

	public void addWidthOperation() {
		addOperation(new WidthEffect(width));
	}

	public void setBlurRadius(float blurRadius) {
		// The field changes only when the blur actually ran, so a change under the threshold keeps
		// the old radius, and that old radius is what gets stored.
		if(applyBlur(blurRadius, this.blurRadius)) {
			this.blurRadius = blurRadius;
		}
		if(bound) {
			storage.saveBlur(this.blurRadius);
		}
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
		if(bound) {
			storage.saveBrightness(brightness);
		}
	}

	protected void addOperation(EffectState operation) {
		while(operations.size() > MAX_OPERATIONS)
			operations.removeFirst();

		this.operations.addLast(operation);
	}

	public void setColors(int mulColor, int addColor) {
		this.mulColor = mulColor;
		this.addColor = addColor;
		if(bound) {
			storage.saveMulColor(this.mulColor);
			storage.saveAddColor(this.addColor);
		}
	}

	public void setContrast(float contrast) {
		this.contrast = contrast;
		if(bound) {
			storage.saveContrast(contrast);
		}
	}

	public void setMode(EditMode mode) {
		// Paths are mapped through the transform when switching from MOVE to ERASE and back
		// through its inverse when switching from ERASE to MOVE. Other mode changes, and a null
		// transform, leave the paths as they are.
		if(transform != null) {
			Matrix newTransform = null;
			if(this.mode == EditMode.MOVE && mode == EditMode.ERASE) {
				newTransform = transform;
			}
			else if(this.mode == EditMode.ERASE && mode == EditMode.MOVE) {
				newTransform = getInverseTransform();
			}

			transformPaths(newTransform);
		}
		this.mode = mode;
		if(bound) {
			storage.saveMode(mode);
		}
	}

	public void setHeight(float height) {
		this.height = height;
		if(bound) {
			storage.saveHeight(height);
		}
	}

	public void finishPath() {
		pushPath();
		// After pushPath the current path is the fresh copy, which is emptied here so drawing
		// starts blank while the finished shape stays as the previous entry.
		getCurrentPath().reset();
		if(bound) {
			storage.appendClearErases();
		}
	}

	public void setTransform(Matrix transform) {
		this.transform = transform;
		if(bound) {
			storage.saveMatrix(transform);
		}
	}

	/**
	 * Releases bitmaps and RenderScript resources and clears the stored state
	 */
	public void release() {
		releaseResources(true);
	}

	public void setTransparency(float transparency) {
		this.transparency = transparency;
		if(bound) {
			storage.saveTransparency(transparency);
		}
	}

	public void setWidth(float width) {
		this.width = width;
		if(bound) {
			storage.saveWidth(width);
		}
	}

	public void addCircle(float x, float y, float radius, boolean erase) {
		tempPath.reset();
		tempPath.addCircle(x, y, radius, Path.Direction.CCW);
		// An erase stroke cuts the circle out of the current path; any other stroke merges the
		// circle into it.
		getCurrentPath().op(tempPath, erase ? Path.Op.DIFFERENCE : Path.Op.UNION);

		if(bound) {
			storage.appendErase(x, y, radius, erase);
		}
	}

	public void transformPaths(Matrix newTransform) {
		if(newTransform != null) {
			Iterator<Path> it = paths.iterator();
			while(it.hasNext()) {
				Path path = it.next();
				path.transform(newTransform);
			}
			if(bound) {
				storage.appendTransformAll(newTransform);
			}
		}
	}

	public void addPolygon(float[] poly) {
		Path currentPath = getCurrentPath();
		currentPath.setFillType(Path.FillType.WINDING);
		// poly holds x,y pairs. Six values give moveTo(p0,p1), lineTo(p2,p3), lineTo(p4,p5) and a
		// closing edge; an odd last value is ignored, and fewer than two values throw.
		currentPath.moveTo(poly[0], poly[1]);
		for(int i = 1; i < poly.length / 2; i++) {
			currentPath.lineTo(poly[2 * i], poly[2 * i + 1]);
		}
		currentPath.close();

		if(bound) {
			storage.appendErasePolygon(poly);
		}
	}

	public EffectState popOperation() {
		if(hasOperations()) {
			return this.operations.removeLast();
		}
		else
			return null;
	}

	public int getAddColor() {
		return addColor;
	}

	public void undoPath() {
		if(canUndoPath()) {
			paths.removeLast();
		}
		if(bound) {
			storage.appendUndoErase();
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public float getBlurRadius() {
		return blurRadius;
	}

	public float getBrightness() {
		return brightness;
	}

	public float getContrast() {
		return contrast;
	}

	public Path getCurrentPath() {
		if(paths.isEmpty()) {
			paths.addLast(new Path());
		}
		return paths.getLast();
	}

	public float getHeight() {
		return height;
	}

	public int getPictureId() {
		return pictureId;
	}

	protected Matrix getInverseTransform() {
		// The inverse lands in the shared tempMatrix, so the next call overwrites the returned
		// matrix and it should not be kept.
		transform.invert(tempMatrix);
		return tempMatrix;
	}

	public Matrix getTransform() {
		return transform;
	}

	public EditMode getMode() {
		return mode;
	}

	public int getMulColor() {
		return mulColor;
	}

	public String getPictureName() {
		return pictureName;
	}

	public String getStorageKey() {
		return restoreKey;
	}

	public float getTransparency() {
		return transparency;
	}

	/**
	 * @return Last operation (effect) name or null if there is none
	 */
	public String getLastOperationName(Context context) {
		return operations.isEmpty() ? null : context.getString(operations.getLast().getTitleResId());
	}

	public float getWidth() {
		return width;
	}
}

/*
 * A TattooView for inpainting: layer index 1 is always the active one, every tattoo is drawn
 * clipped to its path, and undo is refused after a clear. hasSelection tells whether a selection
 * path exists, and renderMask draws the current path as a white area on black in source-image
 * coordinates.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;

import com.mobile.bizo.tattoolibrary.ClearOperation;
import com.mobile.bizo.tattoolibrary.EffectFragment;
import com.mobile.bizo.tattoolibrary.PictureEditor;
import com.mobile.bizo.tattoolibrary.TattooView;

public class InpaintingEffectView extends TattooView {
  @Override
  protected float getDefaultScaleMult() {
    return 1f;
  }

  @Override
  protected void drawTattoo(Canvas canvas, PictureEditor pictureEditor, boolean transformed) {
    // Every tattoo is drawn with an intersect clip, whatever the transformed flag says.
    drawTattooClipped(canvas, pictureEditor, false, Region.Op.INTERSECT);
  }

  @Override
  public boolean isCurrentTattooReady() {
    final PictureEditor current = getCurrentTattoo();
    // Ready only when the top operation exists and is not a ClearOperation, so undo stops at a
    // clear.
    return current!=null && current.hasOperations() && !(current.peekOperation() instanceof ClearOperation);
  }

  @Override
  public boolean undoCurrentTattooOperation() {
    if (!isCurrentTattooReady()) {
      return false;
    }
    return super.undoCurrentTattooOperation();
  }

  @Override
  public void setActiveTattooIndex(int activeTattooIndex) {
    // Any requested index is replaced by 1, so layer 1 stays active.
    super.setActiveTattooIndex(1);
  }

  public boolean hasSelection() {
    final PictureEditor current = getCurrentTattoo();
    // A selection exists when the current editor has a path it can undo.
    return current != null && current.canUndoPath();
  }

  public static void renderMask(Bitmap srcBitmap, Bitmap dstBitmap, Matrix viewTransform, PictureEditor tattooEditor) {
    Paint paint = new Paint();
    Matrix inverse = new Matrix();
    Canvas canvas = new Canvas(dstBitmap);
    // The mask starts all black; only the clipped path area is filled white.
    canvas.drawColor(0xff000000);
    final Bitmap tbm = tattooEditor.getBitmap();
    final Matrix matrix = tattooEditor.getTransform();
    if (tbm != null && matrix != null) {
      canvas.save();
      Matrix src2dst = new Matrix();
      // src2dst maps a point first by the editor's transform, then by the inverse of
      // viewTransform.
      viewTransform.invert(src2dst);
      src2dst.preConcat(matrix);
      Path path = new Path(tattooEditor.getCurrentPath());
      // In ERASE mode the path is first mapped through the inverse editor transform, which cancels
      // the editor transform in src2dst, so the net mapping is the inverse of viewTransform alone.
      if (tattooEditor.getMode() == EffectFragment.EditMode.ERASE) {
        matrix.invert(inverse);
        path.transform(inverse);
      }
      path.transform(src2dst);
      canvas.clipPath(path, Region.Op.INTERSECT);
      paint.setAlpha((int)Math.max(0, Math.min(255, tattooEditor.getTransparency() * 255)));
      canvas.drawColor(0xffffffff);
      canvas.restore();
    }
    try {
      // Detaches the destination bitmap from the canvas, ignoring a NullPointerException thrown by
      // that call.
      canvas.setBitmap(null);
    }
    catch (NullPointerException ex) {
      // ignored
    }
  }

  public InpaintingEffectView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public InpaintingEffectView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public InpaintingEffectView(Context context) {
    super(context);
  }


}

/*
 * Saves and restores the state of one tattoo layer in a private SharedPreferences file named after
 * the picture id. Each scalar setting has its own key, and its getter falls back to a
 * PictureEditor default when nothing was saved. The undo list is stored as one newline-joined
 * string of EffectState entries and rebuilt by key. Erase path edits are appended as numbered
 * one-line commands, and replayPaths runs them on a PictureEditor in the same order. Every write
 * goes through apply(), so it reaches disk asynchronously.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.text.TextUtils;

import java.util.LinkedList;

/**
 * Persists one tattoo layer, so it can be rebuilt after the process is killed. Erase path edits
 * are journaled in order ("path_0", "path_1", ...) and replayed on restore.
 */
public class TattooPreferences {
    /**
     * These names are the stored keys, so renaming one loses the values saved under the old name.
     */
    private static final String NAME_KEY = "name";
    private static final String RESTORE_KEY = "restoreKey";
    private static final String COLORED_KEY = "colored";
    private static final String MATRIX_KEY = "matrix";
    private static final String TRANSPARENCY_KEY = "transparency";
    private static final String HEIGHT_KEY = "height";
    private static final String WIDTH_KEY = "width";
    private static final String MUL_COLOR_KEY = "mulColor";
    private static final String ADD_COLOR_KEY = "addColor";
    private static final String CONTRAST_KEY = "contrast";
    private static final String BRIGHTNESS_KEY = "brightness";
    private static final String BLUR_KEY = "blur";
    private static final String MODE_KEY = "mode";
    private static final String UNDO_KEY = "undo";
    private static final String PATHS_COUNT_KEY = "pathsCount";
    /**
     * Prefix of journal entries: the n-th appended edit is stored under path_n, and
     * PATHS_COUNT_KEY holds the next free index.
     */
    private static final String PATH_KEY = "path_";

    private final SharedPreferences prefs;

    public TattooPreferences(Context context, int pictureId) {
        // Each picture id gets its own file, so two instances for the same id read and write the
        // same values.
        prefs = context.getSharedPreferences("tattoo_layer_" + pictureId, Context.MODE_PRIVATE);
    }

    public String getName() {
        return prefs.getString(NAME_KEY, null);
    }

    public String getRestoreKey() {
        // Empty string, not null, when no restore key was saved.
        return prefs.getString(RESTORE_KEY, "");
    }

    public boolean isColored() {
        return prefs.getBoolean(COLORED_KEY, false);
    }

    /**
     * Null when no placement was saved.
     */
    public Matrix getMatrix() {
        String value = prefs.getString(MATRIX_KEY, null);
        // The stored value is the nine comma-separated Matrix values written by formatMatrix.
        return value != null ? parseMatrix(value) : null;
    }

    public float getTransparency() {
        return prefs.getFloat(TRANSPARENCY_KEY, PictureEditor.DEFAULT_TRANSPARENCY);
    }

    public float getHeight() {
        return prefs.getFloat(HEIGHT_KEY, PictureEditor.DEFAULT_SIZE);
    }

    public float getWidth() {
        return prefs.getFloat(WIDTH_KEY, PictureEditor.DEFAULT_SIZE);
    }

    public int getMulColor() {
        return prefs.getInt(MUL_COLOR_KEY, PictureEditor.NO_COLOR);
    }

    public int getAddColor() {
        return prefs.getInt(ADD_COLOR_KEY, PictureEditor.DEFAULT_ADD_COLOR);
    }

    public float getContrast() {
        return prefs.getFloat(CONTRAST_KEY, PictureEditor.DEFAULT_CONTRAST);
    }

    public float getBrightness() {
        return prefs.getFloat(BRIGHTNESS_KEY, PictureEditor.DEFAULT_BRIGHTNESS);
    }

    public float getBlur() {
        return prefs.getFloat(BLUR_KEY, PictureEditor.DEFAULT_BLUR_RADIUS);
    }

    public EffectFragment.EditMode getMode() {
        // An int that fromValue does not know gives null, which falls back to MOVE, the same as
        // when no mode was saved.
        EffectFragment.EditMode mode = EffectFragment.EditMode.fromValue(prefs.getInt(MODE_KEY, EffectFragment.EditMode.MOVE.getValue()));
        return mode != null ? mode : EffectFragment.EditMode.MOVE;
    }

    /**
     * Entries with an unknown key or a broken value are skipped.
     */
    public LinkedList<EffectState> getUndoList() {
        LinkedList<EffectState> result = new LinkedList<EffectState>();
        // TextUtils.split returns an empty array for an empty string, so with no saved list the
        // result is empty rather than one bad entry.
        String saved = prefs.getString(UNDO_KEY, "");
        for (String entry : TextUtils.split(saved, "\n")) {
            // Malformed numbers raise NumberFormatException, a subclass of
            // IllegalArgumentException, so such an entry is dropped and the rest still load.
            try {
                EffectState state = parseState(entry);
                if (state != null) {
                    result.add(state);
                }
            } catch (IllegalArgumentException e) {
            }
        }
        return result;
    }

    private static EffectState parseState(String entry) {
        // Dispatch on the key prefix. The flip effects carry no payload, so the entry is not
        // passed on. An unknown key returns null, and the caller skips it.
        String key = EffectState.extractKey(entry);
        if ("blur".equals(key)) return new BlurAdjustment(entry);
        if ("brightness".equals(key)) return new BrightnessAdjustment(entry);
        if ("flipHorizontal".equals(key)) return new FlipHorizontalEffect();
        if ("flipVertical".equals(key)) return new FlipVerticalEffect();
        if ("height".equals(key)) return new HeightEffect(entry);
        if ("position".equals(key)) return new PositionUndoState(entry);
        if ("transparency".equals(key)) return new TransparencyEffect(entry);
        if ("width".equals(key)) return new WidthEffect(entry);
        if ("erase".equals(key)) return new ClearOperation(entry);
        if ("reset".equals(key)) return new ResetEffect(entry);
        if ("color".equals(key)) return new ColorEffect(entry);
        if ("contrast".equals(key)) return new ContrastEffect(entry);
        return null;
    }

    /**
     * Runs the journaled path edits on the editor in the order they were made.
     */
    public void replayPaths(PictureEditor editor) {
        // Each entry is an op letter followed by space-separated fields: e x y radius erase; p
        // with comma-joined floats; t with nine comma-joined matrix values; s, c and u with none.
        // Example: appendErase(10.5f, 20f, 8f, true) stores "e 10.5 20.0 8.0 true", which replays
        // as addCircle(10.5, 20.0, 8.0, true).
        int count = prefs.getInt(PATHS_COUNT_KEY, 0);
        for (int i = 0; i < count; ++i) {
            // A missing entry reads as "", so op is "", which matches no branch and is skipped, as
            // is any unknown op. A bad number throws NumberFormatException out of this method.
            String[] parts = prefs.getString(PATH_KEY + i, "").split(" ");
            String op = parts[0];
            if ("e".equals(op)) {
                editor.addCircle(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3]), Boolean.parseBoolean(parts[4]));
            } else if ("p".equals(op)) {
                editor.addPolygon(parseFloats(parts[1]));
            } else if ("t".equals(op)) {
                editor.transformPaths(parseMatrix(parts[1]));
            } else if ("s".equals(op)) {
                editor.pushPath();
            } else if ("c".equals(op)) {
                // c resets the editor's current path object in place.
                editor.getCurrentPath().reset();
            } else if ("u".equals(op)) {
                editor.undoPath();
            }
        }
    }

    public void saveName(String name) {
        prefs.edit().putString(NAME_KEY, name).apply();
    }

    public void saveRestoreKey(String restoreKey) {
        prefs.edit().putString(RESTORE_KEY, restoreKey).apply();
    }

    public void saveIsColored(boolean colored) {
        prefs.edit().putBoolean(COLORED_KEY, colored).apply();
    }

    public void saveMatrix(Matrix matrix) {
        // A null matrix is written as null, which SharedPreferences treats as removing the key, so
        // getMatrix then returns null.
        prefs.edit().putString(MATRIX_KEY, matrix != null ? formatMatrix(matrix) : null).apply();
    }

    public void saveTransparency(float value) {
        prefs.edit().putFloat(TRANSPARENCY_KEY, value).apply();
    }

    public void saveHeight(float value) {
        prefs.edit().putFloat(HEIGHT_KEY, value).apply();
    }

    public void saveWidth(float value) {
        prefs.edit().putFloat(WIDTH_KEY, value).apply();
    }

    public void saveMulColor(int value) {
        prefs.edit().putInt(MUL_COLOR_KEY, value).apply();
    }

    public void saveAddColor(int value) {
        prefs.edit().putInt(ADD_COLOR_KEY, value).apply();
    }

    public void saveContrast(float value) {
        prefs.edit().putFloat(CONTRAST_KEY, value).apply();
    }

    public void saveBrightness(float value) {
        prefs.edit().putFloat(BRIGHTNESS_KEY, value).apply();
    }

    public void saveBlur(float value) {
        prefs.edit().putFloat(BLUR_KEY, value).apply();
    }

    public void saveMode(EffectFragment.EditMode mode) {
        prefs.edit().putInt(MODE_KEY, mode.getValue()).apply();
    }

    /**
     * Entries are joined with a newline in list order, and getUndoList splits on the same
     * character. A toSavedString that contains a newline would therefore come back as two entries.
     */
    public void saveUndoList(LinkedList<EffectState> undoList) {
        StringBuilder builder = new StringBuilder();
        for (EffectState state : undoList) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(state.toSavedString());
        }
        prefs.edit().putString(UNDO_KEY, builder.toString()).apply();
    }

    public void appendErase(float x, float y, float radius, boolean erase) {
        appendPath("e " + x + " " + y + " " + radius + " " + erase);
    }

    /**
     * Example: {1f, 2f, 3f} is stored as "p 1.0,2.0,3.0". The commas keep the whole polygon in one
     * space-free field for replayPaths.
     */
    public void appendErasePolygon(float[] poly) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < poly.length; ++i) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append(poly[i]);
        }
        appendPath("p " + builder);
    }

    public void appendTransformAll(Matrix matrix) {
        appendPath("t " + formatMatrix(matrix));
    }

    public void appendSaveErase() {
        // s, c and u carry no data; their effect comes from their place in the journal.
        appendPath("s");
    }

    public void appendClearErases() {
        appendPath("c");
    }

    public void appendUndoErase() {
        appendPath("u");
    }

    public void clearPrefs() {
        // Clears every key, including the path count, so the next appended edit starts again at
        // path_0.
        prefs.edit().clear().apply();
    }

    private void appendPath(String entry) {
        // Reads the next index, then writes the entry and the incremented count in one editor, so
        // both reach the file together.
        int count = prefs.getInt(PATHS_COUNT_KEY, 0);
        prefs.edit().putString(PATH_KEY + count, entry).putInt(PATHS_COUNT_KEY, count + 1).apply();
    }

    private static String formatMatrix(Matrix matrix) {
        // Matrix.getValues fills nine floats. They are joined with commas and no spaces, so the
        // result stays a single field when a journal line is split on spaces.
        float[] values = new float[9];
        matrix.getValues(values);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; ++i) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append(values[i]);
        }
        return builder.toString();
    }

    private static float[] parseFloats(String value) {
        String[] split = value.split(",");
        float[] result = new float[split.length];
        for (int i = 0; i < split.length; ++i) {
            result[i] = Float.parseFloat(split[i]);
        }
        return result;
    }

    private static Matrix parseMatrix(String value) {
        Matrix matrix = new Matrix();
        // setValues reads nine values, the count that formatMatrix writes.
        matrix.setValues(parseFloats(value));
        return matrix;
    }
}

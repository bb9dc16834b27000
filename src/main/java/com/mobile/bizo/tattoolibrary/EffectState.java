/*
 * Base for undoable effect states that are saved to, and restored from, a single "key=value"
 * string. toSavedString joins a subclass's getKey and getValueString, and a subclass's string
 * constructor reads the value back with extractValue and the parse helpers. extractKey reads the
 * key of a saved string without needing an instance. accept hands the state to a TattooView to
 * apply.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Matrix;

/**
 * Stores state of applying effect to the TattooView.
 */
public abstract class EffectState {

	public static final String SEPARATOR = "=";

	public EffectState() {
	}

	public EffectState(String savedInstance) throws IllegalArgumentException {
	}

	/**
	 * Returns static resStringId displayed by Undo.
	 */
	public abstract int getTitleResId();

	public static String extractKey(String value) throws IllegalArgumentException {
		if (!value.contains(SEPARATOR))
			throw new IllegalArgumentException("Wrong savedInstance");

		// A limit of 2 splits only at the first "=", so values may themselves contain "=". For
		// example, "position=a=b" gives the key "position".
		String[] data = value.split(SEPARATOR, 2);
		return data[0];
	}

	protected String formatFloat(float value) {
		return String.valueOf(value);
	}

	protected String extractValue(String value) throws IllegalArgumentException {
		// Rejects a string saved by a different subclass, because its key prefix differs.
		if (!value.startsWith(getKey() + SEPARATOR))
			throw new IllegalArgumentException("Wrong savedInstance");
		String[] data = value.split(SEPARATOR, 2);
		return data[1];
	}

	/**
	 * Gets key, value pair that allows to recreate state.
	 */
	public String toSavedString() {
		return getKey() + SEPARATOR + getValueString();
	}

	protected abstract String getKey();

	protected String formatInt(int value) {
		return String.valueOf(value);
	}

	protected String formatMatrix(Matrix m) {
		if (m == null)
			return null;
		float[] values = new float[9];
		m.getValues(values);
		StringBuilder builder = new StringBuilder();
		// An identity matrix yields "1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0", and the trailing comma
		// is removed below.
		final int n = 9;
		for (int i = 0; i < n; ++i) {
			builder.append(values[i]);
			builder.append(",");
		}
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	/**
	 * Gets inner value (wrapped by toSavedString and unwrapped by extractValue).
	 */
	protected abstract String getValueString();

	protected float parseFloatValue(String value) {
		return Float.parseFloat(value);
	}

	protected int parseIntValue(String value) {
		return Integer.parseInt(value);
	}

	protected Matrix parseMatrix(String valueString) {
		Matrix result = null;
		if (valueString != null) {
			String[] split = valueString.split(",");
			float[] values = new float[split.length];
			for (int i = 0; i < split.length; ++i) {
				values[i] = Float.parseFloat(split[i]);
			}
			result = new Matrix();
			result.setValues(values);
		}
		return result;
	}

	public abstract void accept(TattooView visitor);
}

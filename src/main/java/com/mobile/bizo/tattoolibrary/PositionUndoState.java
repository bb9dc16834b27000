/*
 * Undo state that holds a tattoo's position matrix. It is saved as "position=" followed by nine
 * comma-separated values and applied back through TattooView.setMatrixFromState.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Matrix;

public class PositionUndoState extends EffectState {

	private Matrix matrix;
		
	public PositionUndoState(Matrix matrix) {
		// The matrix is kept by reference and not copied, so later changes the caller makes to it
		// show up in this state.
		this.matrix = matrix;
	}

	@Override
	protected String getKey(){
		return "position";
	}

	@Override
	public int getTitleResId() {
		return R.string.effect_undo_position;
	}

	@Override
	protected String getValueString() {
		return formatMatrix(matrix);
	}

	@Override
	public void accept(TattooView visitor) {
		visitor.setMatrixFromState(this);
	}

	public Matrix getMatrix() {
		return matrix;
	}

	public PositionUndoState(String savedInstance) throws IllegalArgumentException {
		super(savedInstance);
		String valueString = extractValue(savedInstance);
		matrix = parseMatrix(valueString);
	}
}

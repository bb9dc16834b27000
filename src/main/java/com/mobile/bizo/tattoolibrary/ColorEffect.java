/*
 * Undo entry that keeps a multiply and an add color for the current tattoo and puts them back with
 * TattooView.setCurrentTattooColors. The value is the two ints joined by a comma, written with
 * formatInt and read with parseIntValue.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * Undo entry holding the tattoo colors, saved as "color=mul,add".
 */
public class ColorEffect extends EffectState {
    private int mulColor;
    private int addColor;

    public ColorEffect(int mulColor, int addColor) {
        this.mulColor = mulColor;
        this.addColor = addColor;
    }

    public ColorEffect(String savedInstance) throws IllegalArgumentException {
        super(savedInstance);
        // The split yields mul first and add second, in the same order getValueString writes them.
        String[] values = extractValue(savedInstance).split(",");
        mulColor = parseIntValue(values[0]);
        addColor = parseIntValue(values[1]);
    }

    @Override
    protected String getKey() {
        return "color";
    }

    @Override
    protected String getValueString() {
        return formatInt(mulColor) + "," + formatInt(addColor);
    }

    @Override
    public int getTitleResId() {
        return AppResources.StringRes.effect_undo_color;
    }

    @Override
    public void accept(TattooView view) {
        view.setCurrentTattooColors(mulColor, addColor);
    }
}

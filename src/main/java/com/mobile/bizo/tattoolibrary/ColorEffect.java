package com.mobile.bizo.tattoolibrary;

/**
 * Undo entry holding the tattoo colors, saved as "color=outline,add".
 */
public class ColorEffect extends EffectState {
    private int outlineColor;
    private int addColor;

    public ColorEffect(int outlineColor, int addColor) {
        this.outlineColor = outlineColor;
        this.addColor = addColor;
    }

    public ColorEffect(String savedInstance) throws IllegalArgumentException {
        super(savedInstance);
        String[] values = extractValue(savedInstance).split(",");
        outlineColor = parseIntValue(values[0]);
        addColor = parseIntValue(values[1]);
    }

    @Override
    protected String getKey() {
        return "color";
    }

    @Override
    protected String getValueString() {
        return formatInt(outlineColor) + "," + formatInt(addColor);
    }

    @Override
    public int getTitleResId() {
        return AppResources.StringRes.effect_undo_color;
    }

    @Override
    public void accept(TattooView view) {
        view.setCurrentTattooSize(outlineColor, addColor);
    }
}

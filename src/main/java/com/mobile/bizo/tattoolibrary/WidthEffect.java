/*
 * An effect holding a tattoo width float that it applies to a TattooView. It is stored under the
 * key "width", formatted with formatFloat, and parsed back by the String constructor.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * Internal model effects for tattoos width change
 */
public class WidthEffect extends EffectState {
    private float width;

    public WidthEffect(float width) {
        this.width = width;
    }

    @Override
    protected String getKey() {
        return "width";
    }

    @Override
    public int getTitleResId() {
        return R.string.effect_undo_width;
    }

    @Override
    protected String getValueString() {
        return formatFloat(width);
    }

    @Override
    public void accept(TattooView tattooView) {
        // The stored value is passed to the view unchanged.
        tattooView.setTattooWidth(getWidth());
    }

    public float getWidth() {
        return width;
    }

    /**
     * The base constructor handles the string first, and then the width is parsed from its value
     * part. Input that cannot be parsed surfaces as IllegalArgumentException.
     */
    public WidthEffect(String effectString) throws IllegalArgumentException {
        super(effectString);

        width = parseFloatValue(extractValue(effectString));
    }
}

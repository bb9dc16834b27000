/*
 * An effect holding a transparency float that it applies to a TattooView. The string form uses the
 * key "transparency" and a value from formatFloat. The String constructor reverses this through
 * the base parser.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * Internal model effects for tattoos transparency change
 */
public class TransparencyEffect extends EffectState {
    private float transparency;

    public TransparencyEffect(float transparency) {
        this.transparency = transparency;
    }

    @Override
    protected String getKey() {
        return "transparency";
    }

    @Override
    public int getTitleResId() {
        return R.string.effect_undo_transparency;
    }

    @Override
    protected String getValueString() {
        return formatFloat(transparency);
    }

    @Override
    public void accept(TattooView tattooView) {
        // Sets the view's tattoo transparency to the stored value, with no range checks here.
        tattooView.setTattooTransparency(getTransparency());
    }

    public float getTransparency() {
        return transparency;
    }

    /**
     * The base constructor runs first, and then the value is read from the same string. Input that
     * cannot be parsed surfaces as IllegalArgumentException.
     */
    public TransparencyEffect(String effectString) throws IllegalArgumentException {
        super(effectString);

        transparency = parseFloatValue(extractValue(effectString));
    }
}

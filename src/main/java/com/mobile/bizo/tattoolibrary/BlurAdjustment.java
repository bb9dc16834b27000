/*
 * Holds a blur radius as an undoable effect state: the key "blur" and the formatted radius go to
 * the base class, the String constructor reads the value back with extractValue and
 * parseFloatValue, and accept pushes the radius to the TattooView.
 */
package com.mobile.bizo.tattoolibrary;

public class BlurAdjustment extends EffectState {
    private float blurRadius;

    public BlurAdjustment(float blurRadius) {
        this.blurRadius = blurRadius;
    }

    @Override
    protected String getKey() {
        return "blur";
    }

    @Override
    public int getTitleResId() {
        return AppResources.StringRes.effect_undo_blur;
    }

    @Override
    protected String getValueString() {
        return formatFloat(blurRadius);
    }

    @Override
    public void accept(TattooView tattooView) {
        tattooView.setTattooBlur(getBlurRadius());
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    public BlurAdjustment(String data) throws IllegalArgumentException {
        super(data);
        blurRadius = parseFloatValue(extractValue(data));
    }
}

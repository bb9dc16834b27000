/*
 * Undo entry that keeps one contrast float and puts it back with TattooView.setTattooContrast. The
 * value is written with formatFloat and read with parseFloatValue.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * Undo entry holding the tattoo contrast.
 */
public class ContrastEffect extends EffectState {
    private float contrast;

    public ContrastEffect(float contrast) {
        this.contrast = contrast;
    }

    public ContrastEffect(String savedInstance) throws IllegalArgumentException {
        super(savedInstance);
        // The whole text after the key is parsed as one float.
        contrast = parseFloatValue(extractValue(savedInstance));
    }

    @Override
    protected String getKey() {
        return "contrast";
    }

    @Override
    protected String getValueString() {
        return formatFloat(contrast);
    }

    @Override
    public int getTitleResId() {
        return AppResources.StringRes.effect_undo_contrast;
    }

    @Override
    public void accept(TattooView view) {
        view.setTattooContrast(contrast);
    }
}

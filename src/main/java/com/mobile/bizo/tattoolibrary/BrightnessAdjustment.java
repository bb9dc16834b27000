/*
 * Holds a brightness level as an undoable effect state: getKey and getValueString give the base
 * class the key "brightness" and the formatted level, the String constructor parses that value
 * back, and accept hands the level to TattooView.setTattooBrightness.
 */
package com.mobile.bizo.tattoolibrary;

public class BrightnessAdjustment extends EffectState {
    private float brightnessLevel;

    public BrightnessAdjustment(float brightnessLevel) {
        this.brightnessLevel = brightnessLevel;
    }

    @Override
    protected String getKey() {
        return "brightness";
    }

    @Override
    public int getTitleResId() {
        return AppResources.StringRes.effect_undo_brightness;
    }

    @Override
    protected String getValueString() {
        return formatFloat(brightnessLevel);
    }

    @Override
    public void accept(TattooView tattooView) {
        tattooView.setTattooBrightness(getBrightnessLevel());
    }

    public float getBrightnessLevel() {
        return brightnessLevel;
    }

    public BrightnessAdjustment(String data) throws IllegalArgumentException {
        // The base constructor runs on the same string before the value is extracted here, and the
        // declared IllegalArgumentException covers input that does not parse.
        super(data);
        brightnessLevel = parseFloatValue(extractValue(data));
    }
}

/*
 * Effect that records a tattoo height, written through EffectState under the key "height" with the
 * formatted float as its value. It is built either from a float or by parsing a stored string, and
 * accept sets that height on the view.
 */
package com.mobile.bizo.tattoolibrary;

public class HeightEffect extends EffectState {

    private float height;

    public HeightEffect(float height) {
        this.height = height;
    }

    /**
     * Declared to throw IllegalArgumentException for a string that doesn't parse.
     */
    public HeightEffect(String string) throws IllegalArgumentException {
        super(string);
        height = parseFloatValue(extractValue(string));
    }

    @Override
    protected String getKey() {
        return "height";
    }

    @Override
    protected String getValueString() {
        return formatFloat(height);
    }

    @Override
    public int getTitleResId() {
        return AppResources.StringRes.effect_undo_height;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public void accept(TattooView view) {
        view.setTattooHeight(getHeight());
    }
}

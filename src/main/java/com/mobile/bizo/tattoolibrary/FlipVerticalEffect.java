/*
 * Undo-history effect that mirrors the tattoo vertically; having no parameter, it writes an empty
 * value string.
 */
package com.mobile.bizo.tattoolibrary;

public class FlipVerticalEffect extends EffectState {

    @Override
    protected String getKey() {
        return "flipVertical";
    }

    @Override
    protected String getValueString() {
        return "";
    }

    @Override
    public int getTitleResId() {
        return AppResources.StringRes.effect_undo_verflip;
    }

    @Override
    public void accept(TattooView view) {
        view.flipVertical();
    }

}

/*
 * Undo-history effect that mirrors the tattoo horizontally; having no parameter, it writes an
 * empty value string.
 */
package com.mobile.bizo.tattoolibrary;

public class FlipHorizontalEffect extends EffectState {

    @Override
    protected String getKey() {
        return "flipHorizontal";
    }

    @Override
    protected String getValueString() {
        return "";
    }

    @Override
    public int getTitleResId() {
        return AppResources.StringRes.effect_undo_horflip;
    }

    @Override
    public void accept(TattooView view) {
        view.flipHorizontal();
    }

}

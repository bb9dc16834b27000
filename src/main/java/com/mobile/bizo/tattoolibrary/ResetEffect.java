/*
 * An EffectState with key "reset" and an empty value string, whose title is the reset undo text
 * and whose accept leaves the TattooView as it is.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * Bottom undo entry left after a reset. Applying it changes nothing.
 */
public class ResetEffect extends EffectState {

    public ResetEffect() {
    }

    public ResetEffect(String savedInstance) throws IllegalArgumentException {
        super(savedInstance);
        extractValue(savedInstance);
    }

    @Override
    protected String getKey() {
        return "reset";
    }

    @Override
    protected String getValueString() {
        return "";
    }

    @Override
    public int getTitleResId() {
        return AppResources.StringRes.effect_undo_reset;
    }

    @Override
    public void accept(TattooView view) {
    }
}

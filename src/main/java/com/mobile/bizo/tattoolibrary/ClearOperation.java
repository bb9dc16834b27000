package com.mobile.bizo.tattoolibrary;

/**
 * Undo entry for one finished erase stroke. Applying it drops the last erase path of the current
 * tattoo.
 */
public class ClearOperation extends EffectState {

    public ClearOperation() {
    }

    public ClearOperation(String savedInstance) throws IllegalArgumentException {
        super(savedInstance);
        extractValue(savedInstance);
    }

    @Override
    protected String getKey() {
        return "erase";
    }

    @Override
    protected String getValueString() {
        return "";
    }

    @Override
    public int getTitleResId() {
        return AppResources.StringRes.effect_undo_erase;
    }

    @Override
    public void accept(TattooView view) {
        view.undoCurrentTattooPath();
    }
}

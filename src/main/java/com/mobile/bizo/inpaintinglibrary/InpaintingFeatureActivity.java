/*
 * A settings fragment that always allows the policy to be shown.
 */
package com.mobile.bizo.inpaintinglibrary;

import com.mobile.bizo.tattoolibrary.SettingsFragment;

public class InpaintingFeatureActivity extends SettingsFragment {
    @Override
    protected boolean canShowPolicy() {
        return true;
    }
}

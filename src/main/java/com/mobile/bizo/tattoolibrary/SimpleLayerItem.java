package com.mobile.bizo.tattoolibrary;

/**
 * Resource picture with a fixed key that is never saved.
 */
public class SimpleLayerItem extends ResourcePicture {

    public SimpleLayerItem(int resourceId, String title, String key) {
        super(resourceId, title, true, -1, false, false);
        setKey(key);
    }

    /**
     * Never saved, whatever resource or key it was built with.
     */
    @Override
    public boolean isSaveable() {
        return false;
    }
}

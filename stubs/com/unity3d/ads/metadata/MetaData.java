// Stand-in for the Unity Ads SDK (4.x) MetaData; not served by Maven Central. Consent values go nowhere.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        return true;
    }

    public void commit() {
    }
}

// Stand-in for Google Mobile Ads SDK (play-services-ads) AdRequest; not served by Maven Central.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public static class Builder {

        /** Extras are only accepted; no request is ever sent. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

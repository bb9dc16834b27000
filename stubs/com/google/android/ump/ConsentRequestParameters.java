// Stand-in for Google's User Messaging Platform SDK ConsentRequestParameters; not served by Maven Central. The app sets
// no parameters; the consent geography is the host's (see ConsentInformation).
package com.google.android.ump;

public final class ConsentRequestParameters {

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}

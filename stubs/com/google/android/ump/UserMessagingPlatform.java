// Stand-in for Google's User Messaging Platform SDK UserMessagingPlatform; not served by Maven Central. Hands out the
// consent information lookup of ConsentInformation (see there).
package com.google.android.ump;

import android.content.Context;

public final class UserMessagingPlatform {

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation();
    }
}

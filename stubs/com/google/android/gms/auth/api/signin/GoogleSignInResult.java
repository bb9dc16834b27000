// Stand-in for Google Play services sign-in (play-services-auth) GoogleSignInResult; sign-in is not available here.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

    public boolean isSuccess() {
        return false;
    }
}

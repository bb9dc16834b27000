// Stand-in for Google Play services (play-services-base) Api; sign-in is not available here.
package com.google.android.gms.common.api;

public class Api<O> {
}

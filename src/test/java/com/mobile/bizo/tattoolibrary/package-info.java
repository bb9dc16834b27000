/**
 * Tests of the app. Robolectric's Conscrypt provider is off: it breaks the JDK's TLS, which the app's HTTPS calls to
 * the replacement server go through.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.mobile.bizo.tattoolibrary;

import org.robolectric.annotation.ConscryptMode;

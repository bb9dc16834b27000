/**
 * Tests of the app. Robolectric's Conscrypt provider is off: it breaks the JDK's TLS, which the app's HTTPS calls to
 * the replacement server go through (every test's app start fetches its Remote Config template there).
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.mobile.bizo;

import org.robolectric.annotation.ConscryptMode;

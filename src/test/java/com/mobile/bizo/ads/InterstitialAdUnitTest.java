/*
 * Tests InterstitialAdUnit under Robolectric by writing each listener callback into one string and
 * comparing the sequence. One test checks that a wait whose load fails reports a single failure
 * and nothing more when its timeout passes. The other checks that a unit whose canShow returns
 * false fails the wait at once and refuses to show.
 */
package com.mobile.bizo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mobile.bizo.tattoolibrary.AppTestRunner;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The wait of the menu's ad loading dialog (MainActivity) and the pro rule of the units MainActivity.createAds builds. */
@RunWith(AppTestRunner.class)
public class InterstitialAdUnitTest {

    /**
     * Appends one token per callback, so a test can check both which calls happened and in what
     * order.
     */
    private static class Events extends AdListener2 implements InterstitialAdUnit.LoadListener {
        final StringBuilder log = new StringBuilder();

        @Override
        public void onLoaded(AdSource ad) {
            log.append("loaded;");
        }

        @Override
        public void onFailedToLoad(AdSource ad) {
            log.append("failed;");
        }

        @Override
        public void onClosed(AdSource ad) {
            log.append("closed;");
        }

        @Override
        public boolean onShowRequested(AdSource ad) {
            return false;
        }

        @Override
        public void onAdNotReady(AdProvider ad) {
            log.append("notReady;");
        }

        @Override
        public void onAdShowNotAllowed(AdProvider ad) {
            log.append("notAllowed;");
        }
    }

    @Test
    public void waitEndsOnceInFailedToLoadWhenTheNetworkHasNoFill() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAdUnit unit = new InterstitialAdUnit(activity, "menu-unit");
        Events events = new Events();

        unit.waitForLoad(60000, events);
        // Runs the posted main-thread work so the load result arrives before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed;", events.log.toString());

        // Moves the clock past the 60 s timeout; a second entry in the log here would mean the
        // wait ended twice.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertEquals("the timeout does not report again", "failed;", events.log.toString());
    }

    @Test
    public void proUserGetsNoAdAndTheWaitClosesAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAdUnit unit = new InterstitialAdUnit(activity, "menu-unit") {
            @Override
            protected boolean canShow() {
                return false;
            }
        };
        Events events = new Events();

        unit.waitForLoad(60000, events);
        // Checked before any looper idle, so the failure is reported synchronously inside
        // waitForLoad.
        assertEquals("failed;", events.log.toString());
        assertFalse(unit.show(events));
        // When canShow refuses, show returns false and reports notAllowed, not notReady.
        assertEquals("failed;notAllowed;", events.log.toString());
    }
}

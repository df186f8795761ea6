package com.zentalia.lpvr.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Part of the Android host stand-in: on a device SystemClock.sleep blocks the calling thread,
 * while Robolectric's clock only moves its fake time forward. The SDK's threads pace themselves
 * with it (heartbeat, reconnects, audio reads), so here it sleeps for real as on a device; the
 * looper clock moves only when the host advances it.
 */
@Implements(SystemClock.class)
public class SleepingSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interrupted, this returns early; Android sleeps out the full time, then
            // re-interrupts.
            Thread.currentThread().interrupt();
        }
    }
}

package com.selretor.app;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Test code: SystemClock's boot clock on this machine's monotonic clock, which the app's own
 * System.nanoTime calls read, so that the two agree as a phone's clocks do. Uptime stays
 * Robolectric's, which RunningClock (Host.kt) moves along.
 */
@Implements(SystemClock.class)
public class RealSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static long elapsedRealtime() {
        return System.nanoTime() / 1_000_000;
    }

    @Implementation
    protected static long elapsedRealtimeNanos() {
        return System.nanoTime();
    }
}

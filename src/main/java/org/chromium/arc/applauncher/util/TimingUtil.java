/*
 * Elapsed-time helper for the provisioning metrics: the start is a SystemClock.elapsedRealtime()
 * value and the result is the time since then in milliseconds, as an int.
 */
package org.chromium.arc.applauncher.util;

import android.os.SystemClock;

/**
 * Helpers for measuring durations.
 */
public final class TimingUtil {
    private TimingUtil() {}

    /**
     * Returns the milliseconds passed since the given start time.
     *
     * @param startMs a value of {@link SystemClock#elapsedRealtime()} taken at the start.
     * @return the elapsed time in milliseconds, capped at {@link Integer#MAX_VALUE}.
     */
    public static int getTimeSinceMs(long startMs) {
        final long elapsedMs = SystemClock.elapsedRealtime() - startMs;
        return (int) Math.min(elapsedMs, Integer.MAX_VALUE);
    }
}

package com.ixdaza.app;

/**
 * Schedule for background automatic-update checks.
 *
 * <p>The repeating job runs every {@link #JOB_PERIOD}; {@link #due} decides on each run whether
 * {@link #INTERVAL} has elapsed since the last check.
 */
final class AutoUpdatePolicy {
    static final long JOB_PERIOD = 12L * 60L * 60L * 1000L;
    static final long INTERVAL = 6L * 60L * 60L * 1000L;

    static boolean due(
            boolean enabled, boolean recoverable, String state, long lastCheckMs,
            long now) {
        return enabled && recoverable && (
                "idle".equals(state) || "current".equals(state) || "error".equals(state))
                && (lastCheckMs <= 0 || now < lastCheckMs || now - lastCheckMs >= INTERVAL);
    }

    static boolean announce(long found, long acknowledged) {
        // Announces only a version newer than the last acknowledged one.
        return found > acknowledged;
    }

    private AutoUpdatePolicy() {}
}

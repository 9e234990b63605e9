package com.torlarel.app;

public final class RecordingPolicy {
    private RecordingPolicy() { }

    /**
     * NaN or infinite radii are rejected along with anything beyond 60 m.
     */
    public static boolean accurate(double accuracy) {
        // Only finite accuracy radii from 0 to 60 metres are accepted.
        return !Double.isNaN(accuracy) && !Double.isInfinite(accuracy)
            && accuracy >= 0 && accuracy <= 60;
    }

    /**
     * A non-positive gap covers duplicate or out-of-order timestamps.
     */
    public static boolean redundant(long elapsed, double movedMeters) {
        // Redundant when no time has passed, or when the sample arrives within
        // a second and has moved less than 2 metres.
        return elapsed <= 0 || (elapsed < 1_000 && movedMeters < 2);
    }

    /**
     * Over 30 s without a fix counts as a break in the track.
     */
    public static boolean gap(long elapsed) {
        return elapsed > 30_000;
    }
}

/*
 * Stores the battery-saver flag in the private "torlarel" preferences and turns that flag into
 * location settings: update interval, minimum distance and the timeout after which a fix counts as
 * lost.
 */
package com.torlarel.app;

import android.content.Context;

public final class BatterySaver {
    private static final String PREFS = "torlarel";
    private static final String KEY = "batterySaver";

    private BatterySaver() { }

    public static boolean enabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY, false);
    }

    /**
     * apply() writes asynchronously, while enabled() reads the in-memory value at once.
     */
    public static void set(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY, enabled)
            .apply();
    }

    public static long intervalMs(boolean enabled) {
        return enabled ? 10_000L : 1_000L;
    }

    /**
     * A distance of 0 sets no minimum movement, so in saver mode updates are paced only by the 10
     * s interval.
     */
    public static float distanceM(boolean enabled) {
        return enabled ? 0f : 2f;
    }

    public static long lostAfterMs(boolean enabled) {
        return enabled ? 45_000L : 15_000L;
    }
}

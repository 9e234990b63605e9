/*
 * Keeps a list of recreation timestamps, pruned to a 60 s window, and allows a recreation only
 * while fewer than three fall in that window. parse and format turn the list into a
 * comma-separated string and back.
 */
package com.torlarel.app;

import java.util.Arrays;

/** Limits how many recreations are allowed within a sliding time window. */
final class RenderRecovery {
    static final long WINDOW_MS = 60_000L;
    static final int MAX_RECREATIONS = 3;

    private RenderRecovery() {}

    static boolean mayRecreate(long[] history, long now) {
        int recent = 0;
        // For example, with history {0, 30000, 59999} and now 60000, the first entry (age 60000)
        // is excluded, leaving 2 < 3, so the result is true. Future timestamps are not counted.
        for (long time : history) if (now - time >= 0 && now - time < WINDOW_MS) recent++;
        return recent < MAX_RECREATIONS;
    }

    /**
     * Drops stale and future entries, then appends now.
     */
    static long[] remember(long[] history, long now) {
        long[] recent = new long[history.length + 1];
        int count = 0;
        for (long time : history) if (now - time >= 0 && now - time < WINDOW_MS) recent[count++] = time;
        recent[count++] = now;
        return Arrays.copyOf(recent, count);
    }

    static long[] parse(String raw) {
        if (raw == null || raw.isEmpty()) return new long[0];
        String[] parts = raw.split(",");
        long[] parsed = new long[parts.length];
        int count = 0;
        for (String part : parts) {
            // Any bad token, including an empty one from input like "1,,2", discards the whole
            // history.
            try { parsed[count++] = Long.parseLong(part.trim()); } catch (NumberFormatException ignored) { return new long[0]; }
        }
        return Arrays.copyOf(parsed, count);
    }

    /**
     * Writes comma-joined values with no spaces, which parse reads back.
     */
    static String format(long[] values) {
        StringBuilder out = new StringBuilder();
        for (long value : values) {
            if (out.length() > 0) out.append(',');
            out.append(value);
        }
        return out.toString();
    }
}

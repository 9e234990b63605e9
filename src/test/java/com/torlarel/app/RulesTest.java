/*
 * Checks the fixed thresholds of the recording rules, the battery saver figures and the
 * render-recovery history as plain values, without Android.
 */
package com.torlarel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    @Test
    public void fixPolicy() {
        // The accuracy limit is inclusive at 0 and 60; negative, NaN and infinite values are
        // rejected.
        assertTrue(RecordingPolicy.accurate(0) && RecordingPolicy.accurate(60));
        assertFalse(RecordingPolicy.accurate(60.5) || RecordingPolicy.accurate(-1));
        assertFalse(RecordingPolicy.accurate(Double.NaN) || RecordingPolicy.accurate(Double.POSITIVE_INFINITY));
        // A fix is redundant when the first value is zero or negative, or when it is under 1000
        // and the second is under 2.
        assertTrue(RecordingPolicy.redundant(0, 500) && RecordingPolicy.redundant(-10, 500));
        assertTrue(RecordingPolicy.redundant(999, 1.9));
        assertFalse(RecordingPolicy.redundant(999, 2) || RecordingPolicy.redundant(1000, 0));
        // A gap needs strictly more than 30 000 ms.
        assertFalse(RecordingPolicy.gap(30_000));
        assertTrue(RecordingPolicy.gap(30_001));
    }

    @Test
    public void batterySaverFigures() {
        assertEquals(10_000L, BatterySaver.intervalMs(true));
        assertEquals(1_000L, BatterySaver.intervalMs(false));
        assertEquals(0f, BatterySaver.distanceM(true), 0);
        assertEquals(2f, BatterySaver.distanceM(false), 0);
        // Saver on gives 10 s and 0 m; off gives 1 s and 2 m, with a 15 s lost-fix timeout.
        assertEquals(15_000L, BatterySaver.lostAfterMs(false));
    }

    @Test
    public void renderRecoveryWindow() {
        long now = 1_000_000;
        // Out of the window, in it, in it, in the future.
        long[] history = {now - 60_000, now - 59_999, now - 1, now + 5};
        // Two entries inside the 60 s window still allow a recreate.
        assertTrue(RenderRecovery.mayRecreate(history, now));
        long[] next = RenderRecovery.remember(history, now);
        // remember drops the entry that is out of the window and the future one, then appends now,
        // leaving three.
        assertArrayEquals(new long[] {now - 59_999, now - 1, now}, next);
        assertFalse(RenderRecovery.mayRecreate(next, now));
        // At now + 60 000 each of the three is at least 60 s old, so recreating is allowed again.
        assertTrue(RenderRecovery.mayRecreate(next, now + 60_000));
        assertArrayEquals(next, RenderRecovery.parse(RenderRecovery.format(next)));
        // parse trims spaces; any bad entry or null input yields an empty array.
        assertArrayEquals(new long[] {1, 2}, RenderRecovery.parse(" 1, 2"));
        assertEquals(0, RenderRecovery.parse("1,x").length);
        assertEquals(0, RenderRecovery.parse(null).length);
    }
}

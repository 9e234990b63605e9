/*
 * Exercises the app's lifecycle paths end to end through the bridge: each test starts from
 * BridgeCase's fresh launch, acts on MainActivity or ExitReport directly, then reads back what was
 * stored by calling Collector.lastExit as the web layer would. Stored exit entries are handed out
 * only once, so a second lastExit call that comes back empty is part of the checks. Tests that
 * build a new activity keep it in the shared field so that later ok calls reach a live bridge.
 */
package com.torlarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.webkit.RenderProcessGoneDetail;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends BridgeCase {
    @Test
    public void startAnswersBothPlugins() throws Exception {
        // WebLayer.launch registers 2^18 free 4 KiB blocks for the files directory, so 262,144 ×
        // 4,096 = 2^30 bytes is the free space expected here.
        assertEquals(1L << 30, ok("Collector", "capacity", "{}").getLong("freeBytes"));
        // No back camera is registered in this setup, so cameraInfo answers its default short
        // field of view, as ArTest also shows.
        assertEquals(55, ok("ArSensors", "cameraInfo", "{}").getInt("shortFov"));
        assertEquals("torlarel_launcher", activity.getResources().getResourceEntryName(0x7f070071));
    }

    @Test
    public void crashOnAnyThreadIsStoredAndEarlierHandlerRuns() throws Exception {
        // The crash handler is installed only once, behind this static flag. Clearing the flag
        // lets the activity built below install its handler again, on top of the handler set just
        // before it.
        Field installed = MainActivity.class.getDeclaredField("crashHandlerInstalled");
        installed.setAccessible(true);
        installed.set(null, false);
        Throwable[] earlier = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> earlier[0] = error);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 500-character message, thrown from a thread other than the main one, shows that the
        // handler covers any thread and shortens what it stores.
        Thread worker = new Thread(() -> { throw new IllegalStateException("x".repeat(500)); });
        worker.start();
        worker.join();
        // The default handler is reset before the assertions, so a failed check cannot leave this
        // test's handler in place for later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue(earlier[0] instanceof IllegalStateException);
        String crash = ok("Collector", "lastExit", "{}").getString("javaCrash");
        // The stored text is cut to 400 characters: a digits prefix, a bar, the exception class
        // and its message, with as many x's as fit.
        assertEquals(400, crash.length());
        assertTrue(crash.matches("\\d+\\|java.lang.IllegalStateException: x+"));
        assertFalse(ok("Collector", "lastExit", "{}").has("javaCrash"));
    }

    @Test
    public void memoryPressureStoresSevereLevelsAndTellsTheWebLayer() throws Exception {
        String listener = listen("Collector", "memory");
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertFalse(ok("Collector", "lastExit", "{}").has("trim"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(ok("Collector", "lastExit", "{}").getString("trim").endsWith("|10"));
        activity.onLowMemory();
        // onLowMemory is stored as level 80 and replaces the level-10 entry.
        assertTrue(ok("Collector", "lastExit", "{}").getString("trim").endsWith("|80"));
        // The listener gets every level, 40 included, even though only 10 and 80 were stored.
        assertEquals("[40, 10, 80]", levels(listener));
    }

    private static String levels(String listener) throws Exception {
        StringBuilder out = new StringBuilder();
        for (JSONObject event : events(listener)) out.append(out.length() == 0 ? "" : ", ").append(event.getInt("level"));
        return "[" + out + "]";
    }

    @Test
    public void renderGoneRecreatesThreeTimesInAMinuteThenGivesUp() throws Exception {
        RenderProcessGoneDetail killed = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return false; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // Each of the first three render-process losses returns true, and the activity is
        // recreated, so the controller hands back a new instance each time. The shared field
        // follows it so the next loss goes to the live bridge.
        for (int i = 0; i < 3; i++) {
            MainActivity before = controller.get();
            assertTrue(activity.getBridge().getWebViewClient().onRenderProcessGone(activity.getBridge().getWebView(), killed));
            idle();
            assertNotSame(before, controller.get());
            activity = controller.get();
        }
        // A fourth loss is refused: false is returned and the activity is kept. The exit entry
        // records it as killed, because didCrash is false.
        assertFalse(activity.getBridge().getWebViewClient().onRenderProcessGone(activity.getBridge().getWebView(), killed));
        idle();
        assertSame(activity, controller.get());
        assertTrue(ok("Collector", "lastExit", "{}").getString("renderGone").endsWith("|killed"));
    }

    @Test
    public void lastExitReportsEachEntryOnce() throws Exception {
        // Entries written straight through ExitReport come back with their value after the bar: 15
        // for the trim level, and crash for a render loss that did crash.
        ExitReport.rememberTrim(activity, 15);
        ExitReport.rememberRenderGone(activity, true);
        JSONObject first = ok("Collector", "lastExit", "{}");
        assertTrue(first.getString("trim").endsWith("|15"));
        assertTrue(first.getString("renderGone").endsWith("|crash"));
        JSONObject second = ok("Collector", "lastExit", "{}");
        assertFalse(second.has("trim") || second.has("renderGone") || second.has("javaCrash"));
    }
}

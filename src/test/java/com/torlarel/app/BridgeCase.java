package com.torlarel.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The app as MainActivity joins it; calls go through the bridge as the web layer's JSON. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
public abstract class BridgeCase {
    /**
     * Kept so tests can pause the activity and see it recreated.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** The sandbox keeps static state between tests: the store and the recorder start afresh. */
    @Before
    public void launch() throws Exception {
        // The database is closed before its static instance is dropped, so the next test opens a
        // fresh one.
        Field instance = CollectorDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((CollectorDatabase) instance.get(null)).close();
        instance.set(null, null);
        // The recorder's static state is reset by hand as well, or a recording from the previous
        // test would carry over.
        RecordingService.running = false;
        RecordingService.lastLocation = null;
        // launch also clears WebLayer.SENT, so events from the previous test are not counted.
        controller = WebLayer.launch();
        activity = controller.get();
    }

    static JSONObject json(String text) throws Exception { return new JSONObject(text); }

    /** Options as JSON text or a JSONObject. */
    private static JSONObject options(Object options) throws Exception {
        // Any other type throws ClassCastException.
        return options instanceof JSONObject ? (JSONObject) options : json((String) options);
    }

    /** Posts a call without waiting for its answer; returns its callback id. */
    String post(String plugin, String method, Object options) throws Exception {
        return WebLayer.post(activity, new JSONObject().put("pluginId", plugin).put("methodName", method).put("options", options(options)));
    }

    JSONObject ok(String plugin, String method, Object options) throws Exception {
        JSONObject reply = WebLayer.call(activity, plugin, method, options(options));
        // On failure the whole reply is the assertion message.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // A reply without data comes back as an empty object, so callers can use has and isNull.
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }

    String rejected(String plugin, String method, Object options) throws Exception {
        JSONObject reply = WebLayer.call(activity, plugin, method, options(options));
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /** Adds a listener as the web layer does; its events are the data sent under its callback id. */
    String listen(String plugin, String event) throws Exception {
        // The returned callback id is the one its events are sent under.
        return post(plugin, "addListener", new JSONObject().put("eventName", event));
    }

    static List<JSONObject> events(String listener) throws Exception {
        idle();
        List<JSONObject> out = new ArrayList<>();
        // Every reply with this id must have data, or getJSONObject throws.
        for (JSONObject sent : WebLayer.SENT) if (listener.equals(sent.optString("callbackId"))) out.add(sent.getJSONObject("data"));
        return out;
    }

    static void idle() throws Exception {
        // Five rounds of idle with 5 ms sleeps let work posted from other threads reach the main
        // looper; it waits a fixed time, not for a condition.
        for (int i = 0; i < 5; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
    }

    static void grant(String... permissions) {
        // Grants to the application for the rest of the test; nothing revokes them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }
}

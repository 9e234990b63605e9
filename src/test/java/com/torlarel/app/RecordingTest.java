/*
 * Robolectric tests of location recording and preview driven through the Collector bridge calls.
 * fix feeds simulated GPS fixes after moving the clock on, and record starts the recorder through
 * the bridge and then builds RecordingService from the intent that call issued, the way the system
 * would. The tests cover how accepted fixes are split into segments, incremental status, restart
 * and stop, permission and storage checks, battery saver retuning, and the in-front preview. All
 * of them share the one shadowed LocationManager, which both feeds fixes and exposes the location
 * requests made.
 */
package com.torlarel.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowStatFs;

public class RecordingTest extends BridgeCase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used both to inject fixes and to inspect which listeners and requests are registered.
     */
    private final ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));

    /**
     * The time argument is the fix's wall-clock time, lat its latitude, and accuracy its radius in
     * metres; longitude is always 21.
     */
    private void fix(long time, double lat, float accuracy) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(21);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // The providers deliver at most one fix a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Stamped after the clock moves, so the fix is fresh on the advanced elapsed-realtime
        // clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        idle();
    }

    /** Collector.start, then the service started as Android starts it. */
    private ServiceController<RecordingService> record(String options) throws Exception {
        ok("Collector", "start", options);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.START, started.getAction());
        // Calling create and then startCommand with start id 1 mimics the system lifecycle for the
        // intent that start issued.
        return Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);
    }

    private JSONArray segments(JSONObject status) throws Exception {
        return status.getJSONObject("session").getJSONArray("segments");
    }

    @Test
    public void recordingKeepsBaselineAndStoresAcceptedFixesInSegments() throws Exception {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS);
        String recorder = listen("Collector", "recorder");
        ServiceController<RecordingService> service = record("{\"baseline\":[\"17-1-2\",\"17-1-3\"]}");
        // The service must already be in the foreground with its recording notification.
        assertEquals(1701, shadowOf(service.get()).getLastForegroundNotificationId());
        JSONArray baseline = new JSONArray(ok("Collector", "read", "{\"store\":\"native\",\"id\":\"baseline\"}").getString("json"));
        assertEquals("[\"17-1-2\",\"17-1-3\"]", baseline.getJSONObject(0).getJSONArray("tiles").toString());

        long t = System.currentTimeMillis() + 1000;
        // Fixes are one second ahead of the wall clock so that none predates the session start.
        fix(t, 52.0, 5);
        fix(t + 2000, 52.001, 5);
        fix(t + 33_000, 52.002, 5);   // after a 31 s gap
        fix(t + 34_000, 52.003, 80);  // inaccurate
        JSONObject status = ok("Collector", "status", "{}");
        // Two segments: the first holds the two fixes 2 s apart, the 31 s gap opens a second, and
        // the 80 m fix fails the 60 m accuracy limit, leaving 52.002 on its own.
        assertEquals(2, segments(status).length());
        assertEquals(2, segments(status).getJSONArray(0).length());
        assertEquals(52.002, segments(status).getJSONArray(1).getJSONObject(0).getDouble("lat"), 0);
        assertFalse(events(recorder).isEmpty());

        String session = status.getJSONObject("session").getString("id");
        // Passing the session id and last sequence asks status for only what changed since then.
        JSONObject since = new JSONObject().put("sessionId", session).put("sequence", status.getInt("sequence"));
        JSONObject none = ok("Collector", "status", since);
        assertTrue(none.getBoolean("append"));
        // Nothing has arrived yet, so the append answer carries no segments.
        assertEquals(0, segments(none).length());
        fix(t + 36_000, 52.004, 5);
        JSONObject next = ok("Collector", "status", since);
        // The new fix 2 s later continues the second segment, yet the delta holds only a single
        // segment with just that point.
        assertEquals(1, segments(next).length());
        assertEquals(52.004, segments(next).getJSONArray(0).getJSONObject(0).getDouble("lat"), 0);

        // The service died while recording: status starts it again.
        service.destroy();
        ok("Collector", "status", "{}");
        assertEquals(RecordingService.START, shadowOf(app).getNextStartedService().getAction());

        // stop must both end the session and stop the service.
        ok("Collector", "stop", "{}");
        JSONObject stopped = ok("Collector", "status", "{}").getJSONObject("session");
        assertFalse(stopped.getBoolean("recording"));
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A later start is a new session with the baseline it is given.
        record("{\"baseline\":[]}");
        // The baseline is stored as a list holding one record whose tiles are the given array.
        assertEquals("[{\"tiles\":[]}]", ok("Collector", "read", "{\"store\":\"native\",\"id\":\"baseline\"}").getString("json"));
    }

    @Test
    public void recordingStartedWithLocationOffTakesFixesOnceItIsOn() throws Exception {
        grant(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
        // With both providers off the start must still succeed and wait.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        record("{}");
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(System.currentTimeMillis() + 1000, 52.0, 5);
        // Turning GPS on later is enough for the next fix to open a segment.
        assertEquals(1, segments(ok("Collector", "status", "{}")).length());
    }

    @Test
    public void startAsksForLocationAndNeedsSpace() throws Exception {
        // post returns a call id without waiting, so the permission dialog can be answered before
        // the result is read.
        String call = post("Collector", "start", "{}");
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Both requested permissions are denied, which must fail the pending call with the GPS
        // consent error.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        JSONObject denied = WebLayer.answer(call, 10_000);
        assertTrue(denied.getJSONObject("error").getString("message").startsWith("Brak zgody na GPS"));

        grant(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
        // With 4096-byte blocks, 1024 available blocks is 4 MiB, too little for start to proceed.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1024, 1024);
        assertEquals("Brak miejsca w pamięci urządzenia", rejected("Collector", "start", "{}"));
        // The rejected start must leave either no session or a stopped one.
        assertTrue(ok("Collector", "status", "{}").isNull("session") || !ok("Collector", "status", "{}").getJSONObject("session").getBoolean("recording"));
    }

    private LocationRequest request() {
        List<LocationRequest> requests = gps.getLocationRequests(LocationManager.GPS_PROVIDER);
        // The last request registered for GPS is the one in force.
        return requests.get(requests.size() - 1);
    }

    @Test
    public void batterySaverRetunesPreviewAndRecorder() throws Exception {
        grant(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
        ok("Collector", "startLocation", "{}");
        ok("Collector", "setBatterySaver", "{\"enabled\":true}");
        idle();
        // Saver on means a 10 s interval with no distance filter; off means 1 s and 2 m.
        assertEquals(10_000, request().getIntervalMillis());
        assertEquals(0f, request().getMinUpdateDistanceMeters(), 0);
        ok("Collector", "setBatterySaver", "{\"enabled\":false}");
        idle();
        assertEquals(1_000, request().getIntervalMillis());
        assertEquals(2f, request().getMinUpdateDistanceMeters(), 0);

        ServiceController<RecordingService> service = record("{}");
        ok("Collector", "setBatterySaver", "{\"enabled\":true}");
        assertTrue(BatterySaver.enabled(app));
        // With the recorder running, the toggle reaches it as a RECONFIGURE intent, delivered here
        // with start id 2.
        Intent reconfigure = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.RECONFIGURE, reconfigure.getAction());
        service.withIntent(reconfigure).startCommand(0, 2);
        assertEquals(10_000, request().getIntervalMillis());
        assertEquals(45_000L, BatterySaver.lostAfterMs(true));
    }

    @Test
    public void previewSendsLocationsWhileInFront() throws Exception {
        // Coarse permission alone is enough for the preview.
        grant(ACCESS_COARSE_LOCATION);
        String events = listen("Collector", "location");
        ok("Collector", "startLocation", "{}");
        fix(1000, 50.5, 7);
        JSONObject coords = events(events).get(0).getJSONObject("coords");
        assertEquals(50.5, coords.getDouble("latitude"), 0);
        assertEquals(7, coords.getDouble("accuracy"), 0);

        controller.pause();
        // Pausing the activity must drop the preview's listeners, and resuming must register them
        // again once the looper runs.
        assertTrue(gps.getRequestLocationUpdateListeners().isEmpty());
        controller.resume();
        idle();
        assertFalse(gps.getRequestLocationUpdateListeners().isEmpty());
        ok("Collector", "stopLocation", "{}");
        idle();
        assertTrue(gps.getRequestLocationUpdateListeners().isEmpty());

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ok("Collector", "startLocation", "{}");
        List<JSONObject> sent = events(events);
        // With both providers off, startLocation sends an error event rather than failing.
        assertEquals("Włącz lokalizację urządzenia.", sent.get(sent.size() - 1).getString("error"));

        // While the recorder runs, its fix is shown.
        RecordingService.running = true;
        RecordingService.lastLocation = new Location(LocationManager.GPS_PROVIDER);
        RecordingService.lastLocation.setLatitude(49.9);
        // On resume the preview sends the recorder's last fix at once, without any new fix being
        // simulated.
        controller.pause().resume();
        sent = events(events);
        assertEquals(49.9, sent.get(sent.size() - 1).getJSONObject("coords").getDouble("latitude"), 0);
    }
}

/*
 * Drives TorlaRelLocationService directly with start and stop intents and hand-made fixes, reading
 * its static state JSON after each step. command reuses one service controller across calls, so
 * later commands reach the same running instance. fix moves the Robolectric clock 2 s forward
 * before each location, so distance-and-time filtering and the duration limit see time pass.
 */
package com.torlarel.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

public class LocationServiceTest extends BridgeCase {
    /**
     * Created by the first command and kept for the rest of the test.
     */
    private ServiceController<TorlaRelLocationService> service;

    private JSONObject command(String action, String options) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TorlaRelLocationService.class).setAction(action)
            .putExtra(TorlaRelLocationService.EXTRA_OPTIONS_JSON, options);
        // The first command creates the service; later ones reuse it with the new intent, as
        // further starts reach a service that is already alive.
        service = service == null ? Robolectric.buildService(TorlaRelLocationService.class, intent).create() : service.withIntent(intent);
        service.startCommand(0, 1);
        return json(TorlaRelLocationService.getStateJson());
    }

    private JSONObject fix(double lat) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(21);
        service.get().onLocationChanged(location);
        return json(TorlaRelLocationService.getStateJson());
    }

    @Test
    public void recordsFixesInMemoryUntilStopped() throws Exception {
        String start = TorlaRelLocationService.ACTION_START;
        // Without the location permission, the refusal shows up in the state rather than as an
        // exception.
        JSONObject denied = command(start, "{}");
        assertEquals("permission", denied.getString("gpsStatus"));
        assertFalse(denied.getBoolean("recording"));

        grant(ACCESS_FINE_LOCATION);
        // tileZoom 30 is clamped to 22. batterySaver shows up in the notification text checked
        // below.
        JSONObject state = command(start, "{\"tileZoom\":30,\"batterySaver\":true}");
        assertTrue(state.getBoolean("recording"));
        assertEquals(22, state.getInt("tileZoom"));
        // Recording runs as a foreground service under notification id 7101.
        assertEquals(7101, shadowOf(service.get()).getLastForegroundNotificationId());
        fix(52.0);
        assertEquals(1, fix(52.00001).getJSONArray("points").length()); // 1 m within 15 s: skipped
        // 0.001° of latitude is about 111 m, so this fix is kept.
        state = fix(52.001);
        assertEquals(2, state.getJSONArray("points").length());
        assertEquals("recovered", state.getString("gpsStatus"));
        Notification shown = shadowOf(service.get().getSystemService(NotificationManager.class)).getNotification(7101);
        // The notification text reflects the battery-saving mode and the current point count.
        assertEquals("oszczedny GPS, punkty: 2", shown.extras.getString(Notification.EXTRA_TEXT));

        // clearFinished leaves the points of a running recording alone; only after stop does it
        // empty them.
        TorlaRelLocationService.clearFinished();
        assertEquals(2, json(TorlaRelLocationService.getStateJson()).getJSONArray("points").length());
        assertFalse(command(TorlaRelLocationService.ACTION_STOP, null).getBoolean("recording"));
        // Stopping makes the service stop itself and removes its notification.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(service.get().getSystemService(NotificationManager.class)).getNotification(7101));
        TorlaRelLocationService.clearFinished();
        assertEquals(0, json(TorlaRelLocationService.getStateJson()).getJSONArray("points").length());

        // 1 ms is clamped to the 2 h minimum: the first fix after that ends the recording.
        command(start, "{\"maxDurationMs\":1}");
        // 119 minutes plus the 2 s added in fix stays under the 2 h limit, so this point is kept.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(119));
        assertEquals(1, fix(52.0).getJSONArray("points").length());
        // One more minute plus another 2 s goes past 2 h, so the next fix ends the recording with
        // status limit.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        state = fix(52.1);
        assertEquals("limit", state.getString("gpsStatus"));
        assertFalse(state.getBoolean("recording"));
    }

    /** A device without GPS: asking for it throws, as Android does. */
    @Implements(LocationManager.class)
    public static class NoGps extends ShadowLocationManager {
        /**
         * Only the gps provider fails; requests for other providers go to the shadow as usual.
         */
        @Implementation
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) throw new IllegalArgumentException("provider doesn't exist: gps");
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Test
    @Config(shadows = NoGps.class)
    public void withoutGpsTheNetworkIsStillAsked() throws Exception {
        // Even with the gps request throwing, the service must still subscribe itself to the
        // network provider.
        grant(ACCESS_FINE_LOCATION);
        command(TorlaRelLocationService.ACTION_START, "{}");
        LocationManager locations = service.get().getSystemService(LocationManager.class);
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(service.get()));
    }
}

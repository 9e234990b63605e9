/*
 * Runs an Android foreground service that records a location track into a process-wide list and
 * exposes that track and a status string as JSON through static methods. A start intent carries
 * JSON options for tile zoom, a clamped duration limit and battery-saver mode; the service then
 * registers itself with the GPS and network providers. Each non-null fix goes through
 * onLocationChanged, which enforces the duration limit, thins fixes in battery-saver mode, appends
 * a point and refreshes the notification. The point list, recording flag and status are read and
 * written under STATE_LOCK, so getStateJson can be called from other threads.
 */
package com.torlarel.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TorlaRelLocationService extends Service implements LocationListener {
  public static final String ACTION_START = "com.torlarel.app.action.START_LOCATION";
  public static final String ACTION_STOP = "com.torlarel.app.action.STOP_LOCATION";
  public static final String EXTRA_OPTIONS_JSON = "optionsJson";

  private static final String CHANNEL_ID = "torlarel_recording";
  private static final int NOTIFICATION_ID = 7101;
  /**
   * Static so the track survives between service instances and can be read by static callers
   * without binding.
   */
  private static final Object STATE_LOCK = new Object();
  private static final List<TrackPoint> POINTS = new ArrayList<TrackPoint>();

  private static boolean recording = false;
  private static String gpsStatus = "waiting";
  private static int tileZoom = 17;
  /**
   * Default limit of 6 hours (21,600,000 ms); applyOptions clamps any supplied value to between 2
   * and 12 hours.
   */
  private static long maxDurationMs = 6L * 60L * 60L * 1000L;
  private static boolean batterySaver = false;
  private static long startedElapsedMs = 0L;
  private static long lastRecordedElapsedMs = 0L;

  private LocationManager locationManager;

  @Override
  public void onCreate() {
    super.onCreate();
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    createNotificationChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is what the system delivers when it restarts a sticky service, so it is
    // treated as a start with no options.
    String action = intent == null ? ACTION_START : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      stopRecording();
      stopSelf();
      return START_NOT_STICKY;
    }

    startRecording(intent == null ? null : intent.getStringExtra(EXTRA_OPTIONS_JSON));
    return START_STICKY;
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    removeLocationUpdates();
    super.onDestroy();
  }

  @Override
  public void onLocationChanged(@Nullable Location location) {
    if (location == null) {
      return;
    }

    synchronized (STATE_LOCK) {
      if (!recording) {
        return;
      }
      long nowElapsed = SystemClock.elapsedRealtime();
      // elapsedRealtime is monotonic, so wall-clock changes do not shorten or extend the limit.
      // The limit is only checked when a fix arrives; with a 2 h limit, a fix 7,200,000 ms after
      // start ends recording.
      if (startedElapsedMs > 0L && nowElapsed - startedElapsedMs >= maxDurationMs) {
        recording = false;
        gpsStatus = "limit";
        // DETACH leaves the notification on screen after the service stops; the points stay
        // available to getStateJson.
        stopForeground(STOP_FOREGROUND_DETACH);
        removeLocationUpdates();
        stopSelf();
        return;
      }

      // In battery saver mode, skip fixes that are both too soon and too close to the last point.
      long minIntervalMs = batterySaver ? 15000L : 0L;
      float minDistanceM = batterySaver ? 10f : 0f;
      TrackPoint previous = POINTS.isEmpty() ? null : POINTS.get(POINTS.size() - 1);
      // The first fix is always kept because previous is null. With battery saver on, a fix 8 s
      // after the last one and 6 m away is dropped, but one 20 s later or 12 m away is kept. With
      // it off, both thresholds are zero, so no fix is dropped.
      if (previous != null
          && nowElapsed - lastRecordedElapsedMs < minIntervalMs
          && previous.distanceTo(location) < minDistanceM) {
        return;
      }

      POINTS.add(new TrackPoint(location));
      lastRecordedElapsedMs = nowElapsed;
      // Any accepted fix clears a "waiting" or "lost" status.
      gpsStatus = "recovered";
    }
    // Runs outside the lock; buildNotification takes the lock again to read the point count.
    updateNotification();
  }

  @Override
  public void onProviderDisabled(@NonNull String provider) {
    synchronized (STATE_LOCK) {
      if (recording) {
        // Status returns to "recovered" on the next accepted fix.
        gpsStatus = "lost";
      }
    }
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    synchronized (STATE_LOCK) {
      if (!recording) {
        return;
      }
      // Only OUT_OF_SERVICE changes the status; other statuses leave it as it is.
      if (status == LocationProvider.OUT_OF_SERVICE) {
        gpsStatus = "lost";
      }
    }
  }

  private void startRecording(String optionsJson) {
    // Options are applied on every start, so a repeated start can change the limit or
    // battery-saver mode mid-recording.
    applyOptions(optionsJson);
    synchronized (STATE_LOCK) {
      // A start while already recording keeps the existing points and start time instead of
      // beginning a new track.
      if (!recording) {
        POINTS.clear();
        startedElapsedMs = SystemClock.elapsedRealtime();
        lastRecordedElapsedMs = 0L;
      }
      recording = true;
      gpsStatus = "waiting";
    }

    startForeground(NOTIFICATION_ID, buildNotification());
    // Removes any existing registration first, so a repeated start re-registers with the new
    // intervals.
    requestLocationUpdates();
  }

  private void stopRecording() {
    synchronized (STATE_LOCK) {
      recording = false;
    }
    removeLocationUpdates();
    // REMOVE hides the notification, unlike the limit path. Points remain until the next start or
    // clearFinished.
    stopForeground(STOP_FOREGROUND_REMOVE);
  }

  private void requestLocationUpdates() {
    // Either fine or coarse permission is enough; with neither, recording ends with status
    // "permission".
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
      synchronized (STATE_LOCK) {
        gpsStatus = "permission";
        recording = false;
      }
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return;
    }

    removeLocationUpdates();
    // Same 15 s / 10 m battery-saver thresholds as the filter in onLocationChanged; otherwise at
    // most one fix per second.
    long minTimeMs = batterySaver ? 15000L : 1000L;
    float minDistanceM = batterySaver ? 10f : 0f;
    try {
      locationManager.requestLocationUpdates(
          LocationManager.GPS_PROVIDER,
          minTimeMs,
          minDistanceM,
          this);
    } catch (IllegalArgumentException e) {
      // Each provider is tried separately, so a missing GPS provider does not stop the network
      // registration. The status may read "lost" until a fix arrives.
      synchronized (STATE_LOCK) {
        gpsStatus = "lost";
      }
    }
    try {
      locationManager.requestLocationUpdates(
          LocationManager.NETWORK_PROVIDER,
          minTimeMs,
          minDistanceM,
          this);
    } catch (IllegalArgumentException e) {
      synchronized (STATE_LOCK) {
        gpsStatus = "lost";
      }
    }
  }

  private void removeLocationUpdates() {
    // Guards against being called before onCreate has set the manager.
    if (locationManager == null) {
      return;
    }
    try {
      locationManager.removeUpdates(this);
    } catch (SecurityException e) {
      synchronized (STATE_LOCK) {
        gpsStatus = "permission";
      }
    }
  }

  private void applyOptions(String optionsJson) {
    try {
      // A null string becomes an empty object, so each key falls back. tileZoom and maxDurationMs
      // default to their current values, but batterySaver defaults to false, so omitting it turns
      // saver mode off.
      JSONObject options = new JSONObject(optionsJson == null ? "{}" : optionsJson);
      setTileZoom(options.optInt("tileZoom", tileZoom));
      // Example: 1 hour becomes 2 hours, and 24 hours becomes 12 hours.
      maxDurationMs = Math.max(2L * 60L * 60L * 1000L,
          Math.min(12L * 60L * 60L * 1000L, options.optLong("maxDurationMs", maxDurationMs)));
      batterySaver = options.optBoolean("batterySaver", false);
    } catch (Exception e) {
      // Malformed JSON resets the limit to 6 hours and turns saver mode off; tileZoom is left
      // unchanged.
      maxDurationMs = 6L * 60L * 60L * 1000L;
      batterySaver = false;
    }
  }

  private Notification buildNotification() {
    Intent openIntent = new Intent(this, MainActivity.class);
    // Distinct request codes (0 and 1) keep the open and stop pending intents separate.
    // FLAG_IMMUTABLE satisfies the mutability flag that newer Android versions require.
    PendingIntent openPendingIntent = PendingIntent.getActivity(
        this,
        0,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Intent stopIntent = new Intent(this, TorlaRelLocationService.class);
    stopIntent.setAction(ACTION_STOP);
    PendingIntent stopPendingIntent = PendingIntent.getService(
        this,
        1,
        stopIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    String modeText = batterySaver ? "oszczedny GPS" : "dokladny GPS";
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("TorlaRel nagrywa GPS")
        .setContentText(modeText + ", punkty: " + getPointCount())
        .setSmallIcon(R.drawable.torlarel_launcher)
        .setOngoing(true)
        .setContentIntent(openPendingIntent)
        .addAction(0, "Stop", stopPendingIntent)
        .build();
  }

  private void updateNotification() {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Posting with the same id replaces the existing notification, so the point count updates in
    // place.
    manager.notify(NOTIFICATION_ID, buildNotification());
  }

  private void createNotificationChannel() {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "Nagrywanie GPS",
        NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Stale powiadomienie podczas natywnego nagrywania GPS.");
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    manager.createNotificationChannel(channel);
  }

  public static void setTileZoom(int zoom) {
    synchronized (STATE_LOCK) {
      // Clamped to the range 1 to 22, so 25 becomes 22 and 0 becomes 1.
      tileZoom = Math.max(1, Math.min(22, zoom));
    }
  }

  public static void clearFinished() {
    synchronized (STATE_LOCK) {
      // The track is cleared only when not recording, so an active track is never wiped.
      if (!recording) {
        POINTS.clear();
      }
    }
  }

  public static String getStateJson() {
    // Built under the lock, so recording, status and points come from one consistent snapshot.
    synchronized (STATE_LOCK) {
      JSONObject state = new JSONObject();
      JSONArray points = new JSONArray();
      try {
        state.put("recording", recording);
        state.put("gpsStatus", gpsStatus);
        state.put("tileZoom", tileZoom);
        for (TrackPoint point : POINTS) {
          JSONObject pointJson = new JSONObject();
          pointJson.put("lat", point.lat);
          pointJson.put("lon", point.lon);
          pointJson.put("time", point.time);
          points.put(pointJson);
        }
        state.put("points", points);
      } catch (Exception e) {
        return "{\"recording\":false,\"gpsStatus\":\"error\",\"points\":[]}";
      }
      return state.toString();
    }
  }

  private static int getPointCount() {
    synchronized (STATE_LOCK) {
      return POINTS.size();
    }
  }

  /**
   * time is wall-clock milliseconds taken when the point is created, not the fix's own timestamp.
   */
  private static class TrackPoint {
    final double lat;
    final double lon;
    final long time;

    TrackPoint(Location location) {
      this.lat = location.getLatitude();
      this.lon = location.getLongitude();
      this.time = System.currentTimeMillis();
    }

    float distanceTo(Location location) {
      float[] results = new float[1];
      // distanceBetween writes the distance in metres into results[0].
      Location.distanceBetween(lat, lon, location.getLatitude(), location.getLongitude(), results);
      return results[0];
    }
  }
}

/*
 * Runs a foreground service that records location fixes into CollectorDatabase while the stored
 * metadata says recording is on. A start command checks that metadata, posts the notification,
 * takes a partial wake lock, checks location permission, registers for GPS and network updates,
 * and starts a 5 s heartbeat. Each fix passes time, accuracy, metadata, redundancy and free-space
 * checks before it is appended as a JSON point and an UPDATED broadcast is sent. The heartbeat,
 * disabled providers and rejected fixes set the broken flag, so the next stored point begins a new
 * segment. STOP or any failure leads to finish(), and onDestroy releases listeners, heartbeat and
 * wake lock.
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
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class RecordingService extends Service implements LocationListener {
    private static final String CHANNEL = "tile17-recording";
    public static final String START = "com.torlarel.app.START";
    public static final String STOP = "com.torlarel.app.STOP";
    public static final String RECONFIGURE = "com.torlarel.app.RECONFIGURE";
    public static final String UPDATED = "com.torlarel.app.UPDATED";
    /**
     * Set to true only by a start command that begins recording and to false only in onDestroy; it
     * gates the heartbeat and every incoming fix.
     */
    public static volatile boolean running = false;
    /**
     * Copy of the last accepted fix. It stays null until one is accepted and is never cleared
     * here.
     */
    public static volatile Location lastLocation = null;
    private LocationManager manager;
    private CollectorDatabase db;
    private PowerManager.WakeLock wakeLock;
    private Location previous;
    /**
     * Wall-clock time of the last accepted fix, or of the start. The heartbeat measures silence
     * against it.
     */
    private long lastFix = 0;
    /**
     * Fix time of the last accepted point. Starting at 0 lets the first fix through, and it is
     * used to reject stale fixes and to measure gaps.
     */
    private long lastAcceptedTime = 0;
    /**
     * While true, the next stored point gets breakBefore true. It starts true so the first point
     * opens a segment.
     */
    private boolean broken = true;
    /**
     * Refreshed by each requestUpdates call, so the heartbeat's loss threshold matches the current
     * registration.
     */
    private boolean saver = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            // For example, with lastFix at 1,000,000 and now at 1,030,000, 30,000 ms have passed,
            // and the track is marked lost only if that exceeds BatterySaver.lostAfterMs(saver).
            // Exceptions are swallowed so that rescheduling still happens.
            try { if (running && System.currentTimeMillis()-lastFix > BatterySaver.lostAfterMs(saver)) { broken = true; db.gps("utracony GPS"); broadcast(); } } catch (Exception ignored) {}
            if (running) handler.postDelayed(this, 5_000);
        }
    };

    @Override public void onCreate() { super.onCreate(); db = CollectorDatabase.get(this); manager = (LocationManager) getSystemService(LOCATION_SERVICE); createChannel(); }
    /**
     * Binding is not supported; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && STOP.equals(intent.getAction())) { finish(); return START_NOT_STICKY; }
        // RECONFIGURE re-registers with fresh battery-saver settings only while recording;
        // otherwise the instance started for it stops at once.
        if (intent != null && RECONFIGURE.equals(intent.getAction())) { if (running) { try { requestUpdates(); } catch (Exception e) { try { db.gps(e.getMessage()); } catch (Exception ignored) {} } return START_STICKY; } stopSelf(); return START_NOT_STICKY; }
        try {
            JSONObject meta = db.metadata();
            // No metadata, or recording off, stops the service before it goes foreground.
            if (meta == null || !meta.optBoolean("recording")) { stopSelf(); return START_NOT_STICKY; }
            startForeground(1701, notification());
            // A repeated start returns here, so the wake lock, listeners and heartbeat are set up
            // only once. Setting lastFix to now gives the heartbeat its full grace period from the
            // start.
            if (running) return START_STICKY; running = true; broken = true; lastFix = System.currentTimeMillis();
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TorlaRel:GPS");
            // The lock times out after 12 hours (43,200,000 ms) even if onDestroy never releases
            // it.
            wakeLock.acquire(12L * 60 * 60 * 1000);
            // Either fine or coarse permission is enough; the exception goes to the catch, which
            // logs the message and finishes.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) throw new SecurityException("Brak zgody na GPS");
            requestUpdates(); handler.postDelayed(heartbeat, 5_000); broadcast(); return START_STICKY;
        } catch (Exception e) { try { db.gps(e.getMessage()); } catch (Exception ignored) {} finish(); return START_NOT_STICKY; }
    }
    /**
     * Existing registrations are removed first so a reconfigure never leaves duplicate listeners;
     * a provider that is disabled at this moment is still registered, so fixes arrive once it is
     * enabled; a provider that the device lacks gets no registration.
     */
    private void requestUpdates() throws SecurityException { saver = BatterySaver.enabled(this); manager.removeUpdates(this); long interval = BatterySaver.intervalMs(saver); float distance = BatterySaver.distanceM(saver); List<String> providers = manager.getAllProviders(); if (providers.contains(LocationManager.GPS_PROVIDER)) manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, distance, this); if (providers.contains(LocationManager.NETWORK_PROVIDER)) manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, distance, this); }
    @Override public void onLocationChanged(Location location) {
        // Fixes with a time equal to or older than the last accepted one are dropped, such as a
        // second provider reporting the same moment.
        if (!running || location.getTime() <= lastAcceptedTime) return;
        // A fix without accuracy or failing the policy is not stored; it marks the track broken
        // unless it is a network fix while accepted fixes still arrive.
        if (!location.hasAccuracy() || !RecordingPolicy.accurate(location.getAccuracy())) { if (!broken && LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) return; broken = true; try { db.gps("słaby GPS · włącz dokładną lokalizację"); broadcast(); } catch (Exception ignored) {} return; }
        try {
            JSONObject meta = db.metadata();
            // Fixes older than startedAt are ignored. A missing startedAt makes getLong throw, and
            // the catch then stops recording.
            if (meta == null || !meta.optBoolean("recording") || location.getTime() < meta.getLong("startedAt")) return;
            // Drops a fix that RecordingPolicy judges redundant, given the time since the last
            // accepted fix and the distance from it.
            if (previous != null && RecordingPolicy.redundant(location.getTime() - lastAcceptedTime, previous.distanceTo(location))) return;
            // Recording stops when free space drops below 10 MiB (10,485,760 bytes).
            if (new StatFs(getFilesDir().getAbsolutePath()).getAvailableBytes() < 10L * 1024 * 1024) { db.gps("brak miejsca · zatrzymano zapis"); finish(); return; }
            JSONObject point = new JSONObject(); point.put("lat", location.getLatitude()); point.put("lon", location.getLongitude()); point.put("accuracy", location.getAccuracy());
            // For example, a fix time of 0 is written as 1970-01-01T00:00:00.000Z.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); iso.setTimeZone(TimeZone.getTimeZone("UTC")); point.put("time", iso.format(new Date(location.getTime())));
            // The if covers only the elevation; breakBefore is always written, true after a break
            // or a gap that RecordingPolicy judges too long.
            if (location.hasAltitude()) point.put("ele", location.getAltitude()); point.put("breakBefore", broken || RecordingPolicy.gap(location.getTime() - lastAcceptedTime));
            // State is updated only after append succeeds, so a failed write does not advance
            // lastAcceptedTime.
            db.append(point); db.gps("GPS aktywny"); lastAcceptedTime = location.getTime(); lastFix = System.currentTimeMillis(); broken = false; previous = location; lastLocation = new Location(location); broadcast();
        } catch (Exception e) { try { db.gps("Błąd zapisu: " + e.getMessage()); } catch (Exception ignored) {} finish(); }
    }
    /**
     * Disabling either provider marks the track broken.
     */
    @Override public void onProviderDisabled(String provider) { broken = true; try { db.gps("utracony GPS"); broadcast(); } catch (Exception ignored) {} }
    /**
     * The next stored point starts a new segment.
     */
    @Override public void onProviderEnabled(String provider) { broken = true; }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    /**
     * setPackage limits delivery to receivers in this app.
     */
    private void broadcast() { sendBroadcast(new Intent(UPDATED).setPackage(getPackageName())); }
    /**
     * onDestroy, triggered by stopSelf, does the listener and wake-lock cleanup.
     */
    private void finish() { try { db.stop(); } catch (Exception ignored) {} broadcast(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
    @Override public void onDestroy() { running = false; handler.removeCallbacks(heartbeat); try { manager.removeUpdates(this); } catch (Exception ignored) {} if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); broadcast(); super.onDestroy(); }
    /**
     * Channels exist only from API 26; low importance keeps the ongoing notification silent.
     */
    private void createChannel() { if (Build.VERSION.SDK_INT >= 26) { NotificationChannel channel = new NotificationChannel(CHANNEL, "Nagrywanie treningu", NotificationManager.IMPORTANCE_LOW); ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel); } }
    /**
     * Tapping opens MainActivity, and the Stop action sends STOP back to this service. Request
     * codes 0 and 1 keep the two intents apart.
     */
    private Notification notification() { PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, RecordingService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); return new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.torlarel_notification).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.torlarel_launcher)).setContentTitle("Path-Terra-App · zbieranie szlaków").setContentText("Twój ślad GPS zapisuje się na urządzeniu").setOngoing(true).setContentIntent(open).addAction(0, "Stop", stop).build(); }
}

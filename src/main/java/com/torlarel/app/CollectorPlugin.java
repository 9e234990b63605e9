/*
 * Bridges a Capacitor web layer to native Android features for a route-recording app:
 * watch-friendly notifications, a live location preview, starting and stopping a recording service
 * backed by CollectorDatabase, file export, a QR scanner, spoken or vibrating route alerts, and
 * browsing photos in a user-chosen folder. The preview flags are changed on the UI thread by
 * plugin calls and lifecycle callbacks, and updatePreview turns them into one registered listener
 * or none. Database reads go through one executor, and commits and exports through another, so
 * writes keep their arrival order. load must run before any call that touches db. Long-running
 * results such as scans, save dialogs and folder picks come back through activity callbacks that
 * reuse the saved PluginCall.
 */
package com.torlarel.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "location" alias is granted when either the fine or the coarse permission is held (see
 * hasLocation). "notifications" is requested only on API 33 and above, from start.
 */
@CapacitorPlugin(
    name = "Collector",
    permissions = {
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        }),
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
    }
)
public class CollectorPlugin extends Plugin {
    // The channel is created lazily by watchNotify on its first post on API 26 and above. Later
    // posts skip creation, so settings the user has changed on an existing channel are left alone.
    private static final String WATCH_CHANNEL = "torlarel-watch";
    // Assigned once in load and used by start, stop, status, ids, read and commit.
    private CollectorDatabase db;
    // Set only by startLocation and stopLocation, so it records whether the web layer wants the
    // preview at all.
    private boolean previewEnabled = false;
    // True between handleOnPause and handleOnResume. While it is set, recorder broadcasts are
    // dropped and emitLocation sends nothing.
    private boolean previewPaused = false;
    // True only while previewListener is registered with at least one provider. It keeps
    // updatePreview from registering twice and stopPreviewWatch from removing a listener that was
    // never added.
    private boolean previewWatching = false;
    // Kept so stopPreviewWatch removes the listener from the same manager that registered it.
    private LocationManager previewManager;

    // Posts a short navigation notification; a paired watch mirrors it over Bluetooth.
    @PluginMethod
    public void watchNotify(PluginCall call) {
        String title = call.getString("title", "");
        String text = call.getString("text", "");
        // Posting again with the same id replaces the earlier notification instead of stacking a
        // new one, so the default 7001 keeps a single navigation card.
        int id = call.getInt("id", 7001);
        // Accepted sizes are a title of 1 to 120 characters and a text of 0 to 240 characters. An
        // empty text is allowed.
        if (title.isEmpty() || title.length() > 120 || text.length() > 240) {
            call.reject("Nieprawid\u0142owe powiadomienie.");
            return;
        }
        // This method only checks the runtime notification permission on API 33 and above. The
        // prompt itself is shown by start, so here a missing grant just rejects the call.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            call.reject("Brak zgody na powiadomienia. Zezw\u00f3l na nie w ustawieniach aplikacji.");
            return;
        }
        try {
            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(WATCH_CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(WATCH_CHANNEL, "Powiadomienia na zegarek", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Zbli\u017caj\u0105cy si\u0119 kwadrat, kierunek i skr\u0119ty w nawigacji. Zegarek dostaje je przez Bluetooth.");
                manager.createNotificationChannel(channel);
            }
            Intent open = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. Request
            // code 0 with FLAG_UPDATE_CURRENT makes every post reuse one PendingIntent that opens
            // the app's launch activity.
            PendingIntent content = open == null ? null : PendingIntent.getActivity(getContext(), 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The notification cancels itself when tapped and is dismissed by the system after
            // 120000 ms, which is two minutes.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), WATCH_CHANNEL)
                .setSmallIcon(R.drawable.torlarel_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setTimeoutAfter(120000);
            if (content != null) builder.setContentIntent(content);
            manager.notify(id, builder.build());
            call.resolve();
        } catch (Exception e) {
            call.reject("Nie mo\u017cna wysła\u0107 powiadomienia: " + e.getMessage());
        }
    }

    @Override
    public void load() {
        // Capacitor calls load once when the plugin is created. The receiver registered here is
        // unregistered in handleOnDestroy.
        db = CollectorDatabase.get(getContext());
        // Not exported: only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(getContext(), updates, new IntentFilter(RecordingService.UPDATED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // Reads, writes and photo work each run on their own single thread, so
    // writes are applied in the order they arrive.
    private final ExecutorService reads = Executors.newSingleThreadExecutor();
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    // Because photo work has its own thread, a slow folder scan or thumbnail decode delays only
    // other photo calls, never database reads or commits.
    private final ExecutorService photoWork = Executors.newSingleThreadExecutor();

    // The recorder announces new data; the web layer is told only while the app is not paused.
    private final BroadcastReceiver updates = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while paused are dropped, not queued. handleOnResume sends
            // one "changed" event instead, so the web layer still catches up.
            if (previewPaused) return;
            notifyListeners("recorder", new JSObject().put("changed", true));
            // A recorder update can mean the service started, stopped or has a new fix.
            // updatePreview then either gives up its own listener or re-emits the service's fix.
            updatePreview();
        }
    };

    // Coming back to the foreground restarts the preview and asks the web layer to refresh.
    @Override
    protected void handleOnResume() {
        // The pause flag is cleared first because updatePreview and emitLocation both refuse to
        // act while it is set.
        previewPaused = false;
        updatePreview();
        notifyListeners("recorder", new JSObject().put("changed", true));
    }

    @PluginMethod
    public void startLocation(PluginCall call) {
        if (!hasLocation()) {
            // Without a grant, the call is parked and continues in previewPermission once the user
            // answers.
            requestPermissionForAlias("location", call, "previewPermission");
            return;
        }
        // The flag has to be set before updatePreview runs, since its UI-thread task reads it.
        previewEnabled = true;
        updatePreview();
        call.resolve();
    }

    @PluginMethod
    public void stopLocation(PluginCall call) {
        previewEnabled = false;
        // Stopping runs on the UI thread, like registration in updatePreview, so the two never
        // interleave on previewWatching and previewManager.
        getActivity().runOnUiThread(this::stopPreviewWatch);
        call.resolve();
    }

    @PermissionCallback
    private void previewPermission(PluginCall call) {
        // A denial rejects the call here. With a grant, startLocation is re-entered and no longer
        // requests, so the loop cannot repeat.
        if (!hasLocation()) {
            call.reject("Brak zgody na GPS. Zezwól na lokalizację w ustawieniach aplikacji.");
            return;
        }
        startLocation(call);
    }

    private void updatePreview() {
        // Registration has to run on a thread with a Looper, because requestLocationUpdates
        // without a Looper argument delivers on the calling thread. Running every preview change
        // on the UI thread also serialises the preview state.
        getActivity().runOnUiThread(() -> {
            try {
                // Any one of these conditions tears the preview down: the web layer turned it off,
                // the app is in the background, or permission was withdrawn.
                if (!previewEnabled || previewPaused || !hasLocation()) {
                    stopPreviewWatch();
                    return;
                }
                // While the recording service runs, its last fix is shown instead
                // of starting a second listener.
                if (RecordingService.running) {
                    stopPreviewWatch();
                    // A null last fix from the service is ignored by emitLocation, so nothing is
                    // sent until the service has a position.
                    emitLocation(RecordingService.lastLocation);
                    return;
                }
                if (previewWatching) {
                    // An existing registration is kept as it is. setBatterySaver calls
                    // stopPreviewWatch first, so that a new interval and distance take effect.
                    return;
                }
                previewManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                boolean requested = false;
                boolean saver = BatterySaver.enabled(getContext());
                // The minimum time and distance between updates both depend on the saved
                // battery-saver mode read just above.
                long interval = BatterySaver.intervalMs(saver);
                float distance = BatterySaver.distanceM(saver);
                // Either provider is enough; the preview fails only when both are off.
                if (previewManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // The same listener serves both providers, so fixes from GPS and from the
                    // network reach the web layer interleaved, in the order they arrive.
                    previewManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, distance, previewListener);
                    requested = true;
                }
                if (previewManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    previewManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, distance, previewListener);
                    requested = true;
                }
                // When neither provider is on, previewWatching stays false. The next recorder
                // broadcast or resume then tries to register again.
                previewWatching = requested;
                if (!requested) {
                    notifyListeners("location", new JSObject().put("error", "Włącz lokalizację urządzenia."));
                }
            } catch (Exception e) {
                // Failures, such as a SecurityException from requestLocationUpdates after
                // permission is withdrawn, are reported as a "location" error event and not
                // thrown.
                notifyListeners("location", new JSObject().put("error", "Nie można odczytać GPS: " + e.getMessage()));
            }
        });
    }

    private void stopPreviewWatch() {
        // The listener is removed only if it was registered. The flag is cleared either way, so
        // the next updatePreview can register afresh.
        if (previewManager != null && previewWatching) previewManager.removeUpdates(previewListener);
        previewWatching = false;
    }

    // A single listener instance lives for the plugin's lifetime, so removeUpdates always matches
    // the object that was registered.
    private final LocationListener previewListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            emitLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Disabling either provider raises this error, even when the other provider is still
            // delivering fixes.
            notifyListeners("location", new JSObject().put("error", "Utracono GPS. Włącz lokalizację urządzenia."));
        }

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    private void emitLocation(Location location) {
        // This gate also covers fixes relayed from the recording service, so nothing is emitted
        // while the preview is off or the app is paused.
        if (!previewEnabled || previewPaused || location == null) return;
        JSObject coords = new JSObject()
            .put("latitude", location.getLatitude())
            .put("longitude", location.getLongitude())
            .put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 9999);
        // Heading and speed are added only when the fix carries them, so consumers have to treat
        // both keys as optional.
        if (location.hasBearing()) coords.put("heading", location.getBearing());
        if (location.hasSpeed()) coords.put("speed", location.getSpeed());
        // The event has the shape {timestamp, coords: {latitude, longitude, accuracy, heading?,
        // speed?}}, with the timestamp in epoch milliseconds.
        notifyListeners("location", new JSObject().put("timestamp", location.getTime()).put("coords", coords));
    }

    // Pausing stops the live GPS preview.
    @Override
    protected void handleOnPause() {
        // previewEnabled is left as it is, so handleOnResume can restart the preview without a new
        // startLocation call.
        previewPaused = true;
        stopPreviewWatch();
    }

    @Override
    protected void handleOnDestroy() {
        // The executors stop accepting work, but tasks already queued are still allowed to run to
        // completion.
        stopPreviewWatch();
        getContext().unregisterReceiver(updates);
        reads.shutdown();
        writes.shutdown();
        photoWork.shutdown();
    }

    // Refresh ambient live tracking immediately after a power-profile change.
    @PluginMethod
    public void setBatterySaver(PluginCall call) {
        // A missing or null "enabled" turns the saver off.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        BatterySaver.set(getContext(), enabled);
        // Re-tune the already-running listeners, not only future attempts.
        getActivity().runOnUiThread(() -> { stopPreviewWatch(); updatePreview(); });
        // A running service is told to re-read the setting through a RECONFIGURE start command,
        // which reaches the existing instance without creating a new one.
        if (RecordingService.running) getContext().startService(new Intent(getContext(), RecordingService.class).setAction(RecordingService.RECONFIGURE));
        call.resolve();
    }

    // The diagnostics of the last recording's end.
    @PluginMethod
    public void lastExit(PluginCall call) {
        // The report is converted to text and parsed back into a JSObject. If parsing fails, the
        // call resolves with an empty object instead of rejecting.
        try { call.resolve(new JSObject(ExitReport.last(getContext()).toString())); }
        catch (org.json.JSONException e) { call.resolve(new JSObject()); }
    }

    // Only the sign-in page of the account server, or of a local emulator
    // server, may be opened in the browser.
    @PluginMethod
    public void openAccountBrowser(PluginCall call) {
        String url = call.getString("url", "");
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            boolean production = "https".equals(uri.getScheme()) && "login.example".equals(host) && uri.getPort() == -1;
            // The emulator case is plain http to the emulator's alias for the host machine, on
            // port 5174 only.
            boolean emulator = "http".equals(uri.getScheme()) && "10.0.2.2".equals(host) && uri.getPort() == 5174;
            // User info, query and fragment are all refused. The path must be
            // /api/auth/mobile-google/, then 36 characters of lowercase hex digits or hyphens (the
            // length of a hyphenated UUID), then /browser. A URL with no path throws on getPath
            // and lands in the same generic rejection.
            if ((!production && !emulator) || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                || !uri.getPath().matches("/api/auth/mobile-google/[0-9a-f-]{36}/browser")) {
                throw new IllegalArgumentException("Niedozwolony adres logowania.");
            }
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            call.resolve();
        } catch (Exception e) {
            call.reject("Nie mo\u017cna otworzy\u0107 przegl\u0105darki logowania.");
        }
    }

    @PluginMethod
    public void routeAlert(PluginCall call) {
        // An absent mode defaults to "off", which reaches the final else and is rejected as an
        // unknown kind of alert.
        String mode = call.getString("mode", "off");
        String message = call.getString("message", "Uwaga, oddaliles sie od trasy.");
        if (message.length() > 200) {
            call.reject("Komunikat jest zbyt dlugi.");
            return;
        }
        if ("vibrate".equals(mode)) {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) {
                call.reject("Wibracje nie s\u0105 dost\u0119pne na tym urz\u0105dzeniu.");
                return;
            }
            // The pattern waits 0 ms, vibrates 300 ms, pauses 150 ms and vibrates 300 ms more: two
            // pulses over 750 ms. The repeat index of -1 plays it once.
            long[] pattern = {0L, 300L, 150L, 300L};
            if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            else vibrator.vibrate(pattern, -1);
            call.resolve();
        } else if ("voice".equals(mode)) {
            // Each voice alert builds its own engine on the UI thread and shuts it down on every
            // outcome: a missing language, a failed speak, finished or failed speech, or failed
            // initialisation.
            getActivity().runOnUiThread(() -> {
                // The array lets the init callback reach the engine being constructed.
                TextToSpeech[] engine = new TextToSpeech[1];
                engine[0] = new TextToSpeech(getContext(), status -> {
                    TextToSpeech tts = engine[0];
                    if (status == TextToSpeech.SUCCESS && tts != null) {
                        // setLanguage returns negative codes when the language data is missing or
                        // not supported.
                        if (tts.setLanguage(new Locale("pl", "PL")) < 0) {
                            tts.shutdown();
                            call.reject("Polski g\u0142os jest niedost\u0119pny w ustawieniach syntezy mowy.");
                            return;
                        }
                        // The engine is released once the utterance ends.
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {}

                            @Override
                            public void onDone(String utteranceId) { tts.shutdown(); }

                            @Override
                            public void onError(String utteranceId) { tts.shutdown(); }
                        });
                        // QUEUE_FLUSH drops anything still queued on this engine. The call
                        // resolves once speech has been queued, not when it has finished.
                        if (tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, "route-alert") == TextToSpeech.ERROR) {
                            tts.shutdown();
                            call.reject("Nie mo\u017cna odtworzy\u0107 komunikatu g\u0142osowego.");
                            return;
                        }
                        call.resolve();
                        return;
                    }
                    // This path is reached when initialisation fails, or when the callback runs
                    // before engine[0] has been assigned. Any engine that exists is released and
                    // the call is rejected.
                    if (tts != null) tts.shutdown();
                    call.reject("Synteza mowy jest niedost\u0119pna.");
                });
            });
        } else {
            call.reject("Nieznany rodzaj ostrze\u017cenia.");
        }
    }

    @PluginMethod
    public void scanQr(PluginCall call) {
        // The scan intent is launched from the UI thread. Its result is delivered to qrScanned by
        // Capacitor through the callback name "qrScanned".
        getActivity().runOnUiThread(() -> {
            try {
                ScanOptions options = new ScanOptions();
                options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
                options.setPrompt("Zeskanuj QR na swoim profilu TorlaRel");
                options.setBeepEnabled(false);
                options.setOrientationLocked(false);
                startActivityForResult(call, options.createScanIntent(getContext()), "qrScanned");
            } catch (Exception e) {
                call.reject("Nie mo\u017cna uruchomi\u0107 skanera QR: " + e.getMessage());
            }
        });
    }

    @ActivityCallback
    private void qrScanned(PluginCall call, ActivityResult result) {
        // The saved call can be null when Capacitor has no stored call to hand back, and there is
        // nothing to resolve then.
        if (call == null) return;
        // A cancelled scan still resolves. Its content is then null instead of being turned into
        // an error.
        ScanIntentResult scanned = new ScanContract().parseResult(result.getResultCode(), result.getData());
        JSObject out = new JSObject();
        out.put("content", scanned.getContents());
        call.resolve(out);
    }

    // Base facts for support diagnostics in a single call.
    @PluginMethod
    public void appInfo(PluginCall call) {
        JSObject info = new JSObject();
        try {
            android.content.pm.PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            info.put("versionName", pi.versionName);
            // API 28 and above report the long version code, and older versions report the
            // deprecated int field. If the package lookup fails, versionName is "?" and
            // versionCode is left out.
            info.put("versionCode", Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception e) {
            info.put("versionName", "?");
        }
        info.put("sdk", Build.VERSION.SDK_INT);
        info.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        info.put("recordingService", RecordingService.running);
        info.put("location", hasLocation());
        call.resolve(info);
    }

    // Forwards a memory trim level to the web layer as a "memory" event.
    public void memoryPressure(int level) {
        notifyListeners("memory", new JSObject().put("level", level));
    }

    private boolean hasLocation() {
        // Either grant is enough, so with only the coarse grant the preview and the recorder work
        // with approximate fixes.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Start needs permissions in a fixed order: location first (answered in locationResult),
        // then the notification prompt on API 33 and above, but only while that permission is
        // still in the PROMPT state.
        if (!hasLocation()) {
            requestPermissionForAlias("location", call, "locationResult");
            return;
        }
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") == com.getcapacitor.PermissionState.PROMPT) {
            requestPermissionForAlias("notifications", call, "notificationResult");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void locationResult(PluginCall call) {
        if (!hasLocation()) {
            call.reject("Brak zgody na GPS. Zezwól na lokalizację w ustawieniach aplikacji.");
            return;
        }
        // start is re-entered instead of calling begin directly, so the notification step still
        // runs after the location grant.
        start(call);
    }

    @PermissionCallback
    private void notificationResult(PluginCall call) {
        // Recording begins whether or not notifications were allowed. A denial only means the
        // service cannot show its notification.
        begin(call);
    }

    private void begin(PluginCall call) {
        try {
            StatFs free = new StatFs(getContext().getFilesDir().getAbsolutePath());
            // The floor is 10 × 1024 × 1024 = 10485760 bytes of free space in the app's files
            // directory.
            if (free.getAvailableBytes() < 10L * 1024L * 1024L) throw new Exception("Brak miejsca w pamięci urządzenia");
            // Open and seed the database before the service starts.
            db.start(call.getArray("baseline", new JSArray()));
            Intent intent = new Intent(getContext(), RecordingService.class);
            intent.setAction(RecordingService.START);
            ContextCompat.startForegroundService(getContext(), intent);
            call.resolve();
        } catch (Exception e) {
            // A rejected start must not leave recording marked as running.
            try { db.stop(); } catch (Exception ignored) {}
            // The rejection text is the exception message, for example the storage message thrown
            // above.
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            // The database is stopped before the service. Otherwise a status call in between could
            // still see recording set with no service running and start the service again.
            db.stop();
            getContext().stopService(new Intent(getContext(), RecordingService.class));
            notifyListeners("recorder", new JSObject().put("changed", true));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        reads.execute(() -> {
            try {
                JSONObject meta = db.metadata();
                // When the stored metadata says a recording is active but the service is not
                // running, and location is still granted, the service is started again before the
                // state is returned.
                if (meta != null && meta.optBoolean("recording") && !RecordingService.running && hasLocation()) ContextCompat.startForegroundService(getContext(), new Intent(getContext(), RecordingService.class).setAction(RecordingService.START));
                // sessionId may be absent, and sequence defaults to 0. What the state contains is
                // decided by db.state.
                call.resolve(JSObject.fromJSONObject(db.state(call.getString("sessionId"), call.getData().optLong("sequence", 0L))));
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    @PluginMethod
    public void permissions(PluginCall call) {
        // This opens the app's page in system settings. The call resolves at once, not when the
        // user comes back.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void capacity(PluginCall call) {
        JSObject out = new JSObject();
        // The figure covers the filesystem holding the app's internal files directory, the same
        // one begin and commit check.
        out.put("freeBytes", new StatFs(getContext().getFilesDir().getAbsolutePath()).getAvailableBytes());
        call.resolve(out);
    }

    @PluginMethod
    public void ids(PluginCall call) {
        reads.execute(() -> {
            try {
                String store = call.getString("store", "records");
                // Only these three store names reach the database. Any other name is rejected
                // before db.ids is called.
                if (!store.equals("records") && !store.equals("queue") && !store.equals("state")) throw new IllegalArgumentException("Nieznany magazyn");
                JSObject out = new JSObject();
                out.put("ids", db.ids(store));
                call.resolve(out);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    @PluginMethod
    public void read(PluginCall call) {
        reads.execute(() -> {
            try {
                JSObject out = new JSObject();
                // The store defaults to "records", and the id may be absent. The record is
                // returned as a JSON string under "json" for the web layer to parse.
                out.put("json", db.read(call.getString("store", "records"), call.getString("id")).toString());
                call.resolve(out);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    @PluginMethod
    public void commit(PluginCall call) {
        writes.execute(() -> {
            try {
                // At least 10 MB must remain free after the write.
                String json = call.getString("json", "[]");
                long free = new StatFs(getContext().getFilesDir().getAbsolutePath()).getAvailableBytes();
                // The check counts UTF-8 bytes, not characters. For example, 12 MB free and a 3 MB
                // payload leave 9 MB, below the 10 MB floor, so the call rejects before db.commit
                // and nothing is written.
                if (free - json.getBytes(StandardCharsets.UTF_8).length < 10L * 1024L * 1024L) throw new Exception("Brak miejsca. Istniejące dane zachowano.");
                db.commit(new JSONArray(json));
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    // The content is spooled to a cache file before the save dialog opens.
    @PluginMethod
    public void exportFile(PluginCall call) {
        writes.execute(() -> {
            java.io.File file = null;
            try {
                // The content goes to a temporary file in the cache directory on the writes
                // thread, so an export waits behind any commits already queued.
                file = java.io.File.createTempFile("export-", ".tmp", getContext().getCacheDir());
                try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                    out.write(call.getString("content", "").getBytes(StandardCharsets.UTF_8));
                }
                // The large string is dropped from the call data, which is kept until the save
                // dialog returns. The temp file's path is stored there in its place, for
                // fileCreated and deleteExport to find.
                call.getData().remove("content");
                call.getData().put("exportPath", file.getAbsolutePath());
                // The save dialog has to be started from the UI thread, and it opens only after
                // the temp file is fully written.
                getActivity().runOnUiThread(() -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType(call.getString("mime", "application/octet-stream"));
                        // If the web layer gives no type or name, the defaults are
                        // application/octet-stream and "path-terra.gpx".
                        intent.putExtra(Intent.EXTRA_TITLE, call.getString("filename", "path-terra.gpx"));
                        startActivityForResult(call, intent, "fileCreated");
                    } catch (Exception e) {
                        deleteExport(call);
                        call.reject("Nie można otworzyć okna zapisu: " + e.getMessage());
                    }
                });
            } catch (Exception e) {
                // If writing fails, the partial temp file is removed before the rejection.
                if (file != null) file.delete();
                call.reject("Nie można przygotować eksportu: " + e.getMessage());
            }
        });
    }

    private void deleteExport(PluginCall call) {
        // With no stored path there is nothing to delete. The result of the delete is not checked.
        String path = call.getString("exportPath");
        if (path == null) return;
        new java.io.File(path).delete();
    }

    @ActivityCallback
    private void fileCreated(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Dismissing the save dialog is not an error: the temp file is removed and the call
        // resolves.
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            deleteExport(call);
            call.resolve();
            return;
        }
        // The copy runs on the writes thread, ordered behind any commits or exports already
        // queued.
        writes.execute(() -> {
            try {
                // The temp file is streamed in 8 KB chunks into the document the user picked. A
                // null output stream is turned into an exception so the cleanup below still runs.
                try (java.io.FileInputStream input = new java.io.FileInputStream(call.getString("exportPath", "")); java.io.OutputStream output = getContext().getContentResolver().openOutputStream(result.getData().getData())) {
                    if (output == null) throw new Exception("Nie można otworzyć pliku");
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
                }
                // The temp file is deleted whether the copy succeeds or fails, so exports do not
                // pile up in the cache.
                deleteExport(call);
                call.resolve();
            } catch (Exception e) {
                deleteExport(call);
                call.reject(e.getMessage());
            }
        });
    }

    // This private preference file holds one key, "tree": the chosen folder's document-tree URI as
    // a string.
    private android.content.SharedPreferences photoPrefs() {
        return getContext().getSharedPreferences("photos", Context.MODE_PRIVATE);
    }

    private Uri photoTree() {
        // Null means no folder has been chosen, or the last one was cleared.
        String uri = photoPrefs().getString("tree", null);
        return uri == null ? null : Uri.parse(uri);
    }

    private JSObject photoFolderInfo(Uri tree) {
        JSObject out = new JSObject();
        if (tree == null) return out;
        String document = android.provider.DocumentsContract.getTreeDocumentId(tree);
        // Only the part after the first colon of the tree's document id is shown. For example,
        // "vol:Pictures/Trips" shows as "Pictures/Trips", and an id with no colon is shown whole.
        out.put("name", document.contains(":") ? document.substring(document.indexOf(':') + 1) : document);
        return out;
    }

    @PluginMethod
    public void photoFolder(PluginCall call) { call.resolve(photoFolderInfo(photoTree())); }

    @PluginMethod
    public void pickPhotoFolder(PluginCall call) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The persistable flag lets photoFolderPicked keep the read grant after the picker
            // closes.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(call, intent, "photoFolderPicked");
        } catch (Exception e) {
            call.reject("Nie można otworzyć wyboru katalogu: " + e.getMessage());
        }
    }

    @ActivityCallback
    private void photoFolderPicked(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            // A cancelled picker resolves with the current folder, which is left unchanged.
            call.resolve(photoFolderInfo(photoTree()));
            return;
        }
        Uri tree = result.getData().getData();
        try {
            // Persist the read grant so the folder stays readable after a restart.
            getContext().getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The old grant is released only when a different folder was picked. A failure to
            // release is ignored, so it cannot block saving the new choice.
            Uri old = photoTree();
            if (old != null && !old.equals(tree)) try { getContext().getContentResolver().releasePersistableUriPermission(old, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            // apply writes to disk in the background, but photoTree sees the new value
            // immediately.
            photoPrefs().edit().putString("tree", tree.toString()).apply();
            call.resolve(photoFolderInfo(tree));
        } catch (Exception e) { call.reject("Nie można zapamiętać katalogu: " + e.getMessage()); }
    }

    @PluginMethod
    public void clearPhotoFolder(PluginCall call) {
        // The grant is released before the preference is removed. A failed release still lets the
        // folder be forgotten.
        Uri old = photoTree();
        if (old != null) try { getContext().getContentResolver().releasePersistableUriPermission(old, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
        photoPrefs().edit().remove("tree").apply();
        call.resolve();
    }

    private void collectPhotos(Uri tree, String parent, long minimum, int depth, JSONArray out) throws Exception {
        // The root is depth 0, so at most six folder levels are read. Once 400 photos are
        // collected, no further folder is queried.
        if (depth > 5 || out.length() >= 400) return;
        Uri children = android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        String[] columns = {android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID, android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME, android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE, android.provider.DocumentsContract.Document.COLUMN_LAST_MODIFIED};
        java.util.ArrayList<String> folders = new java.util.ArrayList<>();
        try (android.database.Cursor c = getContext().getContentResolver().query(children, columns, null, null, null)) {
            if (c == null) return;
            while (c.moveToNext() && out.length() < 400) {
                // The column indexes follow the order of the columns array: 0 is the id, 1 the
                // name, 2 the MIME type and 3 the last-modified time.
                String id = c.getString(0), mime = c.getString(2);
                if (android.provider.DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) folders.add(id);
                else if (mime != null && mime.startsWith("image/")) {
                    long modified = c.isNull(3) ? 0 : c.getLong(3);
                    // An unknown time (null or 0) always passes. Otherwise, with from at 10:00 the
                    // minimum is 09:00, so a photo modified at 08:59 is skipped and one at 09:30
                    // is kept.
                    if (modified > 0 && modified < minimum) continue;
                    // Each id is a full document URI built from the tree, so it starts with the
                    // tree URI followed by "/document/", the prefix photoThumbnail checks for.
                    out.put(new JSONObject().put("id", android.provider.DocumentsContract.buildDocumentUriUsingTree(tree, id).toString()).put("name", c.getString(1)).put("modified", modified));
                }
            }
        }
        // This folder's files come first; subfolders are walked afterwards
        // within the same 400-item cap.
        for (String folder : folders) collectPhotos(tree, folder, minimum, depth + 1, out);
    }

    private static long exifTime(ExifInterface exif, long fallback) {
        // DateTimeOriginal is preferred and DateTime is the fallback. With neither, the file's
        // modification time passed in is used.
        String value = exif.getAttribute("DateTimeOriginal");
        if (value == null) value = exif.getAttribute("DateTime");
        if (value == null) return fallback;
        try {
            String offset = exif.getAttribute("OffsetTimeOriginal");
            // With an offset such as "+02:00", the string is parsed as an exact instant. Without
            // one, it is read in the device's default time zone. A parse failure also returns the
            // fallback.
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(offset != null ? "yyyy:MM:dd HH:mm:ssXXX" : "yyyy:MM:dd HH:mm:ss", java.util.Locale.US);
            java.util.Date date = format.parse(offset != null ? value + offset : value);
            return date == null ? fallback : date.getTime();
        } catch (Exception ignored) { return fallback; }
    }

    // Photos modified more than an hour before "from" are skipped.
    @PluginMethod
    public void listPhotos(PluginCall call) {
        Uri tree = photoTree();
        if (tree == null) { call.reject("Nie wybrano katalogu ze zdjęciami."); return; }
        // "from" is milliseconds as any JSON number, truncated to a long. It defaults to 0, which
        // lists everything.
        long from = call.getData().optLong("from", 0L);
        photoWork.execute(() -> {
            try {
                // files holds the cheap listing from the tree walk, and out holds the enriched
                // entries returned to the web layer.
                JSONArray files = new JSONArray(), out = new JSONArray();
                // Compact identifiers only; no pixels or EXIF readers open here.
                collectPhotos(tree, android.provider.DocumentsContract.getTreeDocumentId(tree), from - 3600_000L, 0, files);
                for (int i = 0; i < files.length(); i++) {
                    JSONObject item = files.getJSONObject(i);
                    // A photo that cannot be opened or parsed is skipped.
                    try (java.io.InputStream input = getContext().getContentResolver().openInputStream(Uri.parse(item.getString("id")))) {
                        if (input == null) continue;
                        ExifInterface exif = new ExifInterface(input);
                        // takenAt comes from EXIF when it can be parsed. Otherwise it is the
                        // file's modification time, which may be 0 when the provider gave none.
                        JSONObject photo = new JSONObject().put("id", item.getString("id")).put("name", item.getString("name")).put("takenAt", exifTime(exif, item.getLong("modified")));
                        float[] coordinate = new float[2];
                        // getLatLong fills the array as latitude then longitude, and returns false
                        // when the photo has no GPS tags. Such photos have no lat or lon keys.
                        if (exif.getLatLong(coordinate)) photo.put("lat", coordinate[0]).put("lon", coordinate[1]);
                        out.put(photo);
                    } catch (Exception ignored) {}
                }
                // Photos are returned in walk order, and the list may be empty.
                call.resolve(new JSObject().put("photos", out));
            } catch (Exception e) { call.reject("Nie można odczytać zdjęć: " + e.getMessage()); }
        });
    }

    // Returns a downsampled, upright JPEG thumbnail as a data URL.
    @PluginMethod
    public void photoThumbnail(PluginCall call) {
        Uri tree = photoTree();
        String id = call.getString("id", "");
        // The edge size is clamped to 64–1600 pixels, with a default of 256. A request of 50
        // becomes 64, and 3000 becomes 1600.
        int requested = Math.max(64, Math.min(call.getInt("size", 256), 1600));
        // Only ids produced by listPhotos for the current folder pass this prefix check. An id
        // from a folder chosen earlier is rejected.
        if (tree == null || !id.startsWith(tree.toString() + "/document/")) { call.reject("To zdjęcie nie należy do wybranego katalogu."); return; }
        photoWork.execute(() -> {
            try {
                Uri uri = Uri.parse(id); android.content.ContentResolver resolver = getContext().getContentResolver();
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                // This first pass reads only the image dimensions and allocates no pixels.
                try (java.io.InputStream input = resolver.openInputStream(uri)) { BitmapFactory.decodeStream(input, null, bounds); }
                // sample becomes the largest power of two that keeps both sides at least the
                // requested size. For a 4000×3000 photo at 256, it stops at 8, giving 500×375,
                // because halving again would make the width 250.
                int sample = 1; while (bounds.outWidth / (sample * 2) >= requested && bounds.outHeight / (sample * 2) >= requested) sample *= 2;
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
                // The stream is opened again because the bounds pass has already consumed the
                // first one.
                Bitmap bitmap; try (java.io.InputStream input = resolver.openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(input, null, options); }
                if (bitmap == null) throw new Exception("brak obrazu");
                // Orientation is best effort; unreadable EXIF leaves the image unrotated.
                int rotation = 0; try (java.io.InputStream input = resolver.openInputStream(uri)) {
                    int orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // Only plain 90°, 180° and 270° orientations are handled. Any other EXIF value
                    // leaves the bitmap as decoded.
                    rotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                } catch (Exception ignored) {}
                // The rotated copy is built with filtering on, so the turned image is smoothed
                // rather than sampled.
                if (rotation != 0) { Matrix matrix = new Matrix(); matrix.postRotate(rotation); bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); }
                // The thumbnail is encoded as JPEG at quality 80. NO_WRAP keeps the Base64 text
                // free of line breaks, which would break the data URL.
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG, 80, buffer);
                call.resolve(new JSObject().put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP)));
            } catch (Exception e) { call.reject("Nie można wczytać zdjęcia: " + e.getMessage()); }
        });
    }

}

/*
 * Exposes device orientation and back-camera field of view to the web layer as the ArSensors
 * plugin. startOrientation registers this object for a rotation-vector sensor and works out the
 * magnetic declination at the given position; onSensorChanged then throttles the events, turns
 * each one into a rotation matrix and emits it as an "arOrientation" event. Starting and stopping
 * run on the UI thread, where the pause, resume and destroy callbacks also run, and the paused
 * flag blocks new starts until the activity resumes. cameraInfo is separate from the sensors and
 * computes the short-side field of view of the first usable back camera.
 */
package com.torlarel.app;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.SizeF;
import android.view.Surface;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

@CapacitorPlugin(name = "ArSensors")
public class ArPlugin extends Plugin implements SensorEventListener {
    /**
     * Assigned on each start and null until the first one, which is why stopSensors checks it for
     * null.
     */
    private SensorManager manager;
    /**
     * Gates onSensorChanged, so events still arriving after a stop or a failed start are dropped.
     */
    private boolean enabled = false;
    private boolean paused = false;
    /**
     * The last accuracy the sensor reported, reset to medium on each start and sent with every
     * event.
     */
    private int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    /**
     * The declination from GeomagneticField in degrees, the offset between magnetic and true north
     * at the position passed to startOrientation.
     */
    private float declination = 0f;
    /**
     * Timestamp in nanoseconds of the last emitted event; reset to 0 on start so the first event
     * after a start passes the throttle.
     */
    private long lastEvent = 0;
    /**
     * The minimum gap between emitted events: 33 ms gives about 30 events per second, and 40 ms in
     * power-saving mode gives 25.
     */
    private long eventIntervalNanos = 33_000_000L;

    @PluginMethod
    public void startOrientation(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Sensors are never started while the activity is in the background.
            if (paused) { call.reject("AR jest w tle. Otwórz aparat ponownie."); return; }
            manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            // Clears any earlier registration first, so repeated starts never leave the listener
            // registered twice.
            enabled = false;
            manager.unregisterListener(this);
            Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            // Falls back to the geomagnetic rotation vector when the device has no standard
            // rotation-vector sensor.
            if (sensor == null) sensor = manager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            if (sensor == null) { call.reject("Brak czujnika orientacji z kompasem."); return; }
            // Missing coordinates default to 0, so the declination is then taken at latitude 0,
            // longitude 0, sea level.
            double lat = call.getDouble("lat", 0d), lon = call.getDouble("lon", 0d), alt = call.getDouble("altitude", 0d);
            GeomagneticField mag = new GeomagneticField((float) lat, (float) lon, (float) alt, System.currentTimeMillis());
            declination = mag.getDeclination();
            accuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
            lastEvent = 0;
            boolean saver = call.getBoolean("powerSaving", false);
            eventIntervalNanos = saver ? 40_000_000L : 33_000_000L;
            // In power-saving mode the sampling period is given as 50,000 microseconds (50 ms);
            // registerListener returns false when the sensor cannot be registered, and the call is
            // then rejected with enabled left false.
            enabled = manager.registerListener(this, sensor,
                saver ? 50_000 : SensorManager.SENSOR_DELAY_GAME);
            if (!enabled) { call.reject("Nie można uruchomić czujników orientacji."); return; }
            call.resolve();
        });
    }

    @PluginMethod
    public void stopOrientation(final PluginCall call) {
        getActivity().runOnUiThread(() -> { stopSensors(); call.resolve(); });
    }

    private void stopSensors() {
        enabled = false;
        if (manager != null) manager.unregisterListener(this);
    }

    @Override protected void handleOnPause() { paused = true; stopSensors(); }
    @Override protected void handleOnResume() { paused = false; }
    @Override protected void handleOnDestroy() { paused = true; stopSensors(); }
    @Override public void onAccuracyChanged(Sensor sensor, int value) { accuracy = value; }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Throttling example with a 33 ms interval and sensor events every 20 ms: events at 0 and
        // 40 ms are emitted, while those at 20 and 60 ms are dropped.
        if (!enabled || event.timestamp - lastEvent < eventIntervalNanos) return;
        lastEvent = event.timestamp;
        float[] rotation = new float[9];
        // Produces a 3x3 row-major rotation matrix as 9 floats.
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        JSArray matrix = new JSArray();
        try {
            // A non-finite value makes put throw, and the whole event is then dropped.
            for (float value : rotation) matrix.put(value);
        } catch (JSONException ignored) { return; }
        int screen = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        // Converts the Surface rotation constant into degrees, defaulting to 0 for ROTATION_0.
        int angle = screen == Surface.ROTATION_90 ? 90 : screen == Surface.ROTATION_180 ? 180 : screen == Surface.ROTATION_270 ? 270 : 0;
        notifyListeners("arOrientation", new JSObject()
            .put("rotation", matrix).put("screenAngle", angle)
            .put("declination", declination).put("accuracy", accuracy));
    }

    @PluginMethod
    public void cameraInfo(PluginCall call) {
        try {
            CameraManager cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Skips any camera that does not report its lens facing, and any camera that is
                // not a back camera.
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) continue;
                SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                float[] focal = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                // The negated comparison also rejects a NaN focal length.
                if (size == null || focal == null || focal.length == 0 || !(focal[0] > 0)) continue;
                float shortSide = Math.min(size.getWidth(), size.getHeight());
                // Computes the field of view as 2·atan(side / 2f). For example, a 4.8 mm short
                // side with a 4.0 mm focal length gives atan(0.6) = 30.96°, so about 61.9°.
                double shortFov = Math.toDegrees(2d * Math.atan(shortSide / (2f * focal[0])));
                // Clamps the result to 25–110° and resolves with the first camera that qualifies.
                call.resolve(new JSObject().put("shortFov", Math.max(25d, Math.min(110d, shortFov))));
                return;
            }
        } catch (Exception ignored) {}
        // Resolves with 55° when no camera qualifies or any camera query throws.
        call.resolve(new JSObject().put("shortFov", 55));
    }
}

/*
 * Checks ArPlugin's sensor and camera answers by feeding Robolectric's sensor and camera shadows
 * and calling ArSensors through the bridge. Orientation needs a rotation-vector sensor and an
 * activity that is not paused. cameraInfo works out its field of view from the back camera,
 * ignoring a front one.
 */
package com.torlarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.SizeF;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class ArTest extends BridgeCase {
    @Test
    public void orientationEventsAreRateLimited() throws Exception {
        // Before any rotation-vector sensor is added, the start call is refused.
        assertEquals("Brak czujnika orientacji z kompasem.", rejected("ArSensors", "startOrientation", "{}"));
        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        String listener = listen("ArSensors", "arOrientation");
        ok("ArSensors", "startOrientation", "{\"lat\":52,\"lon\":21}");
        // Three events 20 ms apart, with timestamps in nanoseconds, produce only two events, so
        // the plug-in drops at least one for arriving too soon.
        for (long ms : new long[] {100, 120, 140}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] {0, 0, 0, 1}).setTimestamp(ms * 1_000_000).build());
        }
        List<JSONObject> events = events(listener);
        assertEquals(2, events.size());
        // The unit quaternion [0,0,0,1] becomes the identity rotation matrix, so the 3×3 matrix
        // sent as 9 numbers starts with 1.
        assertEquals(9, events.get(0).getJSONArray("rotation").length());
        assertEquals(1, events.get(0).getJSONArray("rotation").getDouble(0), 1e-6);
        // The declination is worked out for the lat and lon passed to startOrientation, at
        // altitude 0 and the current time.
        float declination = new GeomagneticField(52, 21, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(declination, events.get(0).getDouble("declination"), 0.01);
        assertEquals(0, events.get(0).getInt("screenAngle"));

        ok("ArSensors", "stopOrientation", "{}");
        // Stopping must unregister the plug-in instance itself from the sensor manager.
        assertFalse(sensors.hasListener((ArPlugin) activity.getBridge().getPlugin("ArSensors").getInstance()));
        // Once the activity is paused, starting orientation is refused.
        controller.pause();
        assertTrue(rejected("ArSensors", "startOrientation", "{}").startsWith("AR jest w tle"));
    }

    /**
     * Builds a camera with a 6.4 × 4.8 mm sensor and a single focal length, so the short side used
     * for the field of view is 4.8 mm.
     */
    private static CameraCharacteristics camera(int facing, float focal) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(camera).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadowOf(camera).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focal});
        return camera;
    }

    @Test
    public void fieldOfViewFromTheBackCameraClamped() throws Exception {
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 4f));
        // Only a front camera exists, so the default 55° is answered.
        assertEquals(55, ok("ArSensors", "cameraInfo", "{}").getDouble("shortFov"), 0);
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 4f));
        // With the back camera at 4 mm: 2·atan(4.8 / (2·4)) = 2·atan(0.6) ≈ 61.93°.
        assertEquals(61.93, ok("ArSensors", "cameraInfo", "{}").getDouble("shortFov"), 0.01);
        shadowOf(cameras).removeCamera("0");
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 0.5f));
        // At 0.5 mm the same formula gives 2·atan(4.8) ≈ 156.5°, which is clamped down to 110°.
        assertEquals(110, ok("ArSensors", "cameraInfo", "{}").getDouble("shortFov"), 0);
    }
}

package com.torlarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
public class AppTest {
    @Test
    public void startAnswersBothPlugins() throws Exception {
        MainActivity activity = WebLayer.launch().get();
        JSONObject capacity = WebLayer.call(activity, "Collector", "capacity", new JSONObject());
        assertEquals(1L << 30, capacity.getJSONObject("data").getLong("freeBytes"));
        JSONObject camera = WebLayer.call(activity, "ArSensors", "cameraInfo", new JSONObject());
        assertTrue(camera.getBoolean("success"));
        assertEquals(55, camera.getJSONObject("data").getInt("shortFov"));
        assertEquals("torlarel_launcher", activity.getResources().getResourceEntryName(0x7f070071));
    }
}

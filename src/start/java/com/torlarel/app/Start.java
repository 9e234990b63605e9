package com.torlarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start with Robolectric as its Android host: launches MainActivity, then reads plug-in
 * calls as JSON lines on standard input ({"pluginId":"Collector","methodName":"capacity",
 * "options":{}}) and prints every answer and event that the app sends back to the web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Running the class through JUnitCore lets Robolectric's runner build the Android sandbox; the
     * exit code is 0 only when the run passed, and each failure's trace goes to standard error.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The permissions a user grants.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = WebLayer.launch().get();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int printed = 0;
        // Reads until standard input ends; each non-blank line must be one JSON object, or
        // JSONObject throws and the run fails.
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            JSONObject message = new JSONObject(line);
            String id = WebLayer.post(activity, message);
            // A listener is kept and answered by its events, not at once.
            boolean listener = "addListener".equals(message.optString("methodName"));
            // A listener gets only 200 ms and no noAnswer line, because its replies come later as
            // events; a plain call waits up to 10 s, then gets one noAnswer line.
            if (WebLayer.answer(id, listener ? 200 : 10_000) == null && !listener) {
                System.out.println("{\"callbackId\":\"" + id + "\",\"noAnswer\":true}");
            }
            while (printed < WebLayer.SENT.size()) System.out.println(WebLayer.SENT.get(printed++));
        }
    }
}

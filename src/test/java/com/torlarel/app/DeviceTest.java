/*
 * Covers Collector's device calls: notifications, vibration and speech alerts, QR scanning through
 * a scanner activity, opening a browser for sign-in, and app info with the settings page. Each
 * test calls through the bridge and then inspects the Robolectric shadow the plug-in acted on.
 * Calls that wait on another component, such as a speech engine or an activity result, are posted
 * first and answered only after the test drives that component.
 */
package com.torlarel.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

public class DeviceTest extends BridgeCase {
    @Test
    public void watchNotificationPostsOnItsChannel() throws Exception {
        // Without the notification permission, the call is refused before anything is posted.
        assertTrue(rejected("Collector", "watchNotify", "{\"title\":\"Kwadrat\"}").startsWith("Brak zgody"));
        grant(POST_NOTIFICATIONS);
        ok("Collector", "watchNotify", "{\"title\":\"Kwadrat 17\",\"text\":\"W prawo za 200 m\"}");
        // The notification is posted under id 7001 and carries the title and text passed in.
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7001);
        assertEquals("torlarel-watch", posted.getChannelId());
        assertEquals("Kwadrat 17", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("W prawo za 200 m", posted.extras.getString(Notification.EXTRA_TEXT));
        // An empty title is refused even when text is present.
        assertEquals("Nieprawidłowe powiadomienie.", rejected("Collector", "watchNotify", "{\"title\":\"\",\"text\":\"x\"}"));
    }

    @Test
    public void routeAlertVibratesOrSpeaksTheMessage() throws Exception {
        ok("Collector", "routeAlert", "{\"mode\":\"vibrate\"}");
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // The pattern is in milliseconds: wait 0, buzz 300, pause 150, buzz 300. A repeat index of
        // -1 plays it once.
        assertArrayEquals(new long[] {0, 300, 150, 300}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());

        // Making Polish available lets the speech engine accept the language the plug-in asks for.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pl", "PL"));
        assertTrue(voice("Skręć w lewo").getBoolean("success"));
        assertEquals("Skręć w lewo", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // A 201-character message is over the length limit, and an unknown mode is refused as
        // well.
        assertEquals("Komunikat jest zbyt dlugi.", rejected("Collector", "routeAlert", new JSONObject().put("mode", "voice").put("message", "a".repeat(201))));
        assertEquals("Nieznany rodzaj ostrzeżenia.", rejected("Collector", "routeAlert", "{\"mode\":\"beep\"}"));
        // On a device with no vibrator, the vibrate mode is refused.
        shadowOf(vibrator).setHasVibrator(false);
        assertTrue(rejected("Collector", "routeAlert", "{\"mode\":\"vibrate\"}").startsWith("Wibracje"));
        // Resetting the speech shadow drops the Polish availability, so the voice call now answers
        // with an error.
        ShadowTextToSpeech.reset();
        assertTrue(voice("Uwaga").getJSONObject("error").getString("message").startsWith("Polski głos"));
    }

    /** The speech engine starts, then the message is spoken. */
    private JSONObject voice(String message) throws Exception {
        JSONObject options = new JSONObject().put("mode", "voice").put("message", message);
        // The answer waits on the speech engine. Posting, then idling so the plug-in creates its
        // engine, then firing a successful init is the order that lets the message be spoken and
        // the call answered.
        String call = post("Collector", "routeAlert", options);
        idle();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return WebLayer.answer(call, 10_000);
    }

    @Test
    public void qrScanAnswersContentOrNull() throws Exception {
        String call = post("Collector", "scanQr", "{}");
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner is started for a result and asked for QR codes only. Its SCAN_RESULT extra
        // becomes the answer's content.
        assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "T17:abc"));
        assertEquals("T17:abc", WebLayer.answer(call, 10_000).getJSONObject("data").getString("content"));

        call = post("Collector", "scanQr", "{}");
        idle();
        // A cancelled scan with no result intent still succeeds, with content null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        JSONObject cancelled = WebLayer.answer(call, 10_000);
        assertTrue(cancelled.getBoolean("success"));
        assertTrue(cancelled.getJSONObject("data").isNull("content"));
    }

    @Test
    public void signInBrowserOpensOnlyAllowedUrls() throws Exception {
        String url = "https://login.example/api/auth/mobile-google/0123abcd-0123-4567-89ab-0123456789ab/browser";
        ok("Collector", "openAccountBrowser", new JSONObject().put("url", url));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        // Each variant differs from the allowed address in one way: an added query, plain http,
        // uppercase hex in the id, or an explicit port. Each one is refused.
        for (String bad : new String[] {url + "?next=x", url.replace("https", "http"), url.replace("0123abcd", "0123ABCD"),
                url.replace("login.example", "login.example:8443")}) {
            rejected("Collector", "openAccountBrowser", new JSONObject().put("url", bad));
        }
        // None of the refused addresses started an activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void appInfoAndSettingsPage() throws Exception {
        JSONObject info = ok("Collector", "appInfo", "{}");
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(35, info.getInt("sdk"));
        // BridgeCase clears RecordingService.running before each test, so no recording service is
        // reported.
        assertFalse(info.getBoolean("recordingService"));
        // The location flag follows the fine location permission, which is only granted on the
        // next line.
        assertFalse(info.getBoolean("location"));
        grant(ACCESS_FINE_LOCATION);
        assertTrue(ok("Collector", "appInfo", "{}").getBoolean("location"));

        ok("Collector", "permissions", "{}");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The permissions call opens the system details page for the app's own package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.torlarel.app", settings.getDataString());
    }
}

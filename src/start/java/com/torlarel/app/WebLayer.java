package com.torlarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web layer's script, which is not in this repo, with Robolectric as the Android
 * host: plug-in calls go as JSON to Capacitor's "androidBridge" interface, as the web view posts
 * them, and every answer and event that the app evaluates in the web view is kept in {@link #SENT}.
 * Register it with {@code @Config(shadows = WebLayer.class)}.
 */
@Implements(WebView.class)
public class WebLayer extends ShadowWebView {
    /**
     * Only scripts with this prefix count as replies; any other evaluated script is passed on but
     * not recorded.
     */
    private static final String REPLY = "window.Capacitor.fromNative(";
    /** The answers and events that the app sent to the web view, oldest first. */
    public static final List<JSONObject> SENT = new CopyOnWriteArrayList<>();
    /**
     * Counts across every post in the process; launch does not reset it, so ids stay distinct
     * between launches.
     */
    private static int nextCallback = 1;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calling super first keeps the shadow's own record of the script for every call.
        super.evaluateJavascript(script, callback);
        if (!script.startsWith(REPLY)) return;
        try {
            // Drops the prefix and the last character, so "window.Capacitor.fromNative({...})"
            // becomes "{...}"; a body that is not a JSON object fails the run instead of losing
            // the reply.
            SENT.add(new JSONObject(script.substring(REPLY.length(), script.length() - 1)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's part (a WebView package, free storage), then MainActivity as Android starts it. */
    public static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Application app = RuntimeEnvironment.getApplication();
        // 1 GiB free of 4 GiB, in 4 KiB blocks.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 18, 1 << 18);
        // Cleared before the activity starts, so replies made during this launch are kept and
        // those from the previous one are gone.
        SENT.clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts one call as the web layer does; returns its callback id. */
    public static String post(MainActivity activity, JSONObject message) throws JSONException {
        // A callbackId the caller already set is kept; only messages without one take the next
        // number.
        if (!message.has("callbackId")) message.put("callbackId", String.valueOf(nextCallback++));
        WebView view = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(view).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return message.getString("callbackId");
    }

    /** Runs the main looper until the app answers the call; Capacitor answers from its plug-in thread. */
    public static JSONObject answer(String callbackId, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The do-while loop checks at least once, even with a timeout of 0.
        do {
            // Replies from the plug-in thread reach the web view only after the main looper runs,
            // so it is idled on every pass.
            shadowOf(Looper.getMainLooper()).idle();
            // Returns the oldest reply with this id; for a listener that is its first event.
            for (JSONObject reply : SENT) if (callbackId.equals(reply.optString("callbackId"))) return reply;
            // The short sleep gives the plug-in thread time between looper passes.
            Thread.sleep(2);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** A plug-in call and its answer ({@code success} with {@code data} or {@code error}). */
    public static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options)
        throws Exception {
        String id = post(activity, new JSONObject().put("pluginId", plugin).put("methodName", method)
            .put("options", options));
        JSONObject reply = answer(id, 10_000);
        // A call with no reply within 10 s fails the test here, not with a null later.
        if (reply == null) throw new AssertionError("No answer to " + plugin + "." + method);
        return reply;
    }
}

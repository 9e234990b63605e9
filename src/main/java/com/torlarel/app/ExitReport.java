/*
 * Records three kinds of stability events in the private "stability" preferences as
 * "timestamp|detail" strings: the last uncaught Java exception, the last WebView render-process
 * loss and the last memory-trim level. Each kind keeps only its latest value. last() returns these
 * values and clears them, and on API 30 and above it adds the most recent process exit reason from
 * ActivityManager. The RECREATIONS key is declared here, but the render-recovery history is
 * written by its caller.
 */
package com.torlarel.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.List;

import org.json.JSONObject;

final class ExitReport {
    static final String PREFS = "stability";
    static final String JAVA_CRASH = "javaCrash";
    static final String RENDER_GONE = "renderGone";
    static final String TRIM = "trim";
    static final String RECREATIONS = "recreations";
    private ExitReport() { }
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    /**
     * Truncates the record to 400 characters. commit() writes synchronously, so the value reaches
     * storage before the crash handler goes on.
     */
    static void rememberJavaCrash(Context context, Throwable error) {
        String value = System.currentTimeMillis() + "|" + error.getClass().getName()
            + ": " + error.getMessage();
        if (value.length() > 400) value = value.substring(0, 400);
        prefs(context).edit().putString(JAVA_CRASH, value).commit();
    }
    static void rememberRenderGone(Context context, boolean crashed) {
        prefs(context).edit()
            .putString(RENDER_GONE, System.currentTimeMillis()
                + "|" + (crashed ? "crash" : "killed"))
            .commit();
    }
    static void rememberTrim(Context context, int level) {
        prefs(context).edit()
            .putString(TRIM, System.currentTimeMillis() + "|" + level)
            .commit();
    }
    /**
     * Read-and-clear: a second call returns none of the stored values. Any exception is swallowed
     * and leaves whatever was added to the result before it.
     */
    static JSONObject last(Context context) {
        JSONObject result = new JSONObject();
        try {
            SharedPreferences values = prefs(context);
            String crash = values.getString(JAVA_CRASH, null);
            String render = values.getString(RENDER_GONE, null);
            String trim = values.getString(TRIM, null);
            values.edit().remove(JAVA_CRASH).remove(RENDER_GONE).remove(TRIM).apply();
            if (trim != null) result.put(TRIM, trim);
            if (crash != null) result.put(JAVA_CRASH, crash);
            if (render != null) result.put(RENDER_GONE, render);
            if (Build.VERSION.SDK_INT >= 30) {
                ActivityManager manager = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
                List<ApplicationExitInfo> exits = manager == null ? null
                    : manager.getHistoricalProcessExitReasons(
                        context.getPackageName(), 0, 1);
                if (exits != null && !exits.isEmpty()) {
                    ApplicationExitInfo exit = exits.get(0);
                    result.put("reason", exit.getReason());
                    result.put("description", exit.getDescription());
                    result.put("importance", exit.getImportance());
                    result.put("timestamp", exit.getTimestamp());
                    // getRss reports the resident set size in kilobytes.
                    result.put("rssKb", exit.getRss());
                }
            }
        } catch (Exception ignored) { }
        return result;
    }
}

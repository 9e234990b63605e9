package com.torlarel.app;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

/**
 * Hosts the Capacitor bridge with the Collector and ArSensors plugins. It adds a process-wide
 * crash hook that saves the error through ExitReport before handing it on, and passes memory-trim
 * callbacks to the Collector plugin. When the WebView render process dies, it recreates the
 * activity if RenderRecovery's recent-recreation history allows it.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Static, so it survives activity recreation, and the crash handler is installed only once per
     * process instead of wrapping itself.
     */
    private static boolean crashHandlerInstalled;

    /**
     * Records a trim only in the running moderate-to-critical range (5–15) or at complete (80) and
     * above, so UI_HIDDEN (20) and BACKGROUND (40) are not recorded. Every level is still passed
     * to CollectorPlugin. Any Throwable is swallowed so the memory callback never fails.
     */
    private void memoryWarning(int level) {
        try {
            if ((level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
                    && level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
                    || level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
                ExitReport.rememberTrim(getApplicationContext(), level);
            }
            PluginHandle collector = getBridge() == null ? null
                : getBridge().getPlugin("Collector");
            Plugin plugin = collector == null ? null : collector.getInstance();
            if (plugin instanceof CollectorPlugin) {
                ((CollectorPlugin) plugin).memoryPressure(level);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        memoryWarning(level);
    }

    @SuppressWarnings("deprecation")
    @Override public void onLowMemory() {
        super.onLowMemory();
        // Treats the old low-memory callback as the most severe trim level.
        memoryWarning(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge.
        registerPlugin(CollectorPlugin.class);
        registerPlugin(ArPlugin.class);
        Context app = getApplicationContext();
        if (!crashHandlerInstalled) {
            crashHandlerInstalled = true;
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                try {
                    ExitReport.rememberJavaCrash(app, error);
                } catch (Throwable ignored) {
                }
                // Hands on to the previous handler, so the platform's normal crash handling still
                // runs after the record is saved.
                if (previous != null) previous.uncaughtException(thread, error);
            });
        }
        super.onCreate(savedInstanceState);
        // Added after super.onCreate, because the bridge exists only from then on.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                ExitReport.rememberRenderGone(app, detail.didCrash());
                long now = System.currentTimeMillis();
                long[] history = RenderRecovery.parse(
                    ExitReport.prefs(app).getString(ExitReport.RECREATIONS, null));
                // When RenderRecovery refuses, false is returned and no recreation is attempted.
                if (!RenderRecovery.mayRecreate(history, now)) return false;
                // The updated history is committed before recreate, so the count survives even if
                // the process dies during recreation.
                ExitReport.prefs(app).edit()
                    .putString(ExitReport.RECREATIONS,
                        RenderRecovery.format(RenderRecovery.remember(history, now)))
                    .commit();
                runOnUiThread(() -> recreate());
                return true;
            }
        });
    }

}

/*
 * Stand-in for the Tapjoy SDK: a connect with an SDK key succeeds after a short round trip on the
 * main thread; placements are requested and shown as TJPlacement describes. Settings are logged
 * under "Tapjoy".
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    private static final TJPrivacyPolicy PRIVACY_POLICY = new TJPrivacyPolicy();

    static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 100);
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return PRIVACY_POLICY;
    }

    public static void optOutAdvertisingID(Context context, boolean optOut) {
        Log.i("Tapjoy", "advertising id opt-out " + optOut);
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        later(() -> {
            if (sdkKey == null || sdkKey.isEmpty()) {
                listener.onConnectFailure(1, "No SDK key");
            } else {
                listener.onConnectSuccess();
            }
        });
        return true;
    }

    public static void setLoggingLevel(TJLogLevel level) {
        Log.i("Tapjoy", "log level " + level);
    }

    public static void setActivity(Activity activity) {
    }

    public static void startSession() {
        Log.i("Tapjoy", "session started");
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }
}

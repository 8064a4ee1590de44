/*
 * Stand-in for the CloudX SDK: no ads are served. An ad unit fills after a short round trip on the
 * main thread with the revenue the test or the run sets (setTestFill, null for no fill), and the
 * arbiter picks the bid with the highest revenue. Consent settings are logged under "CloudX".
 */
package io.cloudx.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class CloudX {
    private static volatile boolean sInitialized;
    private static volatile Double sFill = 0.02;

    public static void setTestFill(Double revenue) {
        sFill = revenue;
    }

    static Double fill() {
        return sFill;
    }

    static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 100);
    }

    public static void setMinLogLevel(CloudXLogLevel level) {
        Log.i("CloudX", "log level " + level);
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static void initialize(Context context, CloudXInitializationConfiguration configuration, CloudXInitializationListener listener) {
        later(() -> {
            sInitialized = true;
            listener.onInitialized(new CloudXSdkConfiguration());
        });
    }

    public static void setHasUserConsent(boolean hasConsent) {
        Log.i("CloudX", "consent " + hasConsent);
    }

    public static void setDoNotSell(boolean doNotSell) {
        Log.i("CloudX", "do not sell " + doNotSell);
    }

    public static CloudXInterstitialAd createInterstitial(Context context, String adUnitId) {
        return new CloudXInterstitialAd(adUnitId);
    }

    public static CloudXRewardedAd createRewarded(Context context, String adUnitId) {
        return new CloudXRewardedAd(adUnitId);
    }

    public static void arbiter(CloudXArbiterConfiguration configuration, CloudXArbiterListener listener) {
        CloudXArbiterBid best = null;
        for (CloudXArbiterBid bid : configuration.bids()) {
            if (best == null || bid.revenue() > best.revenue()) {
                best = bid;
            }
        }
        CloudXArbiterResult result = best == null ? new CloudXArbiterResult(null, null) : new CloudXArbiterResult(best.getId(), best.platform());
        new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(result));
    }
}

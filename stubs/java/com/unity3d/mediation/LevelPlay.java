/*
 * Stand-in for Unity's LevelPlay mediation SDK: no ads are served. An ad unit fills after a short
 * round trip on the main thread with the revenue the test or the run sets (setTestFill, null for
 * no fill); placements are capped as setPlacementCapped says. A shown ad reports its impression to
 * the impression data listeners. Settings are logged under "LevelPlay".
 */
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LevelPlay {
    private static final List<LevelPlayImpressionDataListener> IMPRESSION_LISTENERS = new CopyOnWriteArrayList<>();
    private static final Set<String> CAPPED = ConcurrentHashMap.newKeySet();
    private static volatile Double sFill = 0.01;

    public static void setTestFill(Double revenue) {
        sFill = revenue;
    }

    public static void setPlacementCapped(String placement, boolean capped) {
        if (capped) {
            CAPPED.add(placement);
        } else {
            CAPPED.remove(placement);
        }
    }

    public static Double fill() {
        return sFill;
    }

    public static boolean isCapped(String placement) {
        return placement != null && CAPPED.contains(placement);
    }

    public static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 100);
    }

    public static void reportImpression(LevelPlayImpressionData data) {
        for (LevelPlayImpressionDataListener listener : IMPRESSION_LISTENERS) {
            listener.onImpressionSuccess(data);
        }
    }

    public static void init(Context context, String appKey, LevelPlayInitListener listener) {
        later(() -> {
            if (appKey == null || appKey.isEmpty()) {
                listener.onInitFailed("No app key");
            } else {
                listener.onInitSuccess();
            }
        });
    }

    public static void setConsent(boolean consent) {
        Log.i("LevelPlay", "consent " + consent);
    }

    public static void setMetaData(String key, List<String> values) {
        Log.i("LevelPlay", "meta data " + key + "=" + values);
    }

    public static boolean setDynamicUserId(String userId) {
        Log.i("LevelPlay", "dynamic user id " + userId);
        return true;
    }

    public static void launchTestSuite(Context context) {
        Log.i("LevelPlay", "test suite");
    }

    public static void addImpressionDataListener(LevelPlayImpressionDataListener listener) {
        IMPRESSION_LISTENERS.add(listener);
    }

    public static void removeImpressionDataListener(LevelPlayImpressionDataListener listener) {
        IMPRESSION_LISTENERS.remove(listener);
    }
}

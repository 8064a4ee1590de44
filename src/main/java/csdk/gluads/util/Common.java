package csdk.gluads.util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Small helpers shared by the ads SDK and the analytics plugin.
 */
public class Common {

    public static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<>();
    }

    /**
     * A new mutable copy; null gives an empty map.
     */
    public static <K, V> Map<K, V> shallowClone(Map<K, V> map) {
        return map == null ? new HashMap<K, V>() : new HashMap<>(map);
    }

    public static Object get(Map<String, ?> map, String key) {
        return map == null ? null : map.get(key);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static String emptyToNull(String string) {
        return string == null || string.isEmpty() ? null : string;
    }

    public static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw propagate(e);
        }
    }

    /**
     * Rethrows an Error, returns a RuntimeException as it is and wraps anything else, for
     * {@code throw Common.propagate(e)}.
     */
    public static RuntimeException propagate(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        return throwable instanceof RuntimeException ? (RuntimeException) throwable : new RuntimeException(throwable);
    }

    /**
     * Runs at once on the main thread, else posts to it.
     */
    public static void runOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void runOnUIThreadDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /**
     * The config's non-null values as strings, in a new mutable map; null gives an empty map.
     */
    public static Map<String, String> mapSSFromConfig(Map<String, Object> config) {
        Map<String, String> map = createMap();
        if (config != null) {
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                if (entry.getValue() != null) {
                    map.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return map;
    }

    /**
     * The map stored as JSON under key, as a new mutable map; empty when absent or unreadable.
     */
    public static Map<String, Object> loadMap(SharedPreferences preferences, String key) {
        try {
            Map<String, Object> map = JsonUtil.parseJsonObject(preferences.getString(key, "{}"));
            return map != null ? map : Common.<String, Object>createMap();
        } catch (JSONException | ClassCastException e) {
            return createMap();
        }
    }

    public static void saveMap(SharedPreferences preferences, String key, Map<String, Object> map) {
        preferences.edit().putString(key, JsonUtil.toJson(map)).apply();
    }
}

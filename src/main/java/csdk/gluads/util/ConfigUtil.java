package csdk.gluads.util;

import java.util.Map;

/**
 * Reads the ads config. Keys are dotted paths, which the config may spell flat
 * ("csdk.gluAds.tapjoy.sdkKey") or nested ({"csdk": {"gluAds": {"tapjoy": {"sdkKey": ...}}}}),
 * or mix. The SDK's settings are the section "csdk.gluAds", with its sections "components" (the
 * handler of each ad type) and "disabled" (the kill switches). Values may be given as their type
 * or as strings.
 */
public class ConfigUtil {
    private static final String SDK = "csdk.gluAds";

    public static Map<String, Object> configSdk(Map<String, Object> config) {
        return section(config, SDK);
    }

    public static Map<String, Object> configComponents(Map<String, Object> config) {
        return section(configSdk(config), "components");
    }

    public static Map<String, Object> configDisabled(Map<String, Object> config) {
        return section(configSdk(config), "disabled");
    }

    /**
     * The map under the key, with the keys spelled flat under it, in a new mutable map.
     */
    private static Map<String, Object> section(Map<String, Object> config, String key) {
        Map<String, Object> section = Common.createMap();
        Object nested = get(config, key);
        if (nested instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) nested;
            section.putAll(map);
        }
        if (config != null) {
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                if (entry.getKey().startsWith(key + ".")) {
                    section.put(entry.getKey().substring(key.length() + 1), entry.getValue());
                }
            }
        }
        return section;
    }

    private static Object get(Map<String, ?> config, String key) {
        if (config == null) {
            return null;
        }
        if (config.containsKey(key)) {
            return config.get(key);
        }
        for (int dot = key.indexOf('.'); dot > 0; dot = key.indexOf('.', dot + 1)) {
            Object nested = config.get(key.substring(0, dot));
            if (nested instanceof Map) {
                @SuppressWarnings("unchecked") Object value = get((Map<String, ?>) nested, key.substring(dot + 1));
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    public static boolean getBoolean(Map config, String key) {
        return getBoolean(config, key, false);
    }

    @SuppressWarnings("unchecked")
    public static boolean getBoolean(Map config, String key, boolean defaultValue) {
        Object value = get(config, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value instanceof String ? Boolean.parseBoolean((String) value) : defaultValue;
    }

    public static String getString(Map config, String key) {
        return getString(config, key, null);
    }

    @SuppressWarnings("unchecked")
    public static String getString(Map config, String key, String defaultValue) {
        Object value = get(config, key);
        return value != null ? String.valueOf(value) : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static double getDouble(Map config, String key, double defaultValue) {
        Object value = get(config, key);
        try {
            return value instanceof Number ? ((Number) value).doubleValue() : value != null ? Double.parseDouble(String.valueOf(value)) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getLong(Map config, String key, long defaultValue) {
        return (long) getDouble(config, key, defaultValue);
    }

    public static Map<String, Object> getMap(Map config, String key) {
        return getMap(config, key, null);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map config, String key, Map<String, Object> defaultValue) {
        Map<String, Object> section = section(config, key);
        return section.isEmpty() && !(get(config, key) instanceof Map) ? defaultValue : section;
    }

    /**
     * The tablet or phone variant of a map (the key with "Tablet" or "Phone" appended), else the
     * map under the key itself.
     */
    public static Map<String, Object> getConfigMapVariant(Map<String, Object> config, String key, boolean isTablet, Map<String, Object> defaultValue) {
        Map<String, Object> variant = getMap(config, key + (isTablet ? "Tablet" : "Phone"));
        return variant != null ? variant : getMap(config, key, defaultValue);
    }

    /**
     * True unless the disabled section turns impression data off ("impressionData").
     */
    public static boolean shouldSendImpressionData(Map<String, Object> disabledConfig) {
        return !getBoolean(disabledConfig, "impressionData");
    }
}

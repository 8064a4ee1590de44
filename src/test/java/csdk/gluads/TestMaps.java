package csdk.gluads;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the maps the tests hand in, from keys and values in turn.
 */
public final class TestMaps {
    private TestMaps() {
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}

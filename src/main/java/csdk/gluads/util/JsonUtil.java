/*
 * Recurses through org.json objects and arrays, turning objects into maps and arrays into lists at
 * every depth; toJson goes the other way, letting JSONObject.wrap convert Java values and then
 * printing the result.
 */
package csdk.gluads.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON text to mutable maps and lists, and back.
 */
public class JsonUtil {

    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        return toMap(new JSONObject(json));
    }

    public static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = Common.createMap();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // opt cannot miss here because key comes from the object's own keys, and fromJson
            // converts nested objects and arrays in turn.
            map.put(key, fromJson(object.opt(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Maps, collections, arrays and plain values as JSON text; null gives "null".
     */
    public static String toJson(Object value) {
        Object json = JSONObject.wrap(value);
        if (json instanceof String) {
            // wrap returns a String as is, so it is quoted and escaped here: toJson("hi") gives
            // "\"hi\"" rather than bare hi.
            return JSONObject.quote((String) json);
        }
        // A null from wrap is printed as null, the same as a null input.
        return String.valueOf(json == null ? JSONObject.NULL : json);
    }
}

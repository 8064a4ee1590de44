/*
 * Converts between JSON text, org.json values, Android Bundles, Java collections and arrays by
 * walking a value tree and reporting each node to an IVisitor. One visitor family builds HashMap
 * and ArrayList trees; the other writes into a JSONStringer. A scope object is threaded through
 * the walk: beginList or beginMap returns a fresh child scope, each val returns the updated scope,
 * and endList or endMap gets the parent scope plus the finished child and returns the parent's
 * next scope. list and map choose the visitor for a container's children, which is how keys come
 * to be written only inside maps.
 */
package csdk.glucentralservices.eventbus;

import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

class CollectionUtil {
  /**
   * Callbacks for one walk over a value tree; s is per-walk state passed unchanged to every call
   * (the JSONStringer, or null for builders), and each method returns the scope that the next call
   * at the same level receives.
   */
  public interface IVisitor<S> {
    Object beginList(S s, Object scope, String key) throws Exception;
    Object beginMap(S s, Object scope, String key) throws Exception;
    Object endList(S s, Object scope, String key, Object endScope) throws Exception;
    Object endMap(S s, Object scope, String key, Object endScope) throws Exception;
    IVisitor<S> list();
    IVisitor<S> map();
    Object val(S s, Object scope, String key, Object val) throws Exception;
  }

  /**
   * Receives list elements: scope is the ArrayList created by beginList, returned again so later
   * elements keep appending to it.
   */
  private static class BuilderListVisitor extends BuilderBaseVisitor {
    private BuilderListVisitor() {
    }

    @Override
    public Object val(Object s, Object scope, String key, Object val) {
      @SuppressWarnings("unchecked") List<Object> list = (List<Object>)scope;
      list.add(val);
      return list;
    }
  }

  /**
   * Receives map entries through put, so a repeated name in parsed JSON such as {"a":1,"a":2}
   * leaves a mapped to 2.
   */
  private static class BuilderMapVisitor extends BuilderBaseVisitor {
    private BuilderMapVisitor() {
    }
    @Override
    public Object val(Object s, Object scope, String key, Object val) {
      @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>)scope;
      map.put(key, val);
      return map;
    }
  }

  /**
   * Used only for the top-level value: val returns the value itself, so a builder walk ends with
   * the finished list, map or scalar rather than an enclosing container.
   */
  private static class BuilderOuterVisitor extends BuilderBaseVisitor {
    private BuilderOuterVisitor() {
    }
    @Override
    public Object val(Object s, Object scope, String key, Object val) {
      return val;
    }
  }

  private static class JSONStringerListVisitor extends JSONStringerBaseVisitor {
    private JSONStringerListVisitor() {
    }

    @Override
    public Object beginList(JSONStringer json, Object scope, String key) throws JSONException {
      return json.array();
    }

    @Override
    public Object beginMap(JSONStringer json, Object scope, String key) throws JSONException {
      return json.object();
    }
    @Override
    public Object val(JSONStringer json, Object scope, String key, Object val)
        throws JSONException {
      return json.value(val);
    }
  }

  private static class JSONStringerMapVisitor extends JSONStringerBaseVisitor {
    private JSONStringerMapVisitor() {
    }

    @Override
    public Object beginList(JSONStringer json, Object scope, String key) throws JSONException {
      return json.key(key).array();
    }

    @Override
    public Object beginMap(JSONStringer json, Object scope, String key) throws JSONException {
      return json.key(key).object();
    }
    @Override
    public Object val(JSONStringer json, Object scope, String key, Object val)
        throws JSONException {
      return json.key(key).value(val);
    }
  }

  public static final IVisitor<Object> BUILDER_LIST = new BuilderListVisitor();
  public static final IVisitor<Object> BUILDER_MAP = new BuilderMapVisitor();
  public static final IVisitor<Object> BUILDER_OUTER = new BuilderOuterVisitor();
  public static final IVisitor<JSONStringer> JSON_LIST = new JSONStringerListVisitor();
  public static final IVisitor<JSONStringer> JSON_MAP = new JSONStringerMapVisitor();
  /**
   * The top-level value has no key, so the keyless list writer serves as the outer visitor.
   */
  public static final IVisitor<JSONStringer> JSON_OUTER = JSON_LIST;

  /**
   * Path for platforms without android.util.JsonReader: JSONObject parses the text, and toMap
   * copies the result into plain maps and lists, keeping whatever Number types JSONObject
   * produced.
   */
  public static class Api1 {

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
      return (Map<String, Object>)toMap(new JSONObject(json));
    }
  }

  public static class Api11 {
    public static <S> Object parseJsonArray(JsonReader reader, IVisitor<S> visitor, S s,
        Object scope, String key) throws Exception {
      reader.beginArray();
      // Elements go to the list visitor, which receives and returns res, so they all collect in
      // the scope from beginList; endList then hands that finished scope to the outer visitor to
      // attach to its own parent.
      IVisitor<S> list = visitor.list();
      Object res = visitor.beginList(s, scope, key);

      while (reader.peek() != JsonToken.END_ARRAY) res = parseJsonValue(reader, list, s, res, null);

      reader.endArray();
      return visitor.endList(s, scope, key, res);
    }

    public static <S> Object parseJsonObject(JsonReader reader, IVisitor<S> visitor, S s,
        Object scope, String key) throws Exception {
      reader.beginObject();
      IVisitor<S> map = visitor.map();
      Object res = visitor.beginMap(s, scope, key);

      while (true) {
        JsonToken pk = reader.peek();
        if (pk == JsonToken.END_OBJECT) break;
        // Inside an object only a name or the closing brace may come next; any other token stops
        // parsing with a JSONException naming that token.
        if (pk != JsonToken.NAME) throw new JSONException("Expected } or name but found " + pk);

        // nextName is evaluated before parseJsonValue runs, so the name is consumed and the reader
        // sits on its value.
        res = parseJsonValue(reader, map, s, res, reader.nextName());
      }

      reader.endObject();
      return visitor.endMap(s, scope, key, res);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
      // Expects a top-level JSON object; the outer builder returns the built map itself, which the
      // cast then types.
      return (Map<String, Object>)parseJsonValue(json, BUILDER_OUTER, null);
    }

    public static <S> Object parseJsonValue(JsonReader reader, IVisitor<S> visitor, S s,
        Object scope, String key) throws Exception {
      JsonToken pk = reader.peek();

      if (pk == JsonToken.BEGIN_OBJECT) {
        return parseJsonObject(reader, visitor, s, scope, key);
      } else if (pk == JsonToken.BEGIN_ARRAY) {
        return parseJsonArray(reader, visitor, s, scope, key);
      } else if (pk == JsonToken.BOOLEAN) {
        return visitor.val(s, scope, key, reader.nextBoolean());
      } else if (pk == JsonToken.NULL) {
        reader.nextNull();
        return visitor.val(s, scope, key, null);
      } else if (pk == JsonToken.NUMBER) {
        // Numbers are read as text so their form picks the type: "42" gives Long 42, while "4.2",
        // "4e2" and "4E2" give Double 4.2, 400.0 and 400.0. An integer outside the long range,
        // such as 9223372036854775808, makes Long.parseLong throw NumberFormatException.
        String sdec = reader.nextString();

        if (sdec.contains(".") || sdec.contains("e") || sdec.contains("E"))
          return visitor.val(s, scope, key, Double.parseDouble(sdec));
        else
          return visitor.val(s, scope, key, Long.parseLong(sdec));
      } else if (pk == JsonToken.STRING) {
        return visitor.val(s, scope, key, reader.nextString());
      }

      // Reached for any other token, such as END_DOCUMENT.
      throw new JSONException("Unexpected token " + pk);
    }

    public static <S> Object parseJsonValue(String json, IVisitor<S> visitor, S s)
        throws JSONException {
      try {
        JsonReader reader = new JsonReader(new StringReader(json));
        // Lenient mode lets JsonReader accept relaxed syntax, such as unquoted names or
        // single-quoted strings, that strict mode rejects.
        reader.setLenient(true);
        return parseJsonValue(reader, visitor, s, null, null);
      } catch (JSONException je) {
        throw je;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Builds plain Java containers: begin creates an empty nested list or map, and when it is
   * finished the end methods hand it to val with the parent scope, so the parent's visitor
   * attaches it like any other value.
   */
  private static abstract class BuilderBaseVisitor implements IVisitor<Object> {
    @Override
    public Object beginList(Object s, Object scope, String key) {
      return new ArrayList<Object>();
    }

    @Override
    public Object beginMap(Object s, Object scope, String key) {
      return createMap();
    }

    @Override
    public Object endList(Object s, Object scope, String key, Object endScope) throws Exception {
      return val(s, scope, key, endScope);
    }

    @Override
    public Object endMap(Object s, Object scope, String key, Object endScope) throws Exception {
      return val(s, scope, key, endScope);
    }

    @Override
    public IVisitor<Object> list() {
      return BUILDER_LIST;
    }

    @Override
    public IVisitor<Object> map() {
      return BUILDER_MAP;
    }
  }

  /**
   * Writes into the JSONStringer passed as state; each method returns that stringer, so scope
   * values carry nothing of their own.
   */
  private static abstract class JSONStringerBaseVisitor implements IVisitor<JSONStringer> {
    @Override
    public Object endList(JSONStringer json, Object scope, String key, Object endScope)
        throws JSONException {
      return json.endArray();
    }

    @Override
    public Object endMap(JSONStringer json, Object scope, String key, Object endScope)
        throws JSONException {
      return json.endObject();
    }

    @Override
    public IVisitor<JSONStringer> list() {
      return JSON_LIST;
    }

    @Override
    public IVisitor<JSONStringer> map() {
      return JSON_MAP;
    }
  }

  private static <K, V> Map<K, V> createMap() {
    return new HashMap<>();
  }

  /**
   * JSONException from the stringer passes through; any other failure is wrapped in
   * RuntimeException.
   */
  public static void jsonValue(JSONStringer json, Object val) throws JSONException {
    try {
      visit(val, JSON_OUTER, json, null, null);
    } catch (JSONException je) {
      throw je;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Map<String, Object> parseJSON(String json) throws JSONException {
    // android.util.JsonReader exists from API 11 (HONEYCOMB) on; earlier devices take the org.json
    // path, so number types in the result can differ between the two.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      return Api11.parseJsonObject(json);
    else
      return Api1.parseJsonObject(json);
  }

  public static String toJSON(Object val) throws JSONException {
    JSONStringer json = new JSONStringer();
    jsonValue(json, val);
    return json.toString();
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> toMap(Object val) {
    try {
      return (Map<String, Object>)visit(val, BUILDER_OUTER, null, null, null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Throwables contribute their message, which can be null; other objects use toString.
   */
  private static String toString(Object val) {
    if (val == null) return null;

    if (val instanceof Throwable) return ((Throwable)val).getMessage();

    return val.toString();
  }

  public static <S> Object visit(Object val, IVisitor<S> visitor, S s, Object scope, String key)
      throws Exception {
    if (val == null || val instanceof Number || val instanceof Boolean) {
      return visitor.val(s, scope, key, val);
    } else if (val instanceof CharSequence || val instanceof Character) {
      return visitor.val(s, scope, key, val.toString());
    } else if (val instanceof Map) {
      return visitMap(visitor, s, scope, key, (Map<?, ?>)val);
    } else if (val instanceof Iterable) {
      IVisitor<S> list = visitor.list();
      Object res = visitor.beginList(s, scope, key);
      @SuppressWarnings("unchecked") Iterable<Object> col = (Iterable<Object>)val;
      Iterator<Object> iter = col.iterator();

      while (iter.hasNext()) {
        Object v = iter.next();
        // Each element is visited with the list visitor and a null key, and res carries the scope
        // left by the previous element.
        res = visit(v, list, s, res, null);
      }

      return visitor.endList(s, scope, key, res);
    } else if (val.getClass().isArray()) {
      IVisitor<S> list = visitor.list();
      Object res = visitor.beginList(s, scope, key);
      int i, len = Array.getLength(val);

      for (i = 0; i < len; i++) {
        // Array.get boxes primitive elements, so an int[] {1, 2} is visited as Integer 1 and
        // Integer 2.
        Object v = Array.get(val, i);
        res = visit(v, list, s, res, null);
      }

      return visitor.endList(s, scope, key, res);
    } else if (val instanceof Bundle) {
      IVisitor<S> map = visitor.map();
      Object res = visitor.beginMap(s, scope, key);
      Bundle bundle = (Bundle)val;
      Set<String> keys = bundle.keySet();
      Iterator<String> iter = keys.iterator();

      while (iter.hasNext()) {
        String k = iter.next();
        res = visit(bundle.get(k), map, s, res, k);
      }

      return visitor.endMap(s, scope, key, res);
    } else if (val instanceof JSONArray) {
      IVisitor<S> list = visitor.list();
      Object res = visitor.beginList(s, scope, key);
      JSONArray arr = (JSONArray)val;
      int i, len = arr.length();

      for (i = 0; i < len; i++) {
        // opt returns the stored value without throwing; JSONObject.NULL entries reach the
        // sentinel branch below and are reported as null.
        Object v = arr.opt(i);
        res = visit(v, list, s, res, null);
      }

      return visitor.endList(s, scope, key, res);
    } else if (val instanceof JSONObject) {
      IVisitor<S> map = visitor.map();
      Object res = visitor.beginMap(s, scope, key);
      JSONObject jso = (JSONObject)val;
      Iterator<String> keys = jso.keys();

      while (keys.hasNext()) {
        String k = keys.next();
        res = visit(jso.opt(k), map, s, res, k);
      }

      return visitor.endMap(s, scope, key, res);
    } else if (val == JSONObject.NULL) {
      return visitor.val(s, scope, key, null);
    }

    // Any other object becomes a two-entry map: an IllegalStateException with message "x" becomes
    // {"cls":"IllegalStateException","str":"x"}, and "str" is left out when toString yields null.
    IVisitor<S> map = visitor.map();
    Object res = visitor.beginMap(s, scope, key);
    res = visit(val.getClass().getSimpleName(), map, s, res, "cls");
    String strVal = toString(val);
    if (strVal != null) res = visit(strVal, map, s, res, "str");

    return visitor.endMap(s, scope, key, res);
  }

  private static <S> Object visitMap(IVisitor<S> visitor, S s, Object scope, String key, Map<?,?> val) throws Exception {
    {
      // Scans all keys first; one key that is not a CharSequence, null included, switches the
      // whole map to the flat encoding.
      Set<? extends Object> keys = val.keySet();
      Iterator<? extends Object> iter = keys.iterator();

      while (iter.hasNext()) {
        if (! (iter.next() instanceof CharSequence)) return visitMapWithNonStringKeys(visitor, s, scope, key, val);
      }
    }

    IVisitor<S> map = visitor.map();
    Object res = visitor.beginMap(s, scope, key);
    Set<? extends Entry<?,?>> kvps = val.entrySet();
    Iterator<? extends Entry<?, ?>> iter = kvps.iterator();

    while (iter.hasNext()) {
      Entry<?,?> kvp = iter.next();
      Object v = kvp.getValue();
      Object k = kvp.getKey();
      res = visit(v, map, s, res, k.toString());
    }

    return visitor.endMap(s, scope, key, res);
  }

  /**
   * Encodes the map as {"cls":"flatmap","v":[k1,v1,k2,v2,...]} with keys and values alternating in
   * iteration order, so {1:"a"} becomes {"cls":"flatmap","v":[1,"a"]}.
   */
  private static <S> Object visitMapWithNonStringKeys(IVisitor<S> visitor, S s, Object scope, String key, Map<?,?> val) throws Exception {
    IVisitor<S> map = visitor.map();
    Object res = visitor.beginMap(s, scope, key);
    res = visit("flatmap", map, s, res, "cls");
    IVisitor<S> list = visitor.list();
    // The list is opened through the map visitor, so it is stored or written under the key "v"
    // inside the outer map.
    Object a = map.beginList(s, res, "v");
    Set<? extends Entry<?,?>> kvps = val.entrySet();
    Iterator<? extends Entry<?, ?>> iter = kvps.iterator();

    while (iter.hasNext()) {
      Entry<?,?> kvp = iter.next();
      Object v = kvp.getValue();
      Object k = kvp.getKey();
      // The returned scope is not kept: builder lists grow in place and the stringer is the same
      // object each time, so a stays the scope for every element.
      visit(k, list, s, a, null);
      visit(v, list, s, a, null);
    }

    map.endList(s, res, "v", a);
    return visitor.endMap(s, scope, key, res);
  }
}

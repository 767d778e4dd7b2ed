// Replacement of the company's API server, which can't be had here (stubs/server): its JSON, read and written by org.json.
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** org.json's values as the Map, List, String, Number and Boolean that FlyServer uses (null is written as ""). */
public final class Json {
    private Json() {
    }

    public static Object parse(String text) {
        try {
            return plain(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object plain(Object o) {
        if (o instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Iterator<String> keys = ((JSONObject) o).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) o).opt(key)));
            }
            return map;
        }
        if (o instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int k = 0; k < ((JSONArray) o).length(); k++) {
                list.add(plain(((JSONArray) o).opt(k)));
            }
            return list;
        }
        return o == JSONObject.NULL ? "" : o;
    }

    public static String write(Object o) {
        return json(o).toString();
    }

    private static Object json(Object o) {
        if (o instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                map.put(String.valueOf(e.getKey()), json(e.getValue()));
            }
            return new JSONObject(map);
        }
        if (o instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object v : (List<?>) o) {
                list.add(json(v));
            }
            return new JSONArray(list);
        }
        return o == null ? "" : JSONObject.wrap(o);
    }
}

/*
 * Converts between React Native bridge maps, org.json objects and plain Java maps, recursing into
 * nested maps. Arrays are not converted: the ReadableMap converters skip array entries,
 * toMap(JSONObject) keeps a JSONArray unchanged, and toWritableMap drops value types it does not
 * list.
 */
package com.obtarel.captcha;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map 工具集
 *
 */

public class MapUtil {

    /**
     * ReadableMap转换JSONObject
     *
     * @param readableMap
     * @return
     */
    public static JSONObject toJSONObject(ReadableMap readableMap) throws JSONException {
        // Numbers always become doubles, so 3 from JavaScript is stored as 3.0; put throws
        // JSONException for a NaN or infinite number.
        JSONObject jsonObject = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null:
                    // JSONObject.put with a null value removes the key, so null entries are absent
                    // from the result rather than holding JSONObject.NULL.
                    jsonObject.put(key, null);
                    break;
                case Boolean:
                    jsonObject.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    jsonObject.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    jsonObject.put(key, readableMap.getString(key));
                    break;
                case Map:
                    jsonObject.put(key, toJSONObject(readableMap.getMap(key)));
                    break;
                default:
                    break;
            }
        }
        return jsonObject;
    }

    /**
     * JSONObject 转换为 Map, 会递归转换内嵌的 JSONObject
     *
     * @param jsonObject
     * @return
     * @throws JSONException
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> hashMap = new HashMap<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // A JSON null comes back as the JSONObject.NULL sentinel, not Java null, and is stored
            // that way.
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            hashMap.put(key, value);
        }
        return hashMap;
    }

    /**
     * Map 转化为HashMap, 会递规转换内嵌的 Map
     *
     * @param readableMap
     * @return
     */
    public static Map<String, Object> toMap(ReadableMap readableMap) {
        // Unlike toJSONObject, a null entry is kept as a key mapped to null.
        Map<String, Object> hashMap = new HashMap<>();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null:
                    hashMap.put(key, null);
                    break;
                case Boolean:
                    hashMap.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // Integers from JavaScript arrive as doubles here too, so 5 becomes 5.0.
                    hashMap.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    hashMap.put(key, readableMap.getString(key));
                    break;
                case Map:
                    hashMap.put(key, toMap(readableMap.getMap(key)));
                    break;
                default:
                    break;
            }
        }
        return hashMap;
    }

    /**
     * 递规将 Map 转换为 WritableMap
     *
     * @param data
     * @return
     */
    public static WritableMap toWritableMap(Map<String, Object> data) {
        // Double and Integer are mapped separately, so values from toMap (always Double) stay
        // doubles; Long, Float and other types are skipped without error.
        WritableMap map = Arguments.createMap();
        for (Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Object> entry = iterator.next();
            Object value = entry.getValue();
            if (value == null) {
                map.putNull(entry.getKey());
            } else if (value instanceof Boolean) {
                map.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Double) {
                map.putDouble(entry.getKey(), (Double) value);
            } else if (value instanceof Integer) {
                map.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof String) {
                map.putString(entry.getKey(), (String) value);
            } else if (value instanceof Map) {
                // The cast is unchecked; nested maps are expected to have String keys.
                map.putMap(entry.getKey(), toWritableMap((Map<String, Object>) value));
            }
            // Each entry is removed after copying, so the caller's map and every nested map are
            // empty on return, and the input must support removal.
            iterator.remove();
        }
        return map;
    }
}

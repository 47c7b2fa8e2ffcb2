// Small stand-in for React Native's com.facebook.react.bridge.JavaOnlyMap: a map held in Java.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps entries in insertion order and has only part of React Native's JavaOnlyMap, with no
 * getDouble, getMap, putMap or putNull here.
 */
public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Builds a map from JSON: ints stay int, other numbers become double. */
    public static JavaOnlyMap from(JSONObject json) {
        JavaOnlyMap map = new JavaOnlyMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.values.put(key, fromJson(json.opt(key)));
        }
        return map;
    }

    static Object fromJson(Object v) {
        if (v instanceof JSONObject) return from((JSONObject) v);
        if (v instanceof JSONArray) return JavaOnlyArray.from((JSONArray) v);
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof Integer) return v;
        if (v instanceof Number) return ((Number) v).doubleValue();
        return v;
    }

    @Override
    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) values.get(name);
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) values.get(name)).intValue();
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) values.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            out.put(e.getKey(), toJava(e.getValue()));
        }
        return out;
    }

    // Nested maps and arrays become HashMap and ArrayList.
    static Object toJava(Object v) {
        if (v instanceof ReadableMap) return ((ReadableMap) v).toHashMap();
        if (v instanceof ReadableArray) return ((ReadableArray) v).toArrayList();
        return v;
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(JSONObject.quote(e.getKey())).append(':').append(toJsonText(e.getValue()));
        }
        return sb.append('}').toString();
    }

    // Strings are quoted; maps, arrays, numbers, booleans and null print as themselves.
    static String toJsonText(Object v) {
        return v instanceof String ? JSONObject.quote((String) v) : String.valueOf(v);
    }
}

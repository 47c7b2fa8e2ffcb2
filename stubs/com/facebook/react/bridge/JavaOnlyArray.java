// Small stand-in for React Native's com.facebook.react.bridge.JavaOnlyArray: a list held in Java.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

/**
 * Has only size, getString, toArrayList and pushMap of React Native's JavaOnlyArray; its other
 * typed getters and pushers are absent.
 */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    /** Builds an array from JSON: ints stay int, other numbers become double. */
    public static JavaOnlyArray from(JSONArray json) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (int i = 0; i < json.length(); i++) {
            array.values.add(JavaOnlyMap.fromJson(json.opt(i)));
        }
        return array;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> out = new ArrayList<>();
        for (Object v : values) {
            out.add(JavaOnlyMap.toJava(v));
        }
        return out;
    }

    @Override
    public void pushMap(ReadableMap value) {
        values.add(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(JavaOnlyMap.toJsonText(values.get(i)));
        }
        return sb.append(']').toString();
    }
}

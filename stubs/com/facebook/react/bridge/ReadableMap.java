// Small stand-in for React Native's com.facebook.react.bridge.ReadableMap.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Lacks getDouble, getMap and getType.
 */
public interface ReadableMap {
    boolean hasKey(String name);

    boolean getBoolean(String name);

    String getString(String name);

    int getInt(String name);

    ReadableArray getArray(String name);

    HashMap<String, Object> toHashMap();
}

// Small stand-in for React Native's com.facebook.react.bridge.WritableMap.
package com.facebook.react.bridge;

/**
 * Lacks putMap, putNull and merge.
 */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putArray(String key, ReadableArray value);
}

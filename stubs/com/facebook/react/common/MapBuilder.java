// Small stand-in for React Native's MapBuilder: builds maps.
package com.facebook.react.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Has only the one-pair of, unlike React Native's several overloads.
 */
public class MapBuilder {
    public static Builder builder() {
        return new Builder();
    }

    /** A map with one entry. */
    public static Map<String, Object> of(String k, Object v) {
        Map<String, Object> map = new HashMap<>();
        map.put(k, v);
        return map;
    }

    public static class Builder {
        private final Map<String, Object> map = new HashMap<>();

        public Builder put(String k, Object v) {
            map.put(k, v);
            return this;
        }

        public Map<String, Object> build() {
            return map;
        }
    }
}

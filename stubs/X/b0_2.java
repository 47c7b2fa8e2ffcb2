// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package X;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Track selection parameters. */
public final class b0_2 {
    public static final b0_2 DEFAULT = new c_2().D();
    public final boolean y;
    public final boolean z;
    public final int maxVideoBitrate;
    public final String preferredTextLanguage;
    public final Set<Integer> disabledTrackTypes;
    /** Overrides by track type. */
    public final Map<Integer, Z_2> overrides;

    b0_2(c_2 c) {
        y = c.forceLowest;
        z = c.forceHighest;
        maxVideoBitrate = c.maxVideoBitrate;
        preferredTextLanguage = c.textLanguage;
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(c.disabled));
        overrides = Collections.unmodifiableMap(new HashMap<>(c.overrides));
    }

    public c_2 F() {
        c_2 c = new c_2();
        c.forceLowest = y;
        c.forceHighest = z;
        c.maxVideoBitrate = maxVideoBitrate;
        c.textLanguage = preferredTextLanguage;
        c.disabled.addAll(disabledTrackTypes);
        c.overrides.putAll(overrides);
        return c;
    }

    /** Builder. */
    public static final class c_2 {
        private boolean forceLowest;
        private boolean forceHighest;
        private int maxVideoBitrate = Integer.MAX_VALUE;
        private String textLanguage;
        private final Set<Integer> disabled = new HashSet<>();
        private final Map<Integer, Z_2> overrides = new HashMap<>();

        c_2() {
        }

        public c_2 M(int bitrate) {
            maxVideoBitrate = bitrate;
            return this;
        }

        public c_2 O(String language) {
            textLanguage = language;
            return this;
        }

        public c_2 L(boolean b) {
            forceLowest = b;
            return this;
        }

        public c_2 K(boolean b) {
            forceHighest = b;
            return this;
        }

        public c_2 R(int type, boolean isDisabled) {
            if (isDisabled) {
                disabled.add(type);
            } else {
                disabled.remove(type);
            }
            return this;
        }

        public c_2 F(int type) {
            overrides.remove(type);
            return this;
        }

        public c_2 C(Z_2 override) {
            overrides.put(override.group.c, override);
            return this;
        }

        public b0_2 D() {
            return new b0_2(this);
        }
    }
}

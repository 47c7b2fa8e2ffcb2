/*
 * Converts between React Native bridge values and SDK values: prop strings become playback and
 * resize modes, and TrackOption arrays become the WritableMap and WritableArray objects sent to
 * JS. toTrackMap is the one conversion that every track helper goes through, including findTrack,
 * which matches a JS query against the same map keys. Lookups by type use 1 for audio, 2 for video
 * and 3 for captions.
 */
package util;

import android.content.Context;
import android.content.res.Configuration;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.ralronia.aegis.player.VdoPlayerSettings;

import java.util.Map;

import model.TrackOption;

/**
 * The React Native bridge's helpers: props parsed into SDK values, and tracks turned into the maps
 * and arrays that JS gets.
 */
public final class BridgeUtils {
    /**
     * The returned mode is the position in this array, so "fit" is 0 and "zoom" is 4; the order
     * must not change.
     */
    private static final String[] RESIZE_MODES = {"fit", "fixed_width", "fixed_height", "fill", "zoom"};

    private BridgeUtils() {
    }

    /** "default" or "continue_in_background"; null or unknown is DEFAULT. */
    public static VdoPlayerSettings.PlaybackMode parsePlaybackMode(String mode) {
        // Matches enum names case-insensitively; equalsIgnoreCase(null) is false, so null falls
        // through to DEFAULT.
        for (VdoPlayerSettings.PlaybackMode m : VdoPlayerSettings.PlaybackMode.values()) {
            if (m.name().equalsIgnoreCase(mode)) {
                return m;
            }
        }
        return VdoPlayerSettings.PlaybackMode.DEFAULT;
    }

    public static boolean isTvDevice(Context context) {
        // Only the UI-mode type bits are compared, so other bits such as night mode do not affect
        // the result.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** The AspectRatioFrameLayout mode of a name; unknown names fit. */
    public static int parseResizeMode(String mode) {
        for (int i = 0; i < RESIZE_MODES.length; i++) {
            if (RESIZE_MODES[i].equalsIgnoreCase(mode)) {
                return i;
            }
        }
        return 0;
    }

    /** embedInfo's resumeSources array, or null. */
    public static String[] parseResumeSources(ReadableMap embedInfo) {
        // A missing key gives null, but a present array gives a String[] even when it is empty.
        if (!embedInfo.hasKey("resumeSources")) {
            return null;
        }
        ReadableArray a = embedInfo.getArray("resumeSources");
        String[] out = new String[a.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.getString(i);
        }
        return out;
    }

    public static WritableMap toTrackMap(TrackOption track) {
        WritableMap map = Arguments.createMap();
        map.putInt("type", track.type);
        map.putInt("index", track.index);
        map.putString("groupId", track.groupId);
        map.putString("label", track.label);
        map.putString("language", track.language);
        map.putString("codec", track.codec);
        map.putInt("bitrate", track.bitrate);
        map.putInt("width", track.width);
        map.putInt("height", track.height);
        return map;
    }

    public static WritableArray toTrackArray(TrackOption[] tracks) {
        WritableArray array = Arguments.createArray();
        // tracks must not be null here, unlike in findTrack.
        for (TrackOption track : tracks) {
            array.pushMap(toTrackMap(track));
        }
        return array;
    }

    /** The tracks of one type: 2 the video qualities, 3 the caption languages. */
    public static WritableArray toTrackArrayOfType(TrackOption[] tracks, int type) {
        WritableArray array = Arguments.createArray();
        for (TrackOption track : tracks) {
            if (track.type == type) {
                array.pushMap(toTrackMap(track));
            }
        }
        return array;
    }

    /**
     * Returns the first selected track of the type, or an empty map, never null, when none is
     * selected.
     */
    private static WritableMap selected(TrackOption[] selectedTracks, int type) {
        for (TrackOption track : selectedTracks) {
            if (track.type == type) {
                return toTrackMap(track);
            }
        }
        return Arguments.createMap();
    }

    /** The selected audio track. */
    public static WritableMap toSelectedAudioTrackMap(TrackOption[] selectedTracks) {
        return selected(selectedTracks, 1);
    }

    /** The selected caption language. */
    public static WritableMap toSelectedCaptionTrackMap(TrackOption[] selectedTracks) {
        return selected(selectedTracks, 3);
    }

    /** The selected video track. */
    public static WritableMap toSelectedVideoTrackMap(TrackOption[] selectedTracks) {
        return selected(selectedTracks, 2);
    }

    /** The first track whose values equal every value that the map gives; null when none does. */
    public static TrackOption findTrack(ReadableMap query, TrackOption[] tracks) {
        // An empty query matches the first track, because no entry ever clears matches.
        if (query == null || tracks == null) {
            return null;
        }
        for (TrackOption track : tracks) {
            Map<String, Object> values = toTrackMap(track).toHashMap();
            boolean matches = true;
            // Both sides are compared as doubles when both are numbers, so a JS 720.0 matches a
            // height of 720. Anything else is compared by String.valueOf, so a key that the track
            // map lacks, or a null value, matches only a query value of null.
            for (Map.Entry<String, Object> e : query.toHashMap().entrySet()) {
                Object v = values.get(e.getKey());
                matches &= v instanceof Number && e.getValue() instanceof Number
                        ? ((Number) v).doubleValue() == ((Number) e.getValue()).doubleValue()
                        : String.valueOf(v).equals(String.valueOf(e.getValue()));
            }
            if (matches) {
                return track;
            }
        }
        return null;
    }
}

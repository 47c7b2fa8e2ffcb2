/*
 * Turns player happenings into named events and string properties on an analytics session, and
 * maps player state to a status number. sendPlayerEvent, setBuffering and logSelectedTracks return
 * without effect on a null session.
 */
package app.vdo.player;

import analytics.AnalyticsLogger;
import h0.PlaybackStats;
import model.TrackOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts player events into an analytics session. A null session takes nothing.
 */
final class VdoEvents {
    private VdoEvents() {
    }

    private static JSONObject error(String tag, String deviceInfo, PlayerError error)
            throws JSONException {
        // error.details must be set, since its source, status and retried flag are read.
        return new JSONObject().put("tag", tag).put("device", deviceInfo).put("code", error.code)
                .put("message", error.message).put("source", error.details.source)
                .put("status", error.details.status).put("retried", error.details.retried);
    }

    static void logError(AnalyticsLogger analytics, String tag, String deviceInfo, PlayerError error)
            throws JSONException {
        analytics.addEvent("error", error(tag, deviceInfo, error).toString());
    }

    static void logLoadError(AnalyticsLogger analytics, String tag, String deviceInfo,
            PlayerError error) throws JSONException {
        analytics.addEvent("loadError", error(tag, deviceInfo, error).toString());
    }

    static void logLoaded(AnalyticsLogger analytics, boolean playWhenReady) {
        analytics.addEvent("loaded", String.valueOf(playWhenReady));
    }

    static void logSeek(AnalyticsLogger analytics, boolean byUser, int seconds) {
        // E.g. 42 seconds gives "42" when the user seeked and "42 auto" otherwise.
        analytics.addEvent("seek", seconds + (byUser ? "" : " auto"));
    }

    static void logSelectedTracks(AnalyticsLogger analytics, TrackOption[] tracks)
            throws JSONException {
        // Returns before building the track list when there is no session.
        if (analytics == null) {
            return;
        }
        JSONArray a = new JSONArray();
        for (TrackOption t : tracks) {
            // One entry per track with its type, label and bitrate.
            a.put(new JSONObject().put("type", t.type).put("label", t.label).put("bitrate", t.bitrate));
        }
        analytics.addEvent("tracks", a.toString());
    }

    /** 0 playing, 1 paused, 2 buffering, 3 stopped. */
    static int playbackStatus(boolean playing, int state, boolean playWhenReady) {
        // Not playing, or state 1 or 4, gives stopped before any other check; e.g. playing, state
        // 3, playWhenReady false gives 1.
        if (!playing || state == 1 || state == 4) {
            return 3;
        }
        if (state == 2) {
            return 2;
        }
        return playWhenReady ? 0 : 1;
    }

    static void sendPlayerEvent(AnalyticsLogger session, String name) {
        if (session != null) {
            session.addEvent(name, "");
        }
    }

    static void sendDrmEvent(AnalyticsLogger session, String name) {
        session.addEvent("drm", name);
    }

    static void setBuffering(AnalyticsLogger session, boolean buffering) {
        if (session != null) {
            session.addEvent(buffering ? "bufferingStart" : "bufferingEnd", "");
        }
    }

    static void setVideoSize(AnalyticsLogger session, int width, int height, float pixelRatio) {
        // E.g. 1920 by 1080 at ratio 1.0 gives "1920x1080 1.0"; each call replaces the last value.
        session.setProperty("videoSize", width + "x" + height + " " + pixelRatio);
    }

    static void setVideoCodec(AnalyticsLogger session, String codec) {
        session.setProperty("videoCodec", codec);
    }

    static void setAudioCodec(AnalyticsLogger session, String codec) {
        session.setProperty("audioCodec", codec);
    }

    static void updateSessionData(AnalyticsLogger session, PlaybackStats stats)
            throws JSONException {
        // Stored as JSON text in one property, replaced on each call.
        session.setProperty("playbackStats", new JSONObject().put("playTimeMs", stats.totalPlayTimeMs)
                .put("rebuffers", stats.totalRebufferCount)
                .put("rebufferTimeMs", stats.totalRebufferTimeMs).toString());
    }
}

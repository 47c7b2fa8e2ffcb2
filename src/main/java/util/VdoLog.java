package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import X.A_2;
import X.f0_2;
import X.u_2;
import cuepoints.CueInfo;
import media.SessionInfo;
import model.CaptionTrack;
import model.TrackOption;

/**
 * The SDK's logging and small shared helpers.
 */
public final class VdoLog {

    private VdoLog() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** A track's index holds its group's position in the high 16 bits and its own in the low. */
    public static TrackOption createTrackOption(int groupIndex, String groupId, int trackIndex,
            int trackType, u_2 format) {
        String label = trackType == 3 && format.language != null ? format.language
                : format.b != null ? format.b
                : trackType == 2 ? format.height + "p" : format.language;
        return new TrackOption((groupIndex << 16) | trackIndex, groupId, trackType, format.i, label,
                format.codecs, format.width, format.height, format.language);
    }

    public static int groupIndexOf(int index) {
        return index >> 16;
    }

    public static int trackIndexOf(int index) {
        return index < 0 ? -1 : index & 0xFFFF;
    }

    /** The caption track in the device's language, or null. */
    public static CaptionTrack findPreferredCaption(Context context, List<CaptionTrack> tracks) {
        String language = Locale.getDefault().getLanguage();
        for (CaptionTrack track : tracks) {
            if (language.equals(track.getLanguage())) {
                return track;
            }
        }
        return null;
    }

    public static boolean hasCaptionLanguage(String language, List<CaptionTrack> tracks) {
        if (language == null) {
            return false;
        }
        for (CaptionTrack track : tracks) {
            if (language.equals(track.getLanguage())) {
                return true;
            }
        }
        return false;
    }

    public static String getDeviceInfo(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.SDK_INT;
    }

    public static String getUserAgent(Context context, String tag) {
        return tag + "/" + context.getPackageName() + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /** The session info that the player put on the media item, or null. */
    public static SessionInfo getSessionInfo(A_2 mediaItem) {
        return mediaItem.b != null && mediaItem.b.tag instanceof SessionInfo
                ? (SessionInfo) mediaItem.b.tag : null;
    }

    /** Cue points from a JSON array of {"time": ms, "text": "..."}. */
    public static CueInfo[] parseCuePoints(String json) throws JSONException {
        JSONArray a = new JSONArray(json);
        CueInfo[] out = new CueInfo[a.length()];
        for (int i = 0; i < out.length; i++) {
            JSONObject o = a.getJSONObject(i);
            out[i] = new CueInfo(o.getLong("time"), o.optString("text"));
        }
        return out;
    }

    /** playbackInfo is Base64 of a JSON naming the video: its videoId is the resume key. */
    public static String parseResumeKey(String playbackInfo)
            throws UnsupportedEncodingException, JSONException {
        try {
            String json = new String(Base64.decode(playbackInfo, Base64.DEFAULT), "UTF-8");
            return new JSONObject(json).getString("videoId");
        } catch (IllegalArgumentException e) {
            throw new JSONException("bad playbackInfo");
        }
    }

    /**
     * A position is worth keeping once the engine knows the media (a positive duration). With a
     * clip the position is the media's and the duration the clip's, so the duration bounds nothing.
     */
    public static boolean shouldSavePosition(long position, long duration) {
        return position >= 0 && duration > 0;
    }

    /** A debuggable app is being developed over ADB: its device is not checked. */
    public static boolean shouldSkipMonitor(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String stateName(int state) {
        switch (state) {
            case 1:
                return "idle";
            case 2:
                return "buffering";
            case 3:
                return "ready";
            case 4:
                return "ended";
            default:
                return "unknown " + state;
        }
    }

    /** The selected tracks, as "type:codecs" parts. */
    public static String describe(f0_2 tracks) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = tracks.b().iterator(); it.hasNext(); ) {
            f0_2.a_2 group = (f0_2.a_2) it.next();
            for (int i = 0; i < group.c().a; i++) {
                if (group.h(i)) {
                    sb.append(sb.length() > 0 ? "," : "").append(group.e()).append(':')
                            .append(group.c().c(i).codecs);
                }
            }
        }
        return sb.toString();
    }

    /** "adaptive" or "fixed", the bitrates on offer, and the one shown. */
    public static String describeBitrate(boolean adaptive, Set bitrates, u_2 videoFormat) {
        List<Object> sorted = new ArrayList<>(bitrates == null ? new TreeSet<>() : new TreeSet<Object>(bitrates));
        return (adaptive ? "adaptive " : "fixed ") + sorted + " @" + (videoFormat == null ? 0 : videoFormat.i);
    }
}

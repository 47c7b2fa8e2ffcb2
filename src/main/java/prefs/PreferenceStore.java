/*
 * Reads and writes three values in a private SharedPreferences file, looking the file up from the
 * given context on every call. The singleton keeps no state of its own.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The viewer's choices kept between sessions: caption language, bitrate cap and speed.
 */
public final class PreferenceStore {
    private static final PreferenceStore INSTANCE = new PreferenceStore();

    private PreferenceStore() {
    }

    public static PreferenceStore getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vdo_player_prefs", Context.MODE_PRIVATE);
    }

    public String getCaptionLanguage(Context context) {
        // Returns null when no language has ever been stored.
        return prefs(context).getString("caption_language", null);
    }

    public void setCaptionLanguage(Context context, String language) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        prefs(context).edit().putString("caption_language", language).apply();
    }

    public int getMaxBitrate(Context context) {
        // Returns -1 when unset, which is distinct from the 0 that VdoInitParams takes as no cap.
        return prefs(context).getInt("max_bitrate", -1);
    }

    public void setMaxBitrate(Context context, int bitrate) {
        prefs(context).edit().putInt("max_bitrate", bitrate).apply();
    }

    public float getPlaybackSpeed(Context context) {
        return prefs(context).getFloat("playback_speed", 1.0F);
    }

    public void setPlaybackSpeed(Context context, float speed) {
        prefs(context).edit().putFloat("playback_speed", speed).apply();
    }
}

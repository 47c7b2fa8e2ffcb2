package com.ralronia.aegis.player;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings an app applies: the playback mode and how far ahead the player buffers.
 * Players created after {@link #applyTo} use them.
 */
public final class VdoPlayerSettings {
    private static final String PREFS = "com.ralronia.aegis.player.settings";
    private static final int DEFAULT_BUFFERING_GOAL_MS = 50000;

    /** Whether playback stops when the player goes off screen or keeps going. */
    public enum PlaybackMode {
        DEFAULT, CONTINUE_IN_BACKGROUND
    }

    public final PlaybackMode playbackMode;
    public final int bufferingGoalMs;

    private VdoPlayerSettings(PlaybackMode playbackMode, int bufferingGoalMs) {
        this.playbackMode = playbackMode;
        this.bufferingGoalMs = bufferingGoalMs;
    }

    /** Keeps these settings for the app. */
    public void applyTo(Context context) {
        prefs(context).edit().putString("playbackMode", playbackMode.name())
                .putInt("bufferingGoalMs", bufferingGoalMs).apply();
    }

    /** The settings last applied, or the defaults. */
    public static VdoPlayerSettings applied(Context context) {
        SharedPreferences prefs = prefs(context);
        return new VdoPlayerSettings(
                PlaybackMode.valueOf(prefs.getString("playbackMode", PlaybackMode.DEFAULT.name())),
                prefs.getInt("bufferingGoalMs", DEFAULT_BUFFERING_GOAL_MS));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Builds the settings; unset values are the defaults.
     */
    public static final class Builder {
        private PlaybackMode playbackMode = PlaybackMode.DEFAULT;
        private int bufferingGoalMs = DEFAULT_BUFFERING_GOAL_MS;

        public Builder setPlaybackMode(PlaybackMode playbackMode) {
            this.playbackMode = playbackMode;
            return this;
        }

        public Builder setBufferingGoalMs(int bufferingGoalMs) {
            this.bufferingGoalMs = bufferingGoalMs;
            return this;
        }

        public VdoPlayerSettings build() {
            return new VdoPlayerSettings(playbackMode, bufferingGoalMs);
        }
    }
}

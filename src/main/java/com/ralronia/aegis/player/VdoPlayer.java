/*
 * Drives the player: load, stop, seek, play state, speed and track selection, plus queries for
 * duration, media info, tracks and attributes. PlaybackEventListener receives a load's events,
 * from loading and metadata through errors, state, track and speed changes to the end of the
 * media. Only onDurationChanged has a default empty body, so implementers may leave it out.
 */
package com.ralronia.aegis.player;

import model.AppConfig;
import model.ErrorEvent;
import model.MediaInfo;
import model.TrackOption;
import params.PlayerInfo;
import params.VdoInitParams;

/**
 * The SDK's player as an app or the bridge drives it.
 */
public interface VdoPlayer {
    void load(VdoInitParams params);

    void stop();

    void seekTo(long millis);

    void setPlayWhenReady(boolean playWhenReady);

    void setPlaybackSpeed(float speed);

    long getDuration();

    MediaInfo getMediaInfo();

    TrackOption[] getAllTracks();

    TrackOption[] getSelectedTracks();

    void selectTracks(TrackOption[] tracks);

    boolean hasMultipleVideoTracks();

    Object getAttribute(String key);

    /**
     * The interface defines no way to remove a listener once it is added.
     */
    void addListener(PlaybackEventListener listener);

    /**
     * Told of everything a load goes through.
     */
    interface PlaybackEventListener {
        void onLoading(VdoInitParams params);

        void onMetaDataLoaded(AppConfig config);

        void onLoaded(VdoInitParams params);

        void onLoadError(VdoInitParams params, ErrorEvent error);

        void onError(VdoInitParams params, ErrorEvent error);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onTracksChanged(TrackOption[] tracks, TrackOption[] selectedTracks);

        void onProgress(long position);

        void onBufferUpdate(long bufferedPosition);

        void onPlaybackSpeedChanged(float speed);

        void onPlayerInfoChanged(PlayerInfo info, int reason);

        void onMediaEnded(VdoInitParams params);

        default void onDurationChanged(long duration) {
        }
    }
}

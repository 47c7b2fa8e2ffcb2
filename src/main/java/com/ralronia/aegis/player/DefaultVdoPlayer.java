package com.ralronia.aegis.player;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import app.vdo.player.PlayerApi;
import app.vdo.player.PlayerFactory;
import model.AppConfig;
import model.ErrorEvent;
import model.MediaInfo;
import model.TrackOption;
import params.PlayerInfo;
import params.VdoInitParams;

/**
 * The {@link VdoPlayer} over the player core: each load becomes a
 * {@link PlayerApi.PlaybackRequest}, and the core's events reach the listeners together with
 * those the core leaves to this class (loading, metadata, buffer updates).
 */
public final class DefaultVdoPlayer implements VdoPlayer {
    private final PlayerFactory cores;
    private PlayerApi core;
    private boolean loaded;
    private boolean released;
    private final List<PlaybackEventListener> listeners = new CopyOnWriteArrayList<>();
    // The core holds these only weakly; they take nothing but must stay reachable.
    private final PlayerApi.VideoSizeListener sizeListener;
    private final PlayerApi.CaptionListener captionListener = cuePoints -> { };
    private final x0.h_2 cueOutput = cues -> { };

    /**
     * Plays on cores from the factory, over its one engine and monitor; the size listener is told
     * of the video's size.
     */
    public DefaultVdoPlayer(PlayerFactory cores, PlayerApi.VideoSizeListener sizeListener) {
        this.cores = cores;
        this.sizeListener = sizeListener;
        attach(cores.get());
    }

    private void attach(PlayerApi core) {
        this.core = core;
        core.setVideoSizeListener(new WeakReference<>(sizeListener));
        core.setCaptionListener(new WeakReference<>(captionListener));
        core.setMetadataListener(new WeakReference<>(cueOutput));
        core.addListener(new Forwarder());
    }

    @Override
    public void load(VdoInitParams params) {
        // A core plays one load (its stop ends it): each further load gets a new one.
        if (loaded) {
            core.stop();
            core.release();
            attach(cores.get());
        }
        loaded = true;
        each(l -> l.onLoading(params));
        core.load(new PlayerApi.PlaybackRequest(params));
    }

    @Override
    public void stop() {
        // A released player does nothing more.
        if (!released) {
            core.stop();
        }
    }

    @Override
    public void seekTo(long millis) {
        // Seeks before the first load are dropped.
        if (loaded) {
            core.seekTo(millis);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        core.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        core.setPlaybackSpeed(speed);
    }

    @Override
    public long getDuration() {
        return core.getDuration();
    }

    @Override
    public MediaInfo getMediaInfo() {
        return core.getMediaInfo();
    }

    @Override
    public TrackOption[] getAllTracks() {
        return core.getAllTracks();
    }

    @Override
    public TrackOption[] getSelectedTracks() {
        return core.getSelectedTracks();
    }

    @Override
    public void selectTracks(TrackOption[] tracks) {
        core.selectTracks(tracks);
    }

    @Override
    public boolean hasMultipleVideoTracks() {
        return core.hasMultipleVideoTracks();
    }

    @Override
    public Object getAttribute(String key) {
        return core.getAttribute(key);
    }

    /** Releases the core, then the engine and monitor under it. */
    public void release() {
        core.markReleased();
        core.stop();
        core.release();
        cores.release();
        released = true;
    }

    /** The core of the current load. */
    public PlayerApi core() {
        return core;
    }

    @Override
    public void addListener(PlaybackEventListener listener) {
        listeners.add(listener);
    }

    private void each(Consumer<PlaybackEventListener> event) {
        for (PlaybackEventListener l : listeners) {
            event.accept(l);
        }
    }

    /** Passes the core's events on, adding the metadata on load and the buffer on progress. */
    private final class Forwarder implements PlaybackEventListener {
        public void onLoading(VdoInitParams params) {
            each(l -> l.onLoading(params));
        }

        public void onMetaDataLoaded(AppConfig config) {
            each(l -> l.onMetaDataLoaded(config));
        }

        public void onLoaded(VdoInitParams params) {
            AppConfig config = core.getConfig();
            each(l -> l.onMetaDataLoaded(config));
            each(l -> l.onLoaded(params));
        }

        public void onLoadError(VdoInitParams params, ErrorEvent error) {
            each(l -> l.onLoadError(params, error));
        }

        public void onError(VdoInitParams params, ErrorEvent error) {
            each(l -> l.onError(params, error));
        }

        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            each(l -> l.onPlayerStateChanged(playWhenReady, playbackState));
        }

        public void onTracksChanged(TrackOption[] tracks, TrackOption[] selectedTracks) {
            each(l -> l.onTracksChanged(tracks, selectedTracks));
        }

        public void onProgress(long position) {
            each(l -> l.onProgress(position));
            long buffered = core.getBufferedPosition();
            each(l -> l.onBufferUpdate(buffered));
        }

        public void onBufferUpdate(long bufferedPosition) {
            each(l -> l.onBufferUpdate(bufferedPosition));
        }

        public void onPlaybackSpeedChanged(float speed) {
            each(l -> l.onPlaybackSpeedChanged(speed));
        }

        public void onPlayerInfoChanged(PlayerInfo info, int reason) {
            each(l -> l.onPlayerInfoChanged(info, reason));
        }

        public void onMediaEnded(VdoInitParams params) {
            each(l -> l.onMediaEnded(params));
        }

        public void onDurationChanged(long duration) {
            each(l -> l.onDurationChanged(duration));
        }
    }
}

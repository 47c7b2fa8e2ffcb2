package app.vdo.player;

import java.lang.ref.WeakReference;

import captions.CaptionCallback;
import com.ralronia.aegis.player.VdoPlayer;
import cuepoints.CueInfo;
import cues.Cue;
import model.AppConfig;
import model.MediaInfo;
import model.TrackOption;
import params.PlayerInfo;
import params.VdoInitParams;

/**
 * The player core as an app drives it.
 */
public interface PlayerApi {
    void load(PlaybackRequest request);

    void stop();

    void release();

    void markReleased();

    void seekTo(long millis);

    long getCurrentPosition();

    long getBufferedPosition();

    int getBufferedPercentage();

    long getDuration();

    int getPlaybackState();

    boolean isPlaying();

    boolean isPlayingAd();

    boolean isSupported();

    void setPlayWhenReady(boolean playWhenReady);

    void pause();

    void startPlayback();

    float getPlaybackSpeed();

    void setPlaybackSpeed(float speed);

    TrackOption[] getAllTracks();

    TrackOption[] getSelectedTracks();

    void selectTracks(TrackOption[] tracks);

    boolean hasMultipleVideoTracks();

    MediaInfo getMediaInfo();

    PlayerInfo getPlayerInfo();

    AppConfig getConfig();

    Object getAttribute(String key);

    void findCaptions(String query, CaptionCallback callback);

    void onCues(Cue cues);

    void onInitParams(VdoInitParams initParams);

    void reportAdbError();

    void addListener(VdoPlayer.PlaybackEventListener listener);

    void removeListener(VdoPlayer.PlaybackEventListener listener);

    /** A WeakReference to a {@link VideoSizeListener}; set before loading. */
    void setVideoSizeListener(WeakReference listener);

    /** A WeakReference to a {@link CaptionListener}; set before loading. */
    void setCaptionListener(WeakReference listener);

    /** A WeakReference to an x0.h_2 cue output; set before loading. */
    void setMetadataListener(WeakReference listener);

    /**
     * Told of the video's size.
     */
    interface VideoSizeListener {
        void onVideoSizeChanged(int width, int height, float pixelRatio);
    }

    /**
     * Told of the video's cue points once they are loaded.
     */
    interface CaptionListener {
        void onCaptionsLoaded(CueInfo[] cuePoints);
    }

    /**
     * One load: the params and what the player gathers for them.
     */
    class PlaybackRequest {
        public final VdoInitParams initParams;
        public final SourceType sourceType;
        public boolean alreadyPrepared;
        public boolean remotePlayback;
        public boolean playWhenReady;
        public int repeatMode;
        /** ms; a positive value starts there */
        public int resumePosition;
        public String captionLanguage;
        /** the video's metadata JSON; "{}" when there is none */
        public String metadata = "{}";
        /** Base64 of the cue points JSON */
        public String encodedCaptions;

        public PlaybackRequest(VdoInitParams initParams) {
            this.initParams = initParams;
            this.sourceType = SourceType.of(initParams);
            this.playWhenReady = initParams.autoplay;
        }
    }
}

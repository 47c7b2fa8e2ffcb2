/*
 * Drives a media engine held in player for one load at a time and passes its events to the
 * registered PlaybackEventListeners. The engine callbacks in playerListener and the two
 * local-broadcast receivers turn events into Messages on eventHandler. handleMessage runs those on
 * the main looper, so listeners are called there, while position writes to the download database
 * run on the VdoExo worker thread. A load goes through load, the subclass's prepareAndLoad, and
 * startPlayer when message 2 arrives; setupPlayer applies caption, bitrate, clipping and resume
 * choices before the source is handed to the engine. stop clears per-load state and unregisters
 * the receivers, and release drops references and ends the worker thread.
 */
package app.vdo.player;

import metadata.ErrorCodes;
import metadata.ErrorInfo;
import metadata.PlaybackMetadata;

import support.ErrorMapping;
import player.util.PlayerUtils;

import X.F_2;
import X.K_2;
import X.M_2;
import X.b0_2;
import X.f0_2;
import X.j0_2;

import model.AppConfig;
import model.CaptionTrack;
import model.ErrorEvent;
import model.MediaInfo;
import model.RecoverableErrors;
import model.TrackOption;

import params.OfflineMedia;
import params.PlayerInfo;
import params.VdoInitParams;

import captions.Caption;
import captions.CaptionCallback;
import captions.SubtitleParser;

import cues.Cue;

import monitor.ConnectivityMonitor;
import monitor.NetworkUtils;

import prefs.PreferenceStore;

import subtitles.SubtitleTrack;

import util.VdoLog;

import cuepoints.CueInfo;

import analytics.AnalyticsLogger;

import storage.DownloadDatabase;

import com.ralronia.aegis.player.VdoPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.h_2;

import com.google.common.collect.ImmutableList;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply source preparation (prepareAndLoad, loadOfflineMedia, createMediaSource) and
 * the mapping of engine exceptions to PlayerError; everything else, including listener fan-out,
 * track handling, resume and error recovery, lives here. The class is its own Handler.Callback for
 * eventHandler and its own ConnectivityListener for connectivityMonitor.
 */
public abstract class BaseVdoPlayer implements PlayerApi, Handler.Callback, ConnectivityMonitor.ConnectivityListener {


    /**
     * Replaced on every load that does not skip monitoring; both load and stop stop the previous
     * instance first, so at most one monitor runs per player.
     */
    private ConnectivityMonitor connectivityMonitor;
    /**
     * Set by load and nulled by stop; most notify methods and handleMessage branches check it and
     * skip listener calls while it is null.
     */
    PlayerApi.PlaybackRequest playbackRequest;
    MediaInfo mediaInfo;
    String resumeKey;
    String sessionToken;
    String altId;
    /**
     * Compared against the requested start time in setupPlayer, against the resume position in
     * applyResume and passed to shouldSavePosition; stop resets it to 0.
     */
    int duration;
    WeakReference captionListener;
    /**
     * Track choices to re-apply once for online sources when the engine first reports tracks in
     * i1, after which the array is cleared.
     */
    TrackOption[] savedTracks;
    /**
     * Volatile because it is written from stop and load and read from handleMessage; while true,
     * the init-fail, prepared, error, ended and start messages are dropped.
     */
    volatile boolean stopped = false;
    AppConfig config;

    private final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> listeners;

    private WeakReference videoSizeListener;
    private WeakReference metadataListener;

    /**
     * Allows one restart through startPlayback for a recoverable error; exceptionReceiver clears
     * it when used, and g0 sets it again each time the engine reaches state 3.
     */
    private boolean canRetry = true;

    protected Context context;
    /**
     * Starts at L1 and is moved to L3 at most once by the retry branch of exceptionReceiver;
     * setupPlayer passes the current value to createMediaSource, so the retry builds its source
     * with L3.
     */
    protected PlayerUtils.DrmLevel drmLevel = PlayerUtils.DrmLevel.L1;

    final AnalyticsLogger analytics;

    /**
     * findCaptions indexes this list by the position of the selected text track among all text
     * tracks, so its order must follow that of the engine's text tracks.
     */
    final ArrayList<CaptionTrack> captionTracks;

    Handler eventHandler;
    private final DownloadDatabase dataStore;
    private Handler workerHandler;

    private final HandlerThread workerThread;

    /**
     * Serialises savePosition on the worker thread with applyResume, which runs from
     * setupPlayer and from the resume-setting broadcast.
     */
    private final Object lock = new Object();

    /**
     * Set from the enf_blocked_action broadcast; while true, exceptionReceiver never takes the L3
     * retry branch.
     */
    private boolean enforcementBlocked = false;

    /**
     * Keyed by caption URL with parsed SubtitleTrack values; it is filled from short-lived
     * background threads in loadCaptions, hence the concurrent map.
     */
    private final ConcurrentHashMap captionCache = new ConcurrentHashMap();
    private final M_2 player;
    /**
     * Null until captureTrackParams reads player.J0() in startPlayer. Every change rebuilds it
     * through F()...D() and pushes the result with player.b0, so the field always mirrors the last
     * value handed to the engine.
     */
    private b0_2 trackParameters;
    /**
     * Last state reported to g0, starting at 1; g0 compares it with the new state to send the
     * buffering message only on entering and leaving state 2.
     */
    private volatile int playbackState = 1;
    /**
     * Guards notifyLoadedOnce so the loaded message and progress polling start once per load; stop
     * resets it.
     */
    private volatile boolean loadedNotified = false;
    /**
     * Set once the loaded message is handled or the first init failure is reported.
     * MSG_POST_EXOERROR uses it to choose between the load-error path and the playback-error path.
     */
    private volatile boolean initialized = false;
    /**
     * Set only by markReleased; it blocks the start message and makes exceptionReceiver ignore
     * code 6121.
     */
    private boolean released = false;
    /**
     * Copied from the action_vdo_tc_tp broadcast; a value of 0 counts as nothing played yet and
     * gates both retry branches in exceptionReceiver.
     */
    private long totalPlayed = 0L;
    private long totalCovered = 0L;
    private SurfaceView surfaceView;
    /**
     * Remembers the last caption visibility event sent to analytics, so repeated caption
     * selections log captionVisibilityTrue only on the change from hidden to visible.
     */
    private boolean captionVisible = false;

    /**
     * Starts the "VdoExo" worker thread and registers both receivers. stop() unregisters them and
     * a later load registers them again.
     */
    BaseVdoPlayer(Context context, M_2 player, SurfaceView surfaceView,
            AnalyticsLogger analytics) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.player = player;
        // Bound to the main looper with this class as callback, so every
        // obtainMessage(...).sendToTarget() below ends in handleMessage on the main thread
        // whatever thread posted it.
        eventHandler = new Handler(Looper.getMainLooper(), this);
        // The worker thread serialises database writes from seekTo; release quits it.
        workerThread = new HandlerThread("VdoExo");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        listeners = new CopyOnWriteArraySet<>();
        captionTracks = new ArrayList<>();
        this.analytics = analytics;
        dataStore = DownloadDatabase.getInstance(context);
        // Receivers are registered from construction, before any load, so broadcasts can arrive
        // while playbackRequest is still null.
        registerReceivers();
    }

    /**
     * Registers exceptionReceiver for engine exceptions and stateReceiver for play totals, server
     * resume settings and the enforcement flag. stop unregisters both and load calls this again
     * only when stopped is true, which keeps each receiver registered at most once.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(context).registerReceiver(exceptionReceiver,
                new IntentFilter("action_vdo_playback_exception"));

        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction("action_vdo_tc_tp");
        stateFilter.addAction("server_resume_setting_action");
        stateFilter.addAction("enf_blocked_action");
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, stateFilter);
    }

    protected abstract void prepareAndLoad(PlayerApi.PlaybackRequest playbackRequest);

    protected abstract void loadOfflineMedia();

    protected abstract PlayerError toPlayerError(K_2 exception);

    protected abstract X.A_2 createMediaSource(Handler handler,
            String userAgent, PlayerUtils.DrmLevel drmLevel);

    /**
     * Adds a named event with an empty value; does nothing when no analytics logger was given.
     */
    void logEvent(String eventName) {
        if (analytics != null) {
            analytics.addEvent(eventName, "");
        }
    }

    /**
     * Records an error that is handled by a retry and so never reaches listeners. The copy differs
     * from the original only in the fifth ErrorDetails argument, which is true; any exception
     * while logging is only written to the log.
     */
    private void logPlaybackError(PlayerError error) {
        try {
            ErrorDetails details = error.details;
            ErrorDetails clonedDetails = new ErrorDetails(details.source,
                    details.status,
                    details.extra, details.stackTrace, true);
            PlayerError cloned = new PlayerError(error.code, error.message,
                    clonedDetails);
            if (analytics != null) {
                VdoEvents.logError(analytics, TAG, VdoLog.getDeviceInfo(context), cloned);
            }
        } catch (Exception jex) {
            VdoLog.e(TAG, Log.getStackTraceString(jex));
        }
    }

    /**
     * Load-failure path: logs the error and calls onLoadError with the raw error message.
     * Listeners are skipped while playbackRequest is null, for example after stop.
     */
    private void notifyPlaybackError(PlayerError error) {
        try {
            if (analytics != null) {
                VdoEvents.logLoadError(analytics, TAG, VdoLog.getDeviceInfo(context), error);
            }
        } catch (JSONException | NullPointerException jsonException) {
            VdoLog.e(TAG, Log.getStackTraceString(jsonException));
        }

        Iterator<VdoPlayer.PlaybackEventListener> originalListeners = listeners.iterator();
        while (originalListeners.hasNext()) {
            VdoPlayer.PlaybackEventListener listener = originalListeners.next();
            if (this.playbackRequest != null) {
                listener.onLoadError(playbackRequest.initParams,
                        new ErrorEvent(error.code, error.message, (error.details).status));
            }
        }
    }

    /**
     * Playback-failure path, used after loading finished; unlike notifyPlaybackError it swaps in a
     * mapped message.
     */
    private void notifyError(PlayerError error) {
        try {
            if (analytics != null) {
                VdoEvents.logError(analytics, TAG, VdoLog.getDeviceInfo(context), error);
            }
        } catch (Exception jex) {
            VdoLog.e(TAG, Log.getStackTraceString(jex));
        }

        // If ErrorMapping has an entry for the code, its message replaces error.message, otherwise
        // the original text is kept; the code and the details status pass through unchanged.
        Map<Integer, ErrorInfo> errors = ErrorMapping.getInstance(context).getErrors();
        String errorMessage =
                errors.containsKey(error.code) ? errors
                        .get(error.code)
                        .getMessage() : error.message;

        Iterator<VdoPlayer.PlaybackEventListener> originalListeners = listeners.iterator();
        while (originalListeners.hasNext()) {
            VdoPlayer.PlaybackEventListener listener = originalListeners.next();
            if (this.playbackRequest != null) {
                listener.onError(this.playbackRequest.initParams,
                        new ErrorEvent(error.code, errorMessage, (error.details).status));
            }
        }
    }

    /**
     * Unlike the other notifiers this sends even when no playbackRequest is set, since the info
     * comes straight from the engine's timeline.
     */
    private void notifyMetadata(PlayerInfo info, int reason) {
        for (Iterator<VdoPlayer.PlaybackEventListener> iterator = this.listeners.iterator(); iterator.hasNext(); ) {
            iterator.next().onPlayerInfoChanged(info, reason);
        }
    }

    /**
     * Logs the loaded event, calls onLoaded on each listener while a request is set, then analyses
     * video tracks.
     */
    private void notifyLoaded(boolean playWhenReady) {
        try {
            if (analytics != null) {
                VdoEvents.logLoaded(analytics, playWhenReady);
            }
        } catch (Exception jex) {
            VdoLog.e(TAG, Log.getStackTraceString(jex));
        }

        for (VdoPlayer.PlaybackEventListener originalListener : listeners) {
            if (this.playbackRequest != null) {
                originalListener.onLoaded(playbackRequest.initParams);
            }
        }

        // Track analysis runs here only when the load does not start playing at once.
        if (!playWhenReady) {
            analyzeVideoTracks();
        }
    }

    private void notifyPlayStateChanged(boolean playWhenReady, int playerState) {
        for (VdoPlayer.PlaybackEventListener originalListener : listeners) {
            originalListener.onPlayerStateChanged(playWhenReady, playerState);
        }
    }

    private void notifySpeedChange(float speed) {
        for (VdoPlayer.PlaybackEventListener originalListener : listeners) {
            originalListener.onPlaybackSpeedChanged(speed);
        }
    }

    /**
     * Forwards a size to the listener held in videoSizeListener, if that listener is still
     * reachable.
     */
    private void notifyVideoSize(j0_2 videoSize) {
        PlayerApi.VideoSizeListener sizeListener = (PlayerApi.VideoSizeListener) videoSizeListener.get();
        // Skips j0_2.e and any size with a zero or negative first or second dimension; a 1920x1080
        // size passes and reaches onVideoSizeChanged with its fourth field as the third argument.
        if (j0_2.e != videoSize &&
                videoSize.a > 0 && videoSize.b > 0 && sizeListener != null) {
            sizeListener.onVideoSizeChanged(videoSize.a, videoSize.b, videoSize.d);
        }
    }

    /**
     * Reached through MSG_POST_ENDED, which g0 sends on state 4.
     */
    private void notifyMediaEnded() {
        for (VdoPlayer.PlaybackEventListener originalListener : listeners) {
            if (this.playbackRequest != null) {
                originalListener.onMediaEnded(this.playbackRequest.initParams);
            }
        }
    }

    /**
     * Builds the list offered to callers as all tracks from the groups in player.s0().b(), keeping
     * only entries for which j(i, true) holds.
     */
    private TrackOption[] collectAllTracks() {
        if (player == null) {
            return new TrackOption[0];
        }

        List<TrackOption> collect = new ArrayList<>();
        // index counts every group, including groups with no kept entry, so each option carries
        // its group's position in the list; collectSelectedTracks uses the same positions.
        int index = 0;

        Iterator iterator = player.s0().b()
                .iterator();
        while (iterator.hasNext()) {
            f0_2.a_2 trackGroup = (f0_2.a_2) iterator.next();

            X.Y_2 trackSet = trackGroup.c();
            int trackType = trackGroup.e();
            String groupId = trackSet.b;
            for (int i = 0; i < trackSet.a; ++i) {
                if (trackGroup.j(i, true)) {
                    X.u_2 tf =
                            trackSet
                                    .c(i);
                    // Text tracks are kept only when tf.b is non-null and video tracks only when
                    // tf.i is above 0; other types pass unconditionally.
                    if ((trackType != TRACK_TYPE_TEXT || tf.b != null)
                            && (trackType != TRACK_TYPE_VIDEO || tf.i > 0)) {
                        TrackOption option =
                                VdoLog.createTrackOption(index, groupId,
                                        i, trackType, tf);

                        // Video entries must also pass TrackSupport.canDecodeFormat; audio and
                        // text skip this check.
                        if (trackType != TRACK_TYPE_VIDEO || PlayerUtils.TrackSupport
                                .canDecodeFormat(context, tf)) {
                            collect.add(option);
                        }
                    }
                }
            }
            index += 1;
        }
        return collect
                .toArray(new TrackOption[0]);
    }

    /**
     * Splits the video entries into decodable and not decodable ones, applies the highest
     * decodable bitrate through M() and reports both groups to analytics.
     */
    private void analyzeVideoTracks() {
        o.b_2<TrackOption> unsupportedTracks = new o.b_2<>();
        if (player == null) {
            return;
        }

        List<TrackOption> supportedTracks = new ArrayList<>();
        Set bitrates = new HashSet();
        Iterator iterator = player.s0().b().iterator();
        int maxBitrate = 0;
        int index = 0;
        while (iterator.hasNext()) {
            f0_2.a_2 trackGroup = (f0_2.a_2) iterator.next();
            X.Y_2 trackSet = trackGroup.c();
            int trackType = trackGroup.e();
            if (trackType == TRACK_TYPE_VIDEO) {
                String groupId = trackSet.b;
                for (int i = 0; i < trackSet.a; ++i) {
                    if (trackGroup.j(i, true)) {
                        X.u_2 format = trackSet.c(i);
                        if (format.i > 0) {
                            TrackOption option = VdoLog.createTrackOption(index, groupId, i, trackType, format);
                            // The broadcast bitrate set takes every positive format.i, decodable
                            // or not, while maxBitrate considers only decodable options.
                            bitrates.add(format.i);
                            if (!PlayerUtils.TrackSupport.canDecodeFormat(context, format)) {
                                unsupportedTracks.add(option);
                            } else {
                                if (maxBitrate < option.bitrate) {
                                    maxBitrate = option.bitrate;
                                }
                                supportedTracks.add(option);
                            }
                        }
                    }
                }
            }
            index += 1;
        }

        // maxBitrate stays 0 when no video entry is decodable, and trackParameters is then left
        // unchanged.
        if (maxBitrate != 0) {
            trackParameters = trackParameters.F().M(maxBitrate).D();
            player.b0(trackParameters);
        }

        reportTracks(supportedTracks.toArray(new TrackOption[0]),
                unsupportedTracks.toArray(new TrackOption[0]));
        // Sent through broadcastBitrates on action_playback_data under available_bitrate_set.
        broadcastBitrates(bitrates);
    }

    /**
     * Sends each supported track with "yes" and each unsupported one with "no"; nothing is sent
     * without analytics.
     */
    private void reportTracks(TrackOption[] tracks, TrackOption[] unsupportedTracks) {
        try {
            if (analytics != null) {
                for (TrackOption track : tracks) {
                    reportTrack(track, "yes");
                }
                for (TrackOption track : unsupportedTracks) {
                    reportTrack(track, "no");
                }
            }
        } catch (Exception jex) {
            VdoLog.e(TAG, Log.getStackTraceString(jex));
        }
    }

    /**
     * Sends one JSON object per track with type, codec, height, width and the supported flag; a
     * JSON failure skips only that track.
     */
    private void reportTrack(TrackOption track, String supported) {
        try {
            JSONObject trackJSON = new JSONObject();
            trackJSON.put("type", track.type);
            trackJSON.put("codec", track.codec);
            trackJSON.put("height", track.height);
            trackJSON.put("width", track.width);
            trackJSON.put("supported", supported);
            analytics.addTrackInfo(trackJSON.toString());
        } catch (JSONException tex) {
            VdoLog.e(TAG, "Error while adding track to JSONArray: " + tex.getMessage());
        }
    }

    private void notifyTracksChanged(TrackOption[] tracks,
            TrackOption[] selectedTracks) {
        for (VdoPlayer.PlaybackEventListener originalListener : listeners) {
            originalListener.onTracksChanged(tracks, selectedTracks);
        }
    }

    /**
     * Runs on the main thread from message 2; it returns quietly when stop has already cleared the
     * request.
     */
    private void startPlayer() {
        if (playbackRequest == null) {
            return;
        }

        // Must come first: setupPlayer and selectTrack both rebuild trackParameters and would fail
        // on a null value.
        captureTrackParams();

        // A request that is already prepared skips g0, J and setupPlayer, keeping the source and
        // settings the engine already has.
        if (!playbackRequest.alreadyPrepared) {
            player.g0();
            player.J();
            setupPlayer();
        }

        attachListener();

        if (playbackRequest.alreadyPrepared) {
            // notifyLoadedOnce() sends the loaded notification here because a prepared player
            // will not pass through state 3 again.
            notifyLoadedOnce();
        }
    }

    /**
     * g0 attaches the surface when state 3 arrives, but if the engine is already in state 3 that
     * callback will not come again, so the current size and the surface are applied here instead.
     */
    private void attachListener() {
        player.D(playerListener);
        if (player.c() == 3) {
            notifyVideoSize(player.P());
            player.a0(surfaceView);
        }
    }

    /**
     * Applies caption language, bitrate, metadata and clipping to a new source, hands it to the
     * engine and then, for some sources, applies the resume position. Also re-run by the L3 retry
     * with the new drmLevel.
     */
    private void setupPlayer() {

        if (playbackRequest == null) {
            return;
        }

        String streamFormat = null;
        // Offline media is loaded before the caption choice below, which reads captionTracks.
        if (!playbackRequest.remotePlayback) {
            if (playbackRequest.sourceType.isOffline()) {
                loadOfflineMedia();
            }
        }

        CaptionTrack preferredCaptionTrack = VdoLog.findPreferredCaption(context, captionTracks);

        String initCaptionLanguage = playbackRequest.initParams.preferredCaptionLanguage;
        String reqCaptionLang = this.playbackRequest.captionLanguage;

        String storedLanguage = PreferenceStore.getInstance().getCaptionLanguage(context);

        boolean storedLanguageAvailable = VdoLog
                .hasCaptionLanguage(storedLanguage, captionTracks);

        // Caption language priority: the stored language (only for local playback when the license
        // persists it and a track in that language exists), then the request's captionLanguage,
        // then the init params' preferred language, then the preferred caption track's language.
        if (!playbackRequest.remotePlayback && config.getLicenseHolder().getLicenseInfo().isCaptionLanguagePersisted()
                && storedLanguageAvailable) {
            trackParameters = trackParameters.F().O(storedLanguage).D();
            player.b0(trackParameters);
        } else if (reqCaptionLang != null) {
            trackParameters =
                    trackParameters.F().O(reqCaptionLang).D();
            player.b0(trackParameters);
        } else if (!(VdoLog.isEmpty(initCaptionLanguage))) {
            trackParameters =
                    trackParameters.F().O(initCaptionLanguage).D();
            player.b0(trackParameters);
        } else if (preferredCaptionTrack != null && !VdoLog
                .isEmpty(preferredCaptionTrack.getLanguage())) {
            trackParameters = trackParameters.F().O(
                    preferredCaptionTrack
                            .getLanguage()).D();
            player.b0(trackParameters);
        }

        // Bitrate settings apply only to local online playback; remote and offline requests skip
        // the whole block.
        int persistedMaxBitrate = -1;
        if (!playbackRequest.remotePlayback && playbackRequest.sourceType.isOnline()) {
            int reqBitrate = playbackRequest.initParams.maxVideoBitrate;
            boolean reuseBefore = false;
            // With a persisted bitrate the stored value is used as is and reuseBefore is set; a
            // stored value of 0 or less leaves the parameters unchanged and does not fall through
            // to the requested bitrate.
            if (Boolean.TRUE.equals(config.getLicenseHolder().getLicenseInfo().getPersistBitrate())) {
                persistedMaxBitrate = PreferenceStore.getInstance().getMaxBitrate(context);
                if (persistedMaxBitrate > 0) {
                    trackParameters = trackParameters.F()
                            .M(persistedMaxBitrate)
                            .D();
                    player.b0(trackParameters);
                    reuseBefore = true;
                }
            } else if (reqBitrate > 0 && reqBitrate < Integer.MAX_VALUE) {
                trackParameters = trackParameters.F()
                        .M(reqBitrate * 1000).D();
                player.b0(trackParameters);
            } else {
                try {
                    // Without a request, the metadata's default bitrate is used with the same
                    // factor of 1000; a JSON error only logs and leaves the parameters as they
                    // were.
                    int bitrateKbps = new PlaybackMetadata(playbackRequest.metadata).getDefaultBitrateKbps();
                    VdoLog.d(TAG, "dbkbps " + bitrateKbps);
                    if (bitrateKbps > 0) {
                        trackParameters = trackParameters.F()
                                .M(bitrateKbps * 1000).D();
                        player.b0(trackParameters);
                    }

                } catch (JSONException jex) {

                    VdoLog.e(TAG, Log.getStackTraceString(jex));
                }
            }


            // Always applied for local online playback: forceLowestBitrate goes to L() and K()
            // gets forceHighestBitrate or true when a persisted bitrate was reused.
            trackParameters = trackParameters.F()
                    .L(playbackRequest.initParams.forceLowestBitrate)
                    .K(playbackRequest.initParams.forceHighestBitrate || reuseBefore).D();
            player.b0(trackParameters);
        }

        // The media source gets a main-looper handler, the user agent and the current drmLevel.
        String userAgent = VdoLog.getUserAgent(context, TAG);
        X.A_2 base =
                createMediaSource(new Handler(Looper.getMainLooper()), userAgent, drmLevel);

        // The bundle travels inside the source metadata; isOffline is set only for local playback.
        Bundle bundle = new Bundle();
        if (!playbackRequest.remotePlayback) {
            bundle.putBoolean("isOffline", playbackRequest.sourceType.isOffline());
        }
        bundle.putString("metaData", playbackRequest.metadata);
        bundle.putString("mediaId", playbackRequest.initParams.mediaId);
        bundle.putString("vdoInitParams", PlayerUtils.encodeInitParams(playbackRequest.initParams));
        bundle.putBoolean("isAudio", config.isAudio());

        // Stays null when the metadata JSON cannot be read, in which case the source is used
        // without metadata.
        F_2 metadataObj = null;
        try {
            PlaybackMetadata metadataJson = new PlaybackMetadata(playbackRequest.metadata);
            OfflineMedia offlineMedia = playbackRequest.initParams.offlineMedia;

            // Offline media takes precedence for title, subtitle and artwork; otherwise the
            // artwork is the first poster URL, or null when the list is missing or empty.
            String title = offlineMedia != null ?
                    offlineMedia.getTitle() : metadataJson.getTitle();
            String subtitle = offlineMedia != null ? offlineMedia.getSubtitle() : metadataJson.getSubtitle();
            Uri artworkUri = offlineMedia != null ? offlineMedia.getArtworkUri() :
                        metadataJson.getPosterUrls() != null && metadataJson
                        .getPosterUrls().length >= 1 ?
                        Uri.parse((metadataJson
                                .getPosterUrls())[0]) : null;

            metadataObj = new F_2.b_2()
                    .R(artworkUri)
                    .o0(title)
                    .X(title)
                    .V(subtitle)
                    .Z(bundle)
                    .I();
        } catch (JSONException jex) {
            VdoLog.e(TAG, Log.getStackTraceString(jex));
        }

        base = (metadataObj != null) ? base.a().g(metadataObj).a() : base;

        // Clipping is considered only when the start lies before duration and a start or end was
        // given. Example: start 10000 and end 0 give startMs 10000 and end Long.MIN_VALUE; start 0
        // and end 30000 give 0 and 30000.
        long start = playbackRequest.initParams.startTime;
        if (start < duration &&
                (start > 0 || playbackRequest.initParams.endTime > 0)) {
            long startMs = Math.max(start, 0);
            long end = playbackRequest.initParams.endTime;

            if (end <= 0 || end >= Integer.MAX_VALUE) {
                // play until the end of the source
                end = Long.MIN_VALUE;
            }

            // Without enableClipping the start and end values computed above are not applied to
            // the source.
            if (playbackRequest.initParams.enableClipping) {
                base = base.a()
                        .b(new X.A_2.d_2.a_2()
                                .l(startMs)
                                .h(end)
                                .f()).a();
            }
        }

        // Repeat mode and autoplay are set before the source is handed over with o0, and i() comes
        // last.
        player.g(playbackRequest.repeatMode);
        player.v(playbackRequest.initParams.autoplay);
        player.o0(base);
        player.i();

        // Only the first stream format is read; any exception, including an empty array, leaves
        // streamFormat null.
        try {
            streamFormat = new PlaybackMetadata(playbackRequest.metadata).getStreamFormats()[0];
        } catch (Exception ignored) {
        }

        // Resume is applied here for remote playback, for the h6 format and for offline sources;
        // other local online loads return without it, and applyResume can still run later from the
        // server resume broadcast.
        if (!playbackRequest.remotePlayback && !"h6".equalsIgnoreCase(streamFormat)) {
            SourceType sourceType = playbackRequest.sourceType;
            if (sourceType == null || !sourceType.isOffline()) {
                return;
            }
        }
        applyResume(new ResumeSetting());
    }

    /**
     * Polls position and duration on the main thread and tells listeners only about changes.
     */
    private Runnable progressPoller = new Runnable() {
        private long prevPosition = 0L;
        private long prevDuration = 0L;

        @Override
        public void run() {
            long currentPosition = getCurrentPosition();
            long currentDuration = getDuration();

            // prevPosition and prevDuration start at 0, so a first run at position 0 with an
            // unknown duration of 0 sends nothing.
            if (prevPosition != currentPosition) {
                for (Iterator<VdoPlayer.PlaybackEventListener> iterator = listeners
                        .iterator(); iterator
                        .hasNext(); ) {
                    iterator.next()
                            .onProgress(currentPosition);
                }
            }

            if (prevDuration != currentDuration) {
                for (Iterator<VdoPlayer.PlaybackEventListener> iterator = listeners
                        .iterator(); iterator
                        .hasNext(); ) {
                    iterator.next()
                            .onDurationChanged(currentDuration);
                }
            }

            prevPosition = currentPosition;
            prevDuration = currentDuration;
            // Re-posts itself every 500 ms until release removes callbacks and drops the runnable.
            eventHandler.postDelayed(BaseVdoPlayer.this.progressPoller, 500L);
        }
    };

    /**
     * Removing first keeps a single polling chain even if this is called more than once.
     */
    private void scheduleProgress() {
        eventHandler.removeCallbacks(progressPoller);
        eventHandler.post(progressPoller);
    }

    /**
     * Lists the entries currently selected by the engine in groups for which g() holds.
     */
    private TrackOption[] collectSelectedTracks() {
        M_2 player = this.player;
        if (player == null) {
            return new TrackOption[0];
        }

        ImmutableList groups = player.s0().b();

        HashMap selectedTrackMap = new HashMap();
        Iterator groupsIterator = groups.iterator();
        int groupIndex = 0;

        // Groups are keyed by their position in the full list, the same index collectAllTracks
        // uses, so selected options can be matched against all options with equals.
        while (groupsIterator.hasNext()) {
            f0_2.a_2 group = (f0_2.a_2) groupsIterator.next();
            if (group.g()) {
                selectedTrackMap.put(groupIndex, group);
            }
            groupIndex += 1;
        }

        List<TrackOption> selectedTracks = new ArrayList();
        Iterator trackMapIterator = selectedTrackMap.entrySet().iterator();

        while (trackMapIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) trackMapIterator.next();

            X.Y_2 trackGroupSet = ((f0_2.a_2) entry
                    .getValue()).c();

            int trackType = ((f0_2.a_2) entry
                    .getValue()).e();

            String groupId = trackGroupSet.b;

            for (int i = 0; i < trackGroupSet.a; ++i) {
                if (((f0_2.a_2) entry
                        .getValue()).h(i)) {
                    X.u_2 format = trackGroupSet.c(i);
                    // Same text and video filters as collectAllTracks but without the decoder
                    // check, so an entry that is selected but not decodable still appears here.
                    if ((trackType == TRACK_TYPE_TEXT && format.b == null)
                            ||
                            (trackType == TRACK_TYPE_VIDEO && format.i <= 0)) {
                        continue;
                    }

                    selectedTracks.add(
                            VdoLog.createTrackOption((Integer) entry.getKey(), groupId, i,
                                    trackType, format));
                }
            }
        }
        return selectedTracks.toArray(new TrackOption[0]);
    }

    /**
     * Logs the seek in seconds, seeks, then queues a position save on the worker thread.
     */
    @Override
    public void seekTo(long millis) {
        try {
            if (analytics != null) {
                // The cast applies to millis before the division: 90500 ms is logged as 90.
                VdoEvents.logSeek(analytics, true, (int) millis / 1000);
            }
        } catch (Exception jex) {
            VdoLog.e(TAG, Log.getStackTraceString(jex));
        }

        if (player != null) {
            player.j(millis);
            // Without a load or a media id there is no key to store the position under.
            if (this.playbackRequest == null
                    || VdoLog.isEmpty(this.playbackRequest.initParams.mediaId)) {
                return;
            }
            // The engine's current position is read after the seek rather than using millis
            // directly, and captured before posting so the worker does not call the engine.
            long currentPosition = this.player.R0();
            this.workerHandler.post(() -> savePosition(currentPosition));
        }
    }

    /**
     * Runs on the worker thread under lock, so it cannot interleave with applyResume reading and
     * inserting the stored position.
     */
    private void savePosition(long position) {
        synchronized (lock) {
            PlayerApi.PlaybackRequest request = this.playbackRequest;
            if (request != null) {
                VdoInitParams initParams = request.initParams;
                // Stored positions are source positions: with clipping from startTime 10000, a
                // clip position of 5000 is saved as 15000, the reverse of the subtraction in
                // applyResume.
                if (initParams.enableClipping) {
                    position += initParams.startTime;
                }
                // VdoLog.shouldSavePosition decides from the position and duration whether this
                // value is written; it is stored as a decimal string.
                if (VdoLog.shouldSavePosition(position, duration)) {
                    dataStore.updatePosition(this.playbackRequest.initParams.mediaId,
                            String.format("%s", position));
                }
                SourceType sourceType = this.playbackRequest.sourceType;
                // For offline sources the dirty flag is cleared after each save, whether or not
                // the position was written.
                if (sourceType != null && sourceType.isOffline()) {
                    dataStore.setPositionDirty(this.playbackRequest.initParams.mediaId, false);
                }
            }
        }
    }

    @Override
    public long getCurrentPosition() {
        return player != null ? player.R0() : 0L;
    }

    @Override
    public long getBufferedPosition() {
        return player != null ? player.p0() : 0L;
    }

    @Override
    public long getDuration() {
        return player != null ? player.x() : 0L;
    }

    /**
     * Sets play-when-ready on the engine, first calling i() on a session player for which d1()
     * holds while its state is 1.
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (player == null) {
            return;
        }

        if (player instanceof androidx.media3.session.y_2) {
            androidx.media3.session.y_2 sessionPlayer = (androidx.media3.session.y_2) player;
            if (sessionPlayer.d1() && sessionPlayer.c() == 1) {
                player.i();
            }
        }

        player.v(playWhenReady);
    }

    /**
     * The loadedNotified flag makes the loaded notification and progress polling start once per
     * load; stop() clears it. The notification carries the engine's play-when-ready.
     */
    private void notifyLoadedOnce() {
        if (!loadedNotified) {
            loadedNotified = true;
            sendPrepare(player.s());
            scheduleProgress();
        }
    }

    @Override
    public void pause() {
        // Pauses the engine directly, without analytics or listener notification.
        player.t();
    }

    /**
     * Ends this instance's use: listeners, views and handlers are dropped and the worker thread
     * quits. Queued worker tasks are removed before quitSafely, so only a position write already
     * running completes.
     */
    @Override
    public void release() {
        context = null;
        listeners.clear();
        captionTracks.clear();
        captionListener = null;
        surfaceView = null;
        videoSizeListener = null;
        metadataListener = null;
        playerListener = null;
        eventHandler.removeCallbacksAndMessages(null);
        progressPoller = null;
        eventHandler = null;
        workerHandler.removeCallbacksAndMessages(null);
        workerThread.quitSafely();
        workerHandler = null;
    }

    @Override
    public void load(PlayerApi.PlaybackRequest request) {
        if (stopped) {
            registerReceivers();
        }
        stopped = false;
        playbackRequest = request;

        if (connectivityMonitor != null) {
            connectivityMonitor.stop();
        }

        // Monitoring is skipped when the init params ask for it or VdoLog.shouldSkipMonitor says
        // so. When monitoring and NetworkUtils flags the device, reportAdbError replaces the load,
        // and the monitor is started in both cases.
        if (!request.initParams.skipMonitor && !VdoLog.shouldSkipMonitor(context)) {
            connectivityMonitor = new ConnectivityMonitor(context);
            if (NetworkUtils.isFlagged(context)) {
                reportAdbError();
            } else {
                prepareAndLoad(request);
            }
            connectivityMonitor.start(this);
        } else {
            prepareAndLoad(request);
        }
    }

    @Override
    public void reportAdbError() {
        // Error 1202 is queued before the stop runnable on the same main-looper handler, so
        // MSG_POST_ERROR is handled while stopped is still false and reaches listeners before stop
        // clears the request.
        eventHandler.obtainMessage(MSG_POST_ERROR,
                new PlayerError(1202,
                        ErrorCodes.getMessage(1202),
                        new ErrorDetails("adb", -1, null, null)))
                .sendToTarget();
        eventHandler.post(this::stop);
    }

    /**
     * Runs on the main looper. Each handled case returns true; unknown codes return false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Only the first init failure of a load is reported, because initialized is set here
            // and stop clears it.
            case MSG_INIT_FAIL:
                if (stopped) {
                    return true;
                }

                if (!initialized) {
                    initialized = true;
                    notifyPlaybackError((PlayerError) msg.obj);
                }
                return true;
            // Starts the player. Any exception or NoClassDefFoundError becomes an init failure
            // with the stack in the details.
            case 2:
                if (stopped || released) {
                    VdoLog.d(TAG, "stopped or released, skip start");
                    return true;
                }

                try {
                    startPlayer();
                } catch (NoClassDefFoundError | Exception ex) {
                    String stack = Log.getStackTraceString(ex);
                    VdoLog.e(TAG, stack);
                    ErrorDetails details =
                            new ErrorDetails("startFail", -1, null,
                                    stack);
                    // An m0.U_2 whose h is 1 gives 1251, any other m0.U_2 gives 6151, and every
                    // other throwable gives 6101.
                    int errorCode =
                            ex instanceof m0.U_2 ?
                                    ((m0.U_2) ex).h
                                            == 1 ?
                                            1251
                                            :
                                            6151
                                    : 6101;
                    eventHandler.obtainMessage(MSG_INIT_FAIL,
                            new PlayerError(errorCode,
                                    ErrorCodes.getMessage(errorCode), details))
                            .sendToTarget();
                }
                return true;
            default:
                return false;
            // Marks the load initialized, notifies loaded with the play-when-ready value from
            // sendPrepare, then decodes the request's encoded captions if any; a decode failure is
            // only logged.
            case MSG_POST_PREPARED:
                if (stopped) {
                    return true;
                }
                initialized = true;
                notifyLoaded((Boolean) msg.obj);

                String caption = playbackRequest.encodedCaptions;
                if (caption != null) {
                    try {
                        loadEncodedCaptions(caption);
                    } catch (JSONException | UnsupportedEncodingException ex) {
                        VdoLog.e(TAG, Log.getStackTraceString(ex));
                    }
                }
                return true;
            // Buffering start and end messages from g0 are accepted but do nothing here.
            case MSG_POST_BUFFERING:
                return true;
            case MSG_POST_ERROR:
                if (stopped) {
                    return true;
                }
                notifyError((PlayerError) msg.obj);
                return true;
            // The payload is the pair of all and selected tracks posted by i1; a wrong payload
            // type is logged and dropped.
            case MSG_POST_TRACKS_CHANGED:
                try {
                    Pair trackPair = (Pair) msg.obj;
                    notifyTracksChanged((TrackOption[]) trackPair.first,
                            (TrackOption[]) trackPair.second);
                } catch (ClassCastException cex) {
                    VdoLog.e(TAG, Log.getStackTraceString(cex));
                }

                return true;
            // arg1 is play-when-ready as 1 or 0 and arg2 is the engine state.
            case MSG_POST_PLAY_STATE_CHANGED:
                notifyPlayStateChanged(msg.arg1 != 0, msg.arg2);
                return true;
            case MSG_POST_ENDED:
                if (stopped) {
                    return true;
                }
                notifyMediaEnded();
                return true;
            case MSG_POST_PARAMS_CHANGED:
                notifySpeedChange((Float) msg.obj);
                return true;
            // An engine error before loading finished is re-posted as MSG_INIT_FAIL and reported
            // as a load error; after that it is re-posted as MSG_POST_ERROR and goes to onError.
            case MSG_POST_EXOERROR:
                VdoLog.e(TAG, "exo error");
                if (!initialized) {
                    eventHandler.obtainMessage(MSG_INIT_FAIL, msg.obj)
                            .sendToTarget();
                } else {
                    eventHandler.obtainMessage(MSG_POST_ERROR, msg.obj)
                            .sendToTarget();
                }
                return true;
            // The payload pairs a wrapped timeline with the reason from k0.
            case MSG_POST_INFO:
                Pair pPair = (Pair) msg.obj;
                notifyMetadata((PlayerInfo) pPair.first, (Integer) pPair.second);
                return true;

        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /**
     * Passes engine states 2, 3 and 4 through and reports any other state, or no player, as 1.
     */
    @Override
    public int getPlaybackState() {
        M_2 player = this.player;
        if (player != null) {
            switch (player.c()) {
                case 2:
                    return 2;
                case 3:
                    return 3;
                case 4:
                    return 4;
                default:
                    return 1;
            }
        }
        return 1;
    }

    /**
     * Pauses, stops monitoring and engine callbacks, unregisters the receivers and resets per-load
     * fields; listeners, the engine and the worker thread stay for a later load.
     */
    @Override
    public void stop() {
        stopped = true;

        // Play-when-ready is cleared only when the engine is an ExoPlayer.
        if (player != null &&
                player instanceof ExoPlayer) {
            setPlayWhenReady(false);
        }


        if (connectivityMonitor != null) {
            connectivityMonitor.stop();
        }
        // After this, g0, i1 and the other playerListener callbacks no longer fire for this
        // instance until startPlayer attaches the listener again.
        if (player != null) {
            player.K0(playerListener);
        }


        // Unregistered until the next load registers them again.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(exceptionReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);

        // Clears all per-load state, including loadedNotified and initialized, so the next load
        // notifies afresh.
        playbackRequest = null;
        resumeKey = null;
        sessionToken = null;
        altId = null;
        duration = 0;
        mediaInfo = null;
        captionTracks.clear();
        totalPlayed = 0L;
        totalCovered = 0L;
        loadedNotified = false;
        initialized = false;
    }

    @Override
    public TrackOption[] getSelectedTracks() {
        return collectSelectedTracks();
    }

    @Override
    public void onCues(Cue cues) {

    }

    /**
     * Read straight from the engine; this call has no null check on player.
     */
    @Override
    public int getBufferedPercentage() {
        return player.w();
    }

    @Override
    public TrackOption[] getAllTracks() {
        return collectAllTracks();
    }

    @Override
    public PlayerInfo getPlayerInfo() {
        return new PlayerStateWrapper(player.y());
    }

    /**
     * Logs caption visibility for the first text option in the array only, then applies every
     * option in order.
     */
    @Override
    public void selectTracks(TrackOption[] tracks) {
        if (tracks == null || tracks.length == 0) {
            return;
        }


        for (TrackOption trackOption : tracks) {
            if (trackOption.type == TRACK_TYPE_TEXT) {
                if (analytics != null) {
                    // Turning captions off logs captionVisibilityFalse each time; choosing a text
                    // track logs captionVisibilityTrue only when captions were last recorded as
                    // hidden.
                    if (trackOption == TrackOption.CAPTIONS_OFF) {
                        analytics.addEvent("captionVisibilityFalse", "");
                        captionVisible = false;
                    } else if (!captionVisible) {
                        analytics.addEvent("captionVisibilityTrue", "");
                        captionVisible = true;
                    }
                }
                break;
            }
        }


        // A NullPointerException in one option is logged and the remaining options are still
        // applied.
        for (TrackOption track : tracks) {
            try {
                selectTrack(track);
            } catch (NullPointerException nex) {
                VdoLog.e(TAG, Log.getStackTraceString(nex));
            }
        }
    }

    /**
     * Applies one option by rebuilding trackParameters and pushing it to the engine; it does
     * nothing before startPlayer has captured parameters.
     */
    private void selectTrack(TrackOption trackOption) {
        if (player == null || trackParameters == null) {
            return;
        }

        // CAPTIONS_OFF calls R with the text type and true and needs no group lookup.
        if (trackOption == TrackOption.CAPTIONS_OFF) {
            trackParameters =
                    trackParameters
                            .F()
                            .R(TRACK_TYPE_TEXT, true)
                            .D();

            player.b0(trackParameters);
            return;
        }

        // VIDEO_AUTO calls F with the video type and sets both K and L to false, replacing the
        // values setupPlayer derived from forceHighestBitrate, forceLowestBitrate and a reused
        // bitrate.
        if (trackOption == TrackOption.VIDEO_AUTO) {
            trackParameters = trackParameters
                    .F()
                    .F(TRACK_TYPE_VIDEO)
                    .K(false)
                    .L(false)
                    .D();
            player.b0(trackParameters);
            return;
        }

        // The option's index is split back into a group index and a track index; a negative part
        // is logged as a bad index and nothing changes.
        int groupIndex = VdoLog.groupIndexOf(trackOption.index);
        int trackIndex = VdoLog.trackIndexOf(trackOption.index);
        if (groupIndex >= 0 && trackIndex >= 0) {
            int trackType;
            ImmutableList groups =
                    player.s0().b();

            if (trackOption.type == TRACK_TYPE_VIDEO) {
                trackType = TRACK_TYPE_VIDEO;
            } else if (trackOption.type == TRACK_TYPE_AUDIO) {
                trackType = TRACK_TYPE_AUDIO;
            } else if (trackOption.type == TRACK_TYPE_TEXT) {
                trackType = TRACK_TYPE_TEXT;
            } else {
                trackType = -1;
            }

            Iterator iterator = groups.iterator();
            f0_2.a_2 selectedTrackGroup = null;

            // The group is found by type and groupId rather than by position; the first matching
            // group wins, and no match leaves the parameters unchanged.
            while (iterator.hasNext()) {
                f0_2.a_2 currentGroup = (f0_2.a_2) iterator.next();
                if (currentGroup.c().c == trackType
                        && currentGroup.c()
                        .b.equals(trackOption.groupId)) {
                    selectedTrackGroup = currentGroup;
                    break;
                }
            }

            if (selectedTrackGroup == null) {
                return;
            }

            // An option of any other type maps to -1 and is not applied.
            if (trackType != -1) {

                trackParameters = trackParameters.F()
                        .F(trackType)
                        .R(trackType, false)
                        .C(new X.Z_2(selectedTrackGroup.c(),
                                trackIndex)).D();

                player.b0(trackParameters);

                // A manual video choice also updates the stored maximum bitrate, adding the step
                // from computeBitrateStep to the chosen bitrate.
                if (trackType == TRACK_TYPE_VIDEO) {
                    int selectedBitrate =
                            selectedTrackGroup.c()
                                    .c(trackIndex).i;
                    PreferenceStore.getInstance().setMaxBitrate(context,
                            selectedBitrate + computeBitrateStep(selectedBitrate));
                }

            }
        } else {
            VdoLog.e(TAG,
                    String.format(Locale.US, "bad index + [%d, %d]",
                            groupIndex, trackIndex));
        }
    }

    /**
     * Returns 1000000 when the bitrate equals the highest video bitrate among all tracks, else
     * 50000. Example: choosing 800000 with a top of 2000000 stores 850000; choosing 2000000 stores
     * 3000000.
     */
    private int computeBitrateStep(int bitrate) {
        TrackOption[] allTracks = collectAllTracks();
        int maxbitrate = 0;
        for (TrackOption trackOption : allTracks) {
            if (trackOption.type == TRACK_TYPE_VIDEO
                    && maxbitrate < trackOption.bitrate) {
                maxbitrate = trackOption.bitrate;
            }
        }

        return bitrate == maxbitrate ?
                1000000 : 50000;
    }

    @Override
    public boolean hasMultipleVideoTracks() {
        return isAdaptivePlayback();
    }

    /**
     * True only when parameters exist, neither z nor y is set on them, the source is not offline
     * and more than one video entry is currently selected.
     */
    private boolean isAdaptivePlayback() {
        b0_2 params = trackParameters;
        if (params == null) {
            return false;
        }

        if (params.z || params.y) {
            return false;
        }


        if (playbackRequest != null && playbackRequest.sourceType != null &&
                playbackRequest.sourceType.isOffline()) {
            return false;
        }

        TrackOption[] selectedTracks = getSelectedTracks();
        int videoTrackCount = 0;
        for (TrackOption track : selectedTracks) {
            if (track.type == TRACK_TYPE_VIDEO) {
                videoTrackCount += 1;
            }
        }

        return videoTrackCount > 1;
    }

    /**
     * The captions arrive Base64 encoded as UTF-8 JSON and are parsed into cue points; an empty
     * result posts nothing.
     */
    void loadEncodedCaptions(String encodedCaptions)
            throws UnsupportedEncodingException, JSONException {

        String captionJson = new String(Base64.decode(encodedCaptions, Base64.NO_WRAP), "UTF-8");
        CueInfo[] cuePoints =
                VdoLog.parseCuePoints(captionJson);
        if (cuePoints.length == 0) {
            return;
        }

        eventHandler.post(() -> notifyCaptionsLoaded(cuePoints));
    }

    /**
     * Delivers cue points to the caption listener if it is still reachable; this assumes
     * setCaptionListener was called first.
     */
    private void notifyCaptionsLoaded(CueInfo[] cuePoints) {

        PlayerApi.CaptionListener cListener = (PlayerApi.CaptionListener) captionListener.get();

        if (cListener != null) {
            cListener.onCaptionsLoaded(cuePoints);
        }

    }

    /**
     * Searches the caption file behind the selected text track. No selected text track gives
     * CAPTION_NOT_SELECTED, and the search itself runs off the main thread.
     */
    @Override
    public void findCaptions(String query, CaptionCallback callback) {
        int captionIndex = findSelectedCaptionIndex();
        if (captionIndex < 0) {
            callback.onFailure(CaptionCallback.CaptionError.CAPTION_NOT_SELECTED);
            return;
        }
        if (captionIndex < captionTracks.size()) {
            loadCaptionsAsync(captionTracks.get(captionIndex).getUrl(), query, callback);
        } else {
            // A selected track with no caption file, such as one inside the stream.
            callback.onFailure(CaptionCallback.CaptionError.INVALID_FILE_URL);
        }
    }

    /**
     * Returns the position of the first selected text entry among all text entries, or -1 when no
     * text entry is selected or it is not among all entries. Example: with text entries A, B, C
     * and B selected, the result is 1.
     */
    private int findSelectedCaptionIndex() {
        TrackOption[] allTracks = getAllTracks();
        Log.i(TAG, allTracks.length + " tracks available");
        ArrayList<TrackOption> captionOptions = new ArrayList<>();
        for (TrackOption track : allTracks) {
            if (track.type == TRACK_TYPE_TEXT) {
                captionOptions.add(track);
            }
        }

        TrackOption selectedCaption = null;
        for (TrackOption track : getSelectedTracks()) {
            if (track.type == TRACK_TYPE_TEXT) {
                selectedCaption = track;
                break;
            }
        }

        if (selectedCaption != null) {
            for (int i = 0; i < captionOptions.size(); i++) {
                if (captionOptions.get(i).equals(selectedCaption)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Starts a new thread for each search; results come back on the main looper.
     */
    private void loadCaptionsAsync(String url, String query, CaptionCallback callback) {
        new Thread(() -> loadCaptions(url, callback, query)).start();
    }

    // Parses the caption file once, caches it and returns the captions containing the query.
    private void loadCaptions(String url, CaptionCallback callback, String query) {
        List<Caption> captions = new ArrayList<>();
        if (!captionCache.containsKey(url)) {
            SubtitleTrack track;
            try {
                URL captionUrl;
                if (!url.contains("https://") && !url.contains("http://")) {
                    captionUrl = new URL("file://" + url);
                } else {
                    captionUrl = new URL(url);
                }
                try (InputStream stream = captionUrl.openStream()) {
                    track = new SubtitleParser().parse(stream);
                }
            } catch (Exception ex) {
                VdoLog.d(TAG, "Subtitle parser failed with msg:" + ex.getMessage());
                // Any failure while opening or parsing is delivered on the main thread, mapped by
                // exception type, and nothing is cached, so a later search tries again.
                new Handler(Looper.getMainLooper()).post(() -> deliverCaptionError(ex, callback));
                return;
            }
            captions.addAll(track.getCaptions());
            captionCache.put(url, track);
        } else {
            // On a cache hit the stored track is reused without reading the URL again.
            ConcurrentHashMap cache = captionCache;
            if (cache != null && cache.get(url) != null) {
                SubtitleTrack track = (SubtitleTrack) captionCache.get(url);
                if (track != null) {
                    captions.addAll(track.getCaptions());
                }
            }
        }

        List matches = new ArrayList();
        for (Caption caption : captions) {
            // Matching is a case-insensitive substring test: the query "hello" matches "Hello
            // there". Each match is copied with the Caption copy constructor.
            if (caption.getText() != null && caption.getText().toLowerCase().contains(query.toLowerCase())) {
                matches.add(new Caption(caption));
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> deliverCaptions(callback, matches));
    }

    private static void deliverCaptions(CaptionCallback callback, List captions) {
        callback.onSuccess(captions);
    }

    /**
     * UnknownHostException gives NETWORK_ERROR, MalformedURLException gives INVALID_FILE_URL and
     * any other exception gives UNABLE_TO_PARSE_CAPTION_FILE.
     */
    private static void deliverCaptionError(Exception ex, CaptionCallback callback) {
        if (ex instanceof UnknownHostException) {
            callback.onFailure(CaptionCallback.CaptionError.NETWORK_ERROR);
        } else if (ex instanceof MalformedURLException) {
            callback.onFailure(CaptionCallback.CaptionError.INVALID_FILE_URL);
        } else {
            callback.onFailure(CaptionCallback.CaptionError.UNABLE_TO_PARSE_CAPTION_FILE);
        }
    }

    /**
     * Held as a WeakReference and dereferenced at each use.
     */
    @Override
    public void setCaptionListener(WeakReference listener) {
        this.captionListener = listener;
    }

    @Override
    public void removeListener(VdoPlayer.PlaybackEventListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void setVideoSizeListener(WeakReference listener) {
        this.videoSizeListener = listener;
    }

    /**
     * Listeners live in a CopyOnWriteArraySet, so adding the same listener twice keeps one entry,
     * and a listener may add or remove listeners during a callback without disturbing the loop in
     * progress.
     */
    @Override
    public void addListener(VdoPlayer.PlaybackEventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public Object getAttribute(String key) {
        return getStat(key);
    }

    /**
     * Only totalPlayed and totalCovered are known; any other key gives null. Both values come from
     * the last action_vdo_tc_tp broadcast and are zeroed by stop.
     */
    private Object getStat(String key) {
        switch (key) {
            case "totalPlayed":
                return totalPlayed;
            case "totalCovered":
                return totalCovered;
            default:
                return null;
        }
    }

    /**
     * Handles three local broadcast actions; a null intent or another action does nothing.
     */
    private final BroadcastReceiver stateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    if (intent == null) {
                        return;
                    }

                    String action = intent.getAction();
                    if ("action_vdo_tc_tp"
                            .equals(action)) {
                        // Missing extras read as 0, which the retry logic in exceptionReceiver
                        // treats as nothing played.
                        totalPlayed = intent.getLongExtra("vdo_total_played", 0L);
                        totalCovered = intent.getLongExtra("vdo_total_covered", 0L);
                    } else if ("server_resume_setting_action"
                            .equals(action)) {

                        // A server resume setting re-runs applyResume, which returns at once when
                        // no request is loaded.
                        ResumeSetting setting = intent.getParcelableExtra("server_resume_setting");
                        applyResume(setting);

                    } else if ("enf_blocked_action".equals(action)) {
                        enforcementBlocked = intent.getBooleanExtra("enf_blocked"
                                , false);
                    }
                }
            };

    /**
     * Turns engine exceptions into PlayerErrors and chooses between ignoring them, a retry
     * broadcast, an L3 retry, a one-time restart or reporting them through MSG_POST_EXOERROR.
     */
    private final BroadcastReceiver exceptionReceiver =
            new BroadcastReceiver() {
                // Same mapping as the start-failure branch of handleMessage: 1251, 6151 or 6101.
                private int toErrorCode(Exception exception) {
                    return exception instanceof m0.U_2
                            ? ((m0.U_2) exception).h == 1 ? 1251 : 6151
                            : 6101;
                }

                @Override
                public void onReceive(Context ctx, Intent intent) {
                    if (intent == null) {
                        return;
                    }

                    PlayerError error = toPlayerError((h_2) intent
                            .getSerializableExtra("vdo_playback_exception"));

                    // Code 6121 is ignored once the player is marked released.
                    if (released && error.code == 6121) {
                        return;
                    }

                    // Codes 2036 and 2039 are passed on as a vdo-action-retry-playback broadcast
                    // carrying the error instead of being handled here.
                    if (error.code == 2036 || error.code == 2039) {
                        Intent retryIntent = new Intent("vdo-action-retry-playback");
                        retryIntent.putExtra("error", error);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(retryIntent);
                        return;
                    }

                    ArrayList<Integer> codeList = new ArrayList<>();

                    // The retry codes come from the request metadata; on failure the list stays
                    // empty and the L3 branch cannot be taken.
                    try {
                        codeList = (new PlaybackMetadata(playbackRequest.metadata)).getRetryErrorCodes();
                    } catch (Exception jex) {
                        VdoLog.e(TAG, Log.getStackTraceString(jex));
                    }

                    // first failure before anything played: retry once with the L3 level
                    if (totalPlayed == 0L && !enforcementBlocked && codeList.contains(error.code)
                            && drmLevel == PlayerUtils.DrmLevel.L1) {
                        // Moving drmLevel to L3 makes this branch one-time per instance, since it
                        // requires L1; if setupPlayer throws, the failure is reported as an init
                        // failure.
                        logPlaybackError(error);
                        drmLevel = PlayerUtils.DrmLevel.L3;
                        try {
                            setupPlayer();
                        } catch (Exception e) {
                            String stack = Log.getStackTraceString(e);
                            VdoLog.e(TAG, stack);
                            ErrorDetails details = new ErrorDetails("retryfail", -1, null, stack);
                            int errorCode = toErrorCode(e);
                            eventHandler.obtainMessage(MSG_INIT_FAIL,
                                    new PlayerError(errorCode, ErrorCodes.getMessage(errorCode), details))
                                    .sendToTarget();
                        }
                        return;
                    }

                    // Before anything has played, codes that qualify for the L3 retry are removed
                    // from the restart list. Once the L3 retry was used, those codes then fall
                    // through to the error report instead of a restart.
                    ArrayList recoverableCodes = new ArrayList<>(Arrays.asList(RecoverableErrors.CODES));
                    if (totalPlayed == 0L) {
                        recoverableCodes.removeAll(codeList);
                    }

                    // Example: a recoverable code after playback began restarts once with canRetry
                    // cleared; the same code again before the engine reaches state 3 is reported
                    // as an error.
                    if (canRetry &&
                            recoverableCodes
                                    .contains(
                                            error.code)) {
                        canRetry = false;
                        logPlaybackError(error);

                        startPlayback();

                        return;
                    }

                    // Reported as a load or playback error by handleMessage depending on
                    // initialized.
                    eventHandler.obtainMessage(MSG_POST_EXOERROR,
                            error).sendToTarget();
                }
            };


    @Override
    public void onInitParams(VdoInitParams initParams) {

    }

    /**
     * Engine callbacks. Most of them post to eventHandler instead of calling listeners directly,
     * so listener calls run in handleMessage on the main looper.
     */
    private M_2.d_2 playerListener =
            new M_2.d_2() {
                // Logs rateChange when the new speed differs from the stored one, then stores it;
                // it runs on a separate thread started by z.
                private void updatePlaybackParams(X.L_2 params, Context context) {
                    float speed = params.a;
                    if (speed != PreferenceStore.getInstance().getPlaybackSpeed(context)) {
                        logEvent("rateChange");
                    }
                    PreferenceStore.getInstance().setPlaybackSpeed(context, speed);
                }

                // Stores the label of each selected text entry as the caption language and logs
                // captionLanguageChange when a stored, different value existed; nothing happens
                // without a text entry.
                private void updateCaptionLanguage(TrackOption[] selectedTracks, Context context) {
                    for (TrackOption trackOption : selectedTracks) {
                        if (trackOption.type == TRACK_TYPE_TEXT) {
                            String storedLanguage = PreferenceStore.getInstance().getCaptionLanguage(context);
                            if (storedLanguage != null && !storedLanguage.equals(trackOption.label)) {
                                logEvent("captionLanguageChange");
                            }
                            PreferenceStore.getInstance().setCaptionLanguage(context, trackOption.label);
                        }
                    }
                }

                @Override
                public void G0(K_2 error) {
                }

                @Override
                public void Q(boolean isLoading) {
                    VdoLog.d(TAG, "loading " + isLoading);
                }

                // Posts the new play-when-ready together with the engine's current state.
                @Override
                public void d1(boolean playWhenReady,
                        int reason) {
                    eventHandler.obtainMessage(MSG_POST_PLAY_STATE_CHANGED,
                            playWhenReady ? 1 : 0, player.c()
                    )
                            .sendToTarget();
                }

                @Override
                public void e(j0_2 videoSize) {
                    notifyVideoSize(videoSize);
                }

                // Attaches the surface on state 3, sends buffering edges and the loaded
                // notification, and always ends with a play-state message carrying the new state.
                @Override
                public void g0(int state) {

                    VdoLog.d(TAG, "state changed: " + player.s() + " " + VdoLog
                            .stateName(
                                    state));

                    if (state == 3) {
                        player.a0(surfaceView);
                    }

                    int previous = playbackState;
                    playbackState = state;

                    switch (state) {
                        // The buffering start message is sent only on entering state 2, not on a
                        // repeat of it.
                        case 2:
                            if (previous != 2) {
                                eventHandler
                                        .obtainMessage(MSG_POST_BUFFERING, 1, 0)
                                        .sendToTarget();
                            }
                            break;
                        case 3:
                            // Reaching state 3 re-arms the one-time restart and sends the loaded
                            // notification, which notifyLoadedOnce limits to once per load.
                            canRetry = true;
                            notifyLoadedOnce();
                            if (previous == 2) {
                                eventHandler
                                        .obtainMessage(MSG_POST_BUFFERING, 0, 0)
                                        .sendToTarget();
                            }
                            break;
                        case 4:
                            // State 4 leads to onMediaEnded through notifyMediaEnded.
                            eventHandler.obtainMessage(MSG_POST_ENDED).sendToTarget();
                            break;

                        case 1:
                            VdoLog.d(TAG, "unexpected state : " + VdoLog.stateName(state));

                    }

                    eventHandler
                            .obtainMessage(MSG_POST_PLAY_STATE_CHANGED,
                                    player.s() ? 1 : 0, state
                            )
                            .sendToTarget();
                }

                // Runs when the engine reports track changes; remote playback skips all of it.
                @Override
                public void i1(f0_2 tracksInfo) {

                    if (playbackRequest.remotePlayback) {
                        return;
                    }

                    // All and selected entries are gathered here and handed to the main thread as
                    // a pair, so listeners receive a matching snapshot.
                    TrackOption[] tracks = collectAllTracks();
                    TrackOption[] selectedTracks = collectSelectedTracks();
                    eventHandler.obtainMessage(MSG_POST_TRACKS_CHANGED,
                            Pair.create(
                                    tracks,
                                    selectedTracks)
                    )
                            .sendToTarget();

                    try {
                        VdoEvents.logSelectedTracks(analytics, selectedTracks);
                    } catch (JSONException jex) {
                        VdoLog.e(TAG, Log.getStackTraceString(jex));
                    }
                    // The preference write runs on its own thread with the context captured now,
                    // since release may later null the field.
                    if (context != null) {
                        Context preferences = context;
                        new Thread(() -> updateCaptionLanguage(selectedTracks, preferences)).start();
                    }
                    // Saved choices are applied once for online sources and then dropped, so later
                    // track changes do not re-apply them.
                    if (playbackRequest.sourceType.isOnline()) {
                        if (savedTracks != null &&
                                savedTracks.length > 0) {
                            VdoLog.d(TAG, "restore selections");
                            for (TrackOption track : savedTracks) {
                                try {
                                    selectTrack(track);
                                } catch (NullPointerException nullEx) {

                                    VdoLog.e(TAG, Log.getStackTraceString(nullEx));
                                }
                            }
                            savedTracks = null;
                        }
                    }

                    // Sends the adaptive flag on every track change, after any restored choices.
                    broadcastAdaptive(isAdaptivePlayback());

                }

                // Calls the interface's default first, then posts the wrapped timeline with its
                // reason.
                @Override
                public void k0(X.W_2 timeline,
                        int reason) {
                    M_2.d_2.super.k0(timeline, reason);

                    eventHandler.obtainMessage(MSG_POST_INFO,
                            Pair.create(new PlayerStateWrapper(timeline), reason)
                    )
                            .sendToTarget();
                }

                // Passes the cue group on to the output held in metadataListener if it is still
                // reachable.
                @Override
                public void y(Z.d_2 cueGroup) {
                    x0.h_2 output = (x0.h_2) BaseVdoPlayer.this.metadataListener.get();
                    if (output != null) {
                        output.y(cueGroup);
                    }
                }

                // Posts the new speed for listeners and stores it on a separate thread.
                @Override
                public void z(X.L_2 params) {
                    VdoLog.d(TAG, "params changed");
                    eventHandler.obtainMessage(MSG_POST_PARAMS_CHANGED, params.a)
                            .sendToTarget();
                    Context preferences = context;
                    new Thread(() -> updatePlaybackParams(params, preferences)).start();
                }
            };

    /**
     * Both broadcasts use action_playback_data and differ only in the extra they carry.
     */
    private void broadcastAdaptive(boolean adaptivePlayback) {
        Intent intent = new Intent("action_playback_data");
        intent.putExtra("is_adaptive_playback", adaptivePlayback);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastBitrates(Set bitrates) {
        Intent intent = new Intent("action_playback_data");
        intent.putExtra("available_bitrate_set", (Serializable) bitrates);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public float getPlaybackSpeed() {
        // Reads the speed from the engine's current parameters, or 1.0 when no player exists.
        return player != null
                ? player.r().a : 1.0F;
    }

    /**
     * Without a player the answer falls back to the request's autoplay flag, or false when nothing
     * is loaded.
     */
    @Override
    public boolean isPlaying() {
        if (player != null) {
            return player.s();
        } else {
            return playbackRequest != null &&
                    playbackRequest.initParams.autoplay;
        }
    }

    @Override
    public boolean isPlayingAd() {
        return player.T0();
    }

    /**
     * Calls i() and then v(true); the one-time restart in exceptionReceiver uses this.
     */
    @Override
    public void startPlayback() {
        if (player != null) {
            player.i();
            this.player.v(true);
        }
    }

    @Override
    public void setMetadataListener(WeakReference listener) {
        this.metadataListener = listener;

    }

    /**
     * Chooses a start position from the request, the stored position or the server setting, seeks
     * there and records where it came from. Runs under lock with savePosition, from setupPlayer
     * and from the server resume broadcast.
     */
    private void applyResume(ResumeSetting resumeSetting) {
        synchronized (lock) {
            if (playbackRequest == null) {
                return;
            }

            ResumeSource source = ResumeSource.NONE;

            try {
                VdoInitParams initParams = playbackRequest.initParams;
                String playbackInfo = initParams.playbackInfo;
                // The stored position is keyed by a key parsed from playbackInfo when present,
                // else by mediaId; a parse failure keeps the previous resumeKey.
                resumeKey = playbackInfo == null ? initParams.mediaId : VdoLog.parseResumeKey(playbackInfo);
            } catch (UnsupportedEncodingException | JSONException ex) {
                VdoLog.e(TAG, Log.getStackTraceString(ex));
            }

            Pair<String, Date> resumePair = dataStore.getResumePosition(resumeKey);
            boolean useStoredPosition = false;
            int positionMs;

            if (resumePair != null) {
                try {
                    String position = resumePair.first;
                    Date lastUpdateTime = resumePair.second;
                    positionMs = Integer.parseInt(position);
                    source = ResumeSource.CLIENT;

                    // With server resume enabled, the server value replaces the local one when its
                    // updatedAt is non-zero and smaller than the milliseconds since the local
                    // update. Example: local saved 60000 ms ago and updatedAt 30000 means the
                    // server position is used.
                    if (resumeSetting.enabled) {
                        long serverResume = resumeSetting.position;
                        long serverLastUpdate = resumeSetting.updatedAt;
                        long localTimeDiff =
                                System.currentTimeMillis() - lastUpdateTime
                                        .getTime();
                        if (serverLastUpdate != 0L &&
                                serverLastUpdate < localTimeDiff) {
                            positionMs = (int) serverResume;
                            source = ResumeSource.SERVER;
                        }
                    }

                } catch (Exception ignored) {
                    positionMs = -1;
                }
            } else {
                // With nothing stored, the server position or 0 is used, and that value is stored
                // under resumeKey at once.
                if (resumeSetting.enabled) {
                    positionMs = (int) resumeSetting.position;
                    source = ResumeSource.SERVER;
                } else {
                    source = ResumeSource.NONE;
                    positionMs = 0;
                }

                dataStore
                        .insertResumePosition(resumeKey,
                                String.valueOf(
                                        positionMs));
            }

            VdoInitParams initParams = playbackRequest.initParams;
            long position = initParams.resumeTime;

            // Without clipping the request's startTime replaces resumeTime as the request-side
            // position.
            if (!initParams.enableClipping) {
                position = initParams.startTime;
            } else {
                // With a valid clip the stored source position becomes clip-relative: start 10000,
                // end 60000 and stored 25000 give 15000; a stored 5000 lies outside the clip and
                // gives 0.
                long startTime = initParams.startTime;
                if (startTime > 0L) {
                    long endTime = initParams.endTime;
                    if (endTime > 0L && endTime > startTime) {
                        long storedPosition = positionMs;
                        if (storedPosition >= startTime && storedPosition <= endTime) {
                            positionMs = (int) (storedPosition - startTime);
                        } else {
                            positionMs = 0;
                        }
                    }
                }
            }

            // Priority: a positive request resumePosition, then a request-side position of 0 or
            // more, then the stored position when resume is allowed by the init params or the
            // license, else 0.
            int requestedPosition = Math.max(playbackRequest.resumePosition, 0);
            boolean resumeAllowed;
            if (!this.playbackRequest.initParams.enableResume) {
                resumeAllowed = Boolean.TRUE.equals(
                        getConfig().getLicenseHolder().getLicenseInfo().getResumeEnabled());
            } else {
                resumeAllowed = true;
            }

            if (requestedPosition > 0) {
                source = ResumeSource.SDK;
                position = requestedPosition;
            } else if (position >= 0L) {
                source = ResumeSource.SDK;
            } else if (resumeAllowed) {
                useStoredPosition = true;
                position = positionMs;
            } else {
                position = 0L;
            }

            VdoLog.d(TAG, "resume to " + position);

            // start over when resuming within the last five seconds
            if (!this.playbackRequest.remotePlayback &&
                    duration - position <= 5000L) {
                // Example: duration 120000 and position 117000 leave 3000 ms, so playback starts
                // at 0; remote playback always seeks to the chosen position.
                player.j(0L);
            } else {
                player.j(position);
            }

            if (resumeAllowed && useStoredPosition) {
                player.v(this.playbackRequest.playWhenReady);
            } else {
                player.v(this.playbackRequest.playWhenReady);
            }

            // The resume source reaches analytics only when a source was found and the position is
            // not 0.
            if (source != ResumeSource.NONE &&
                    position != 0L) {
                this.analytics.setResumeSource(source.getValue());
            }
        }
    }

    @Override
    public void markReleased() {
        released = true;
    }

    /**
     * Reads the engine's current parameters; every later change builds on this value.
     */
    private void captureTrackParams() {
        trackParameters = player.J0();
    }

    /**
     * The value travels as the loaded message payload and reaches notifyLoaded.
     */
    private void sendPrepare(boolean playWhenReady) {
        eventHandler.obtainMessage(MSG_POST_PREPARED, playWhenReady).sendToTarget();
    }

    /**
     * A positive speed becomes new X.L_2(speed, 1.0F); zero or a negative value uses X.L_2.d.
     */
    @Override
    public void setPlaybackSpeed(float playbackSpeed) {
        if (player != null) {
            X.L_2 params =
                    playbackSpeed > 0.0F
                            ? new X.L_2(playbackSpeed, 1.0F)
                            : X.L_2.d;
            player.p(params);
        }
    }

    /**
     * Walks the cause chain and returns true at the first IllegalStateException or
     * IllegalArgumentException whose message contains "setSurface"; a wrapped cause counts as
     * well, and a chain with no such entry gives false.
     */
    boolean isSurfaceError(Throwable exception) {
        Throwable current = exception;

        while (current != null) {
            if (current instanceof IllegalStateException
                    ||
                    current instanceof IllegalArgumentException) {
                String message = current.getMessage();

                if (message != null &&
                        (message.contains("setSurface")
                        )) {

                    return true;
                }
            }
            current = current.getCause();
        }


        return false;
    }


    /**
     * Message codes for handleMessage. MSG_INIT_FAIL is 1 and the start request uses the bare
     * value 2, so those two values must not be given to other messages.
     */
    private static final String TAG = "VdoExo";
    private static final int MSG_POST_PREPARED = 101;
    private static final int MSG_POST_PLAY_STATE_CHANGED = 105;
    private static final int MSG_POST_ENDED = 106;
    private static final int MSG_POST_PARAMS_CHANGED = 107;
    private static final int MSG_POST_EXOERROR = 108;
    private static final int MSG_POST_INFO = 109;
    private static final int MSG_POST_TRACKS_CHANGED = 104;
    private static final int MSG_POST_BUFFERING = 102;
    private static final int MSG_POST_ERROR = 103;
    /**
     * Track type values compared with TrackOption.type and with the engine's group types;
     * selectTrack maps any other value to -1 and ignores it.
     */
    private static final int TRACK_TYPE_VIDEO = 2;
    private static final int TRACK_TYPE_AUDIO = 1;
    private static final int TRACK_TYPE_TEXT = 3;
    private static final int MSG_INIT_FAIL = 1;

}

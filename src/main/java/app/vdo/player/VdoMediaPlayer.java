/*
 * Loads one playback request onto the engine according to its source type. Otp and token requests
 * fetch metadata on a shared background pool and continue on the event handler; offline requests
 * point at a stored download's manifest; any other source uses the request's media URL as given.
 * Every path ends either in start(), which fills config, duration, captions and media info from
 * the request's metadata and then posts to the event handler, or in initFailed(), which posts a
 * PlayerError. The per-load fields manifestUrl, licenseUrl and itemId are set here and read later
 * by createMediaSource. Engine callbacks fill in a missing duration, broadcast the server resume
 * setting once per online load, and take caption tracks from the manifest when the metadata gave
 * none.
 */
package app.vdo.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ManifestLoadException;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import X.A_2;
import X.K_2;
import X.M_2;
import X.W_2;
import X.f0_2;
import X.u_2;
import analytics.AnalyticsLogger;
import api.VideoApiClient;
import media.SessionInfo;
import metadata.ErrorCodes;
import metadata.PlaybackMetadata;
import model.AppConfig;
import model.CaptionTrack;
import model.MediaInfo;
import params.OfflineMedia;
import player.util.PlayerUtils;
import precache.PreCacheManager;
import storage.DownloadDatabase;
import storage.DownloadSourceInfo;
import support.ErrorMapping;
import util.VdoLog;
import vdo.download.DownloadItem;

/**
 * The player core over the media engine. Each load gets what its source needs (metadata from the
 * API host for otp and token sources, nothing more for a media URL), then starts.
 */
class VdoMediaPlayer extends BaseVdoPlayer {
    private static final String TAG = "VdoMediaPlayer";
    /**
     * A cached pool shared by every instance, so the metadata network call runs off the calling
     * thread.
     */
    private static final ExecutorService FETCHER = Executors.newCachedThreadPool();

    private final ExoPlayer engine;
    /**
     * Null after loadOfflineMedia finds no usable download, which prepareAndLoad turns into an
     * init failure.
     */
    private String manifestUrl;
    /**
     * Starts from the init params; the metadata's license URL replaces it only when present.
     */
    private String licenseUrl;
    /**
     * The resume key parsed from playbackInfo, or the media id when there is none or parsing
     * throws; it keys the precache lookup, the media info and the source tag.
     */
    private String itemId;
    /**
     * Stays a default ResumeSetting unless the metadata carries a resume object, so the broadcast
     * always has a value.
     */
    private ResumeSetting serverResume;
    /**
     * Reset on every load so that onTimeline broadcasts at most once per load.
     */
    private boolean resumeSent;

    /**
     * Its two overrides only pass their arguments on to onTimeline and collectCaptionTracks.
     */
    private final M_2.d_2 engineListener = new M_2.d_2() {
        @Override
        public void k0(W_2 timeline, int reason) {
            onTimeline(timeline);
        }

        @Override
        public void i1(f0_2 tracks) {
            collectCaptionTracks(tracks);
        }
    };

    VdoMediaPlayer(Context context, ExoPlayer engine, SurfaceView surfaceView,
            AnalyticsLogger analytics) {
        super(context, engine, surfaceView, analytics);
        this.engine = engine;
        // release() hands this same instance back to the engine, so the field must keep holding
        // it.
        engine.D(engineListener);
    }

    @Override
    protected void prepareAndLoad(PlayerApi.PlaybackRequest request) {
        // Per-load state is reset first, so a previous load's resume setting or sent flag does not
        // carry over.
        resumeSent = false;
        serverResume = new ResumeSetting();
        licenseUrl = request.initParams.licenseUrl;
        try {
            itemId = request.initParams.playbackInfo != null
                    ? VdoLog.parseResumeKey(request.initParams.playbackInfo) : request.initParams.mediaId;
        } catch (Exception e) {
            itemId = request.initParams.mediaId;
        }
        switch (request.sourceType) {
            case OTP:
                fetchMetadata(request, "otp", request.initParams.otp,
                        "playbackInfo", request.initParams.playbackInfo, "playerId", request.initParams.customPlayerId);
                break;
            case TOKEN:
                fetchMetadata(request, "token", request.initParams.token,
                        "mediaId", request.initParams.mediaId, "playerId", request.initParams.customPlayerId);
                break;
            case OFFLINE:
                // This sets manifestUrl, or leaves it null when no download matches the media id.
                loadOfflineMedia();
                if (manifestUrl != null) {
                    start(request);
                } else {
                    initFailed(1230, "offline", -1, request.initParams.mediaId);
                }
                break;
            default:
                // A plain media URL needs no metadata fetch and starts at once.
                manifestUrl = request.initParams.mediaUrl;
                start(request);
        }
    }

    /** The answer reaches the main looper, where a load that is over (stop(), release()) drops it. */
    private void fetchMetadata(PlayerApi.PlaybackRequest request, String... query) {
        // Captured before the task runs, so the worker thread reads no field of the player.
        Handler main = eventHandler;
        FETCHER.execute(() -> {
            try {
                String metadata = VideoApiClient.fetchMetadata(query);
                main.post(() -> onMetadata(request, metadata));
            } catch (VideoApiClient.ApiException e) {
                VdoLog.e(TAG, "metadata: " + e.getMessage());
                main.post(() -> {
                    // An error for a request that is no longer current is dropped, matching the
                    // check in onMetadata.
                    if (request == playbackRequest) {
                        initFailed(e.code, "api", e.status, e.getMessage());
                    }
                });
            }
        });
    }

    private void onMetadata(PlayerApi.PlaybackRequest request, String metadata) {
        if (stopped || request != playbackRequest) {
            return;
        }
        // Kept on the request because start() parses it again from there.
        request.metadata = metadata;
        try {
            PlaybackMetadata md = new PlaybackMetadata(metadata);
            manifestUrl = md.getManifestUrl();
            // A precached manifest for this item takes precedence over the URL in the metadata.
            File cached = PreCacheManager.getCachedManifest(context, itemId);
            if (cached != null) {
                manifestUrl = cached.getPath();
            }
            if (md.getLicenseUrl() != null) {
                licenseUrl = md.getLicenseUrl();
            }
            request.encodedCaptions = md.getCuePoints();
            JSONObject resume = md.getResume();
            // Missing keys read as false and 0, because optBoolean and optLong fall back to those.
            if (resume != null) {
                serverResume = new ResumeSetting(resume.optBoolean("enabled"),
                        resume.optLong("position"), resume.optLong("updatedAt"));
            }
        } catch (JSONException e) {
            // A parse failure ends the load here, and start() is never reached.
            initFailed(1221, "metadata", -1, e.getMessage());
            return;
        }
        start(request);
    }

    /** Fills what the core reads from the request's metadata, and starts the load. */
    private void start(PlayerApi.PlaybackRequest request) {
        try {
            // For offline loads this is the small JSON built by loadOfflineMedia.
            PlaybackMetadata md = new PlaybackMetadata(request.metadata);
            config = new AppConfig(md.toJson());
            duration = md.getDurationMs();
            // Cleared first so that tracks from a previous load do not stay in the list.
            captionTracks.clear();
            captionTracks.addAll(md.getCaptions());
            ErrorMapping.getInstance(context).setErrors(md.getErrors());
            mediaInfo = new MediaInfo(itemId, md.getTitle(), md.getSubtitle(), duration, null);
        } catch (JSONException e) {
            initFailed(6101, "metadata", -1, e.getMessage());
            return;
        }
        // Posted last, so the handler finds config, duration, captions and media info already
        // filled in.
        eventHandler.obtainMessage(2).sendToTarget();
    }

    private void initFailed(int code, String source, int status, String extra) {
        // The status is -1 wherever no response status applies; the message text comes from
        // ErrorCodes for the given code.
        eventHandler.obtainMessage(1, new PlayerError(code, ErrorCodes.getMessage(code),
                new ErrorDetails(source, status, extra, null))).sendToTarget();
    }

    /**
     * Once the engine knows the duration, online loads get the server's resume setting (a
     * disabled one when the host gave none), which makes the core resume.
     */
    private void onTimeline(W_2 timeline) {
        // Nothing happens until the engine reports a positive duration and a request exists.
        if (timeline.durationMs <= 0 || playbackRequest == null) {
            return;
        }
        // The metadata's duration wins; the engine's is used only when it is 0 or less. For
        // example, metadata 0 and a timeline of 125000 ms give a duration of 125000, and the media
        // info is rebuilt with the same id, title and description.
        if (duration <= 0) {
            duration = (int) timeline.durationMs;
            mediaInfo = new MediaInfo(mediaInfo.mediaId, mediaInfo.title, mediaInfo.description, duration, null);
        }
        if (!resumeSent && playbackRequest.sourceType.isOnline()) {
            // The flag is set before sending, so later timeline callbacks of the same load do not
            // send again.
            resumeSent = true;
            // Receivers must use this action and extra key.
            Intent intent = new Intent("server_resume_setting_action");
            intent.putExtra("server_resume_setting", serverResume);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Without caption files in the metadata, the manifest's text tracks give them, in the order
     * that the core lists text tracks.
     */
    private void collectCaptionTracks(f0_2 tracks) {
        // Once the list holds any track, whether from the metadata or an earlier callback, later
        // track callbacks add nothing.
        if (!captionTracks.isEmpty() || playbackRequest == null) {
            return;
        }
        for (Iterator it = tracks.b().iterator(); it.hasNext(); ) {
            f0_2.a_2 group = (f0_2.a_2) it.next();
            for (int i = 0; group.e() == 3 && i < group.c().a; i++) {
                u_2 format = group.c().c(i);
                if (format.b != null) {
                    // a local manifest's files are paths, as the core opens them
                    Uri file = Uri.parse(format.baseUrl);
                    captionTracks.add(new CaptionTrack(format.language,
                            "file".equals(file.getScheme()) ? file.getPath() : format.baseUrl));
                }
            }
        }
    }

    /**
     * Points the load at the completed download's local manifest, with the title and duration it
     * was stored with; without one the manifest URL stays null. It starts nothing, so the core's
     * setup may call it again.
     */
    @Override
    protected void loadOfflineMedia() {
        // The core's current request is read, not a parameter, because the core's setup may call
        // this as well.
        PlayerApi.PlaybackRequest request = playbackRequest;
        String id = request.initParams.mediaId;
        DownloadDatabase db = DownloadDatabase.getInstance(context);
        List<DownloadItem> done = db.findDownloads(new String[]{id}, null);
        // Reset before the lookup, so a miss leaves null for the caller to check.
        manifestUrl = null;
        if (done.isEmpty()) {
            return;
        }
        // Only the first match is used.
        DownloadSourceInfo info = done.get(0).source;
        request.initParams.offlineMedia = new OfflineMedia(info.title, info.description, null);
        try {
            // The stored duration is divided by 1000.0, so 90500 becomes 90.5.
            request.metadata = new JSONObject().put("title", info.title)
                    .put("subtitle", info.description).put("duration", info.duration / 1000.0)
                    .toString();
            // This is set only after the JSON succeeds; if it throws, manifestUrl stays null and
            // the offline load fails.
            manifestUrl = new File(db.getDownloadDir(id), "manifest.mpd").getPath();
        } catch (JSONException e) {
            VdoLog.e(TAG, "offline: " + e);
        }
    }

    @Override
    protected PlayerError toPlayerError(K_2 exception) {
        int code = exception.errorCode;
        // The response code is available only when the cause is a ManifestLoadException; otherwise
        // the status is -1.
        int status = exception.getCause() instanceof ManifestLoadException
                ? ((ManifestLoadException) exception.getCause()).responseCode : -1;
        return new PlayerError(code, ErrorCodes.getMessage(code),
                new ErrorDetails("engine", status, exception.getMessage(), Log.getStackTraceString(exception)));
    }

    @Override
    protected A_2 createMediaSource(Handler handler, String userAgent,
            PlayerUtils.DrmLevel drmLevel) {
        VdoLog.d(TAG, "source " + manifestUrl + " drm " + drmLevel + " " + userAgent);
        // For example, clipping on with a start of 30000 and a known duration of 120000 clips at
        // 30000. A duration still at 0, or a start of 0, plays unclipped from 0.
        long start = playbackRequest.initParams.startTime;
        // the core clips only with a start before the duration it knows
        boolean clipped = playbackRequest.initParams.enableClipping && start > 0 && start < duration;
        return new A_2.c_2()
                .setMediaId(itemId == null ? "" : itemId)
                .setUri(manifestUrl == null ? null : Uri.parse(manifestUrl))
                .setLicenseUri(licenseUrl)
                .setDrmSecurityLevel(drmLevel.name())
                .setTag(new SessionInfo(playbackRequest.sourceType.isOffline(), itemId,
                        new SessionInfo.PlaybackParams(clipped, clipped ? start : 0)))
                .a();
    }

    @Override
    public AppConfig getConfig() {
        // Null until start() has run for a load.
        return config;
    }

    @Override
    public void release() {
        // The core releases first, then the listener added in the constructor is removed from the
        // engine.
        super.release();
        engine.K0(engineListener);
    }
}

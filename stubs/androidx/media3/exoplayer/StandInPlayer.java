// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package androidx.media3.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import datasource.DataSourceFactory;
import drm.DrmException;
import drm.LicenseSession;
import X.A_2;
import X.L_2;
import X.W_2;
import X.Y_2;
import X.Z_2;
import X.b0_2;
import X.f0_2;
import X.j0_2;
import X.u_2;

/** The stand-in player: reads the manifest, selects tracks and moves a clock. */
final class StandInPlayer implements ExoPlayer {
    private static final long TICK_MS = 100;

    private final long bufferGoalMs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<d_2> listeners = new CopyOnWriteArrayList<>();
    private final List<h0.b_2> analytics = new CopyOnWriteArrayList<>();
    private final Runnable tick = this::onTick;

    private A_2 item;
    private DashManifest manifest;
    private b0_2 parameters = b0_2.DEFAULT;
    private L_2 speed = L_2.d;
    private f0_2 tracks = new f0_2(new ArrayList<>());
    private u_2 shownVideo;
    private int state = 1;
    private boolean playWhenReady;
    private boolean playing;
    private boolean released;
    private boolean drmAcquired;
    private boolean decodersReported;
    /** Bumped to drop the result of a load that is no longer wanted. */
    private int loadGeneration;
    /** Position at basePositionRealtimeMs; it advances from there while playing. */
    private long basePositionMs;
    private long basePositionRealtimeMs;

    StandInPlayer(long bufferGoalMs) {
        this.bufferGoalMs = bufferGoalMs;
    }

    @Override
    public void D(d_2 l) {
        if (!released) {
            listeners.add(l);
        }
    }

    @Override
    public void K0(d_2 l) {
        listeners.remove(l);
    }

    @Override
    public void f(h0.b_2 l) {
        if (!released) {
            analytics.add(l);
        }
    }

    @Override
    public b0_2 J0() {
        return parameters;
    }

    @Override
    public void b0(b0_2 p) {
        parameters = p;
        if (manifest != null && state != 1) {
            selectTracks();
        }
    }

    @Override
    public j0_2 P() {
        return shownVideo == null ? j0_2.e
                : new j0_2(Math.max(0, shownVideo.width), Math.max(0, shownVideo.height), 1f);
    }

    @Override
    public u_2 b() {
        return shownVideo;
    }

    @Override
    public long R0() {
        long pos = basePositionMs;
        if (playing) {
            // The position comes only from elapsed real time scaled by the speed, so it advances
            // with no media decoded, unlike ExoPlayer, where the position follows the media that
            // is actually rendered.
            pos += (long) ((SystemClock.elapsedRealtime() - basePositionRealtimeMs) * speed.a);
        }
        long duration = x();
        return duration == TIME_UNSET ? pos : Math.min(pos, duration);
    }

    @Override
    public boolean T0() {
        return false;
    }

    @Override
    public void a0(SurfaceView v) {
    }

    @Override
    public int c() {
        return state;
    }

    @Override
    public void g(int mode) {
    }

    @Override
    public void g0() {
        loadGeneration++;
        setState(1);
        releaseDrm();
    }

    @Override
    public void J() {
        loadGeneration++;
        item = null;
        clearItemState();
        setState(1);
        for (d_2 l : listeners) {
            l.E0(null, 3);
        }
    }

    @Override
    public void i() {
        if (item == null || state != 1 || released) {
            return;
        }
        setState(2);
        int generation = ++loadGeneration;
        A_2.LocalConfiguration local = item.b;
        for (d_2 l : listeners) {
            l.Q(true);
        }
        // Only the manifest is fetched, once, on a new daemon thread for each call. ExoPlayer also
        // loads the media segments the manifest lists. The generation captured before this line
        // lets any later item change, reset or release drop this thread's result on the main
        // thread.
        Thread loader = new Thread(() -> {
            try {
                DashManifest m = DashManifest.parse(read(local.uri), local.uri.toString());
                // as a DRM session does, the licence is asked for before the item gets ready
                if (local.licenseUri != null) {
                    // The body sent to the licence URI is a made-up text holding only the security
                    // level, not a key request from a platform DRM session as ExoPlayer sends. Any
                    // DrmException here fails the whole load, the same way an IOException does.
                    LicenseSession.create(local.licenseUri, new DataSourceFactory.Builder(), null)
                            .post(("securityLevel=" + local.drmSecurityLevel).getBytes(StandardCharsets.UTF_8));
                }
                main.post(() -> {
                    if (generation == loadGeneration && !released) {
                        onLoaded(m);
                    }
                });
            } catch (IOException | DrmException e) {
                main.post(() -> {
                    if (generation == loadGeneration && !released) {
                        onLoadFailed(e);
                    }
                });
            }
        }, "stand-in-manifest-loader");
        loader.setDaemon(true);
        loader.start();
    }

    @Override
    public void j(long ms) {
        long duration = x();
        long pos = Math.max(0, duration == TIME_UNSET ? ms : Math.min(ms, duration));
        basePositionMs = pos;
        basePositionRealtimeMs = SystemClock.elapsedRealtime();
        if (state == 4 && pos < duration) {
            setState(3);
        }
    }

    @Override
    public void o0(A_2 newItem) {
        if (newItem.b == null) {
            // as the engine does, an item with no URI is refused when it is set
            throw new IllegalArgumentException("media item without a URI");
        }
        loadGeneration++;
        item = newItem;
        clearItemState();
        setState(1);
        for (d_2 l : listeners) {
            l.E0(newItem, 3);
        }
    }

    @Override
    public void p(L_2 params) {
        rebase();
        speed = params;
        for (d_2 l : listeners) {
            l.z(params);
        }
    }

    @Override
    public L_2 r() {
        return speed;
    }

    @Override
    public long p0() {
        if (manifest == null || (state != 3 && state != 4)) {
            return 0;
        }
        // Nothing beyond the manifest is loaded, so this figure is not an amount of media loaded
        // as in ExoPlayer. It is the position plus bufferGoalMs, capped at the duration. For
        // example, position 10000 with the default goal of 50000 and a duration of 30000 gives
        // 30000.
        return Math.min(x(), R0() + bufferGoalMs);
    }

    @Override
    public long x() {
        if (manifest == null || item == null) {
            return TIME_UNSET;
        }
        A_2.d_2 clip = item.clipping;
        long end = clip.endMs == Long.MIN_VALUE ? manifest.durationMs : Math.min(clip.endMs, manifest.durationMs);
        return Math.max(0, end - clip.startMs);
    }

    @Override
    public boolean s() {
        return playWhenReady;
    }

    @Override
    public f0_2 s0() {
        return tracks;
    }

    @Override
    public void t() {
        v(false);
    }

    @Override
    public void v(boolean b) {
        if (b == playWhenReady) {
            return;
        }
        rebase();
        playWhenReady = b;
        for (d_2 l : listeners) {
            l.d1(b, 1);
        }
        updatePlaying();
    }

    @Override
    public int w() {
        long duration = x();
        return duration == TIME_UNSET || duration == 0 ? 0 : (int) (p0() * 100 / duration);
    }

    @Override
    public W_2 y() {
        return manifest == null ? new W_2(TIME_UNSET) : new W_2(x());
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        loadGeneration++;
        main.removeCallbacks(tick);
        rebase();
        playing = false;
        releaseDrm();
        released = true;
        listeners.clear();
        analytics.clear();
    }

    private void clearItemState() {
        releaseDrm();
        manifest = null;
        tracks = new f0_2(new ArrayList<>());
        shownVideo = null;
        decodersReported = false;
        basePositionMs = 0;
        basePositionRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void onLoaded(DashManifest m) {
        for (d_2 l : listeners) {
            l.Q(false);
        }
        manifest = m;
        basePositionMs = Math.min(basePositionMs, x());
        W_2 timeline = y();
        for (d_2 l : listeners) {
            l.k0(timeline, 1);
        }
        shownVideo = null;
        selectTracks();
        if (shownVideo == null) {
            for (d_2 l : listeners) {
                l.e(j0_2.e);
            }
        }
        if (item.metadata != null) {
            for (d_2 l : listeners) {
                l.q0(item.metadata);
            }
        }
        if (item.b.licenseUri != null && !drmAcquired) {
            drmAcquired = true;
            for (h0.b_2 a : analytics) {
                a.z0(eventTime(), 0);
                a.o1(eventTime());
            }
        }
        setState(3);
        if (!decodersReported) {
            decodersReported = true;
            reportDecoders();
        }
    }

    private void onLoadFailed(Exception e) {
        if (e instanceof DrmException) {
            for (h0.b_2 a : analytics) {
                a.s0(eventTime(), e);
            }
        }
        for (d_2 l : listeners) {
            l.Q(false);
        }
        h_2 error = new h_2(errorCode(e), e.getMessage(), e);
        rebase();
        state = 1;
        for (d_2 l : listeners) {
            l.G0(error);
        }
        notifyState();
    }

    private void reportDecoders() {
        long now = SystemClock.elapsedRealtime();
        for (f0_2.a_2 g : tracks.b()) {
            for (int t = 0; t < g.c().a; t++) {
                if (!g.h(t) || (g.e() != 1 && g.e() != 2)) {
                    continue;
                }
                // The reported name is built from the track's codecs string, and the time spent is
                // always 0. ExoPlayer instead names the codec it actually initialised and how long
                // that took. Only the first selected track of each group is reported, because of
                // the break below.
                String name = "stand-in." + (g.e() == 2 ? "video" : "audio") + ".decoder ("
                        + g.c().c(t).codecs + ")";
                for (h0.b_2 a : analytics) {
                    if (g.e() == 2) {
                        a.N(eventTime(), name, now, 0);
                    } else {
                        a.h1(eventTime(), name, now, 0);
                    }
                }
                break;
            }
        }
    }

    /** Selects tracks under the parameters, then tells i1 and, if it changed, the video size. */
    private void selectTracks() {
        List<f0_2.a_2> groups = new ArrayList<>();
        boolean audioTaken = false;
        boolean textTaken = false;
        u_2 video = null;
        for (Y_2 group : manifest.groups) {
            boolean[] sel = new boolean[group.a];
            Z_2 override = parameters.overrides.get(group.c);
            boolean overridden = override != null && override.group.b.equals(group.b);
            // Selection is a few fixed rules, unlike ExoPlayer's default track selector, which
            // scores tracks by renderer capabilities and language. Types 1 and 3 take track 0 of
            // the first group that qualifies, and type 3 only when that track's language equals
            // preferredTextLanguage exactly.
            if (!parameters.disabledTrackTypes.contains(group.c) && group.a > 0) {
                if (overridden && override.trackIndex < group.a) {
                    sel[override.trackIndex] = true;
                } else if (override != null) {
                    // another group of this type is overridden
                } else if (group.c == 2) {
                    selectVideo(group, sel);
                } else if (group.c == 1 && !audioTaken) {
                    sel[0] = true;
                } else if (group.c == 3 && !textTaken && group.c(0).language != null
                        && group.c(0).language.equals(parameters.preferredTextLanguage)) {
                    sel[0] = true;
                }
            }
            for (int t = 0; t < group.a; t++) {
                if (sel[t]) {
                    audioTaken |= group.c == 1;
                    textTaken |= group.c == 3;
                    if (group.c == 2 && (video == null || group.c(t).i > video.i)) {
                        video = group.c(t);
                    }
                }
            }
            groups.add(new f0_2.a_2(group, sel));
        }
        tracks = new f0_2(groups);
        for (d_2 l : listeners) {
            l.i1(tracks);
        }
        if (video != shownVideo) {
            shownVideo = video;
            j0_2 size = P();
            for (d_2 l : listeners) {
                l.e(size);
            }
        }
    }

    /** Tracks within maxVideoBitrate (or the lowest); only one of them when forced. */
    private void selectVideo(Y_2 group, boolean[] sel) {
        int lowest = 0;
        for (int t = 0; t < group.a; t++) {
            if (group.c(t).i < group.c(lowest).i) {
                lowest = t;
            }
        }
        int low = -1;
        int high = -1;
        for (int t = 0; t < group.a; t++) {
            if (group.c(t).i <= parameters.maxVideoBitrate) {
                sel[t] = true;
                low = low < 0 || group.c(t).i < group.c(low).i ? t : low;
                high = high < 0 || group.c(t).i > group.c(high).i ? t : high;
            }
        }
        if (low < 0) {
            low = high = lowest;
            sel[lowest] = true;
        }
        if (parameters.y || parameters.z) {
            java.util.Arrays.fill(sel, false);
            sel[parameters.y ? low : high] = true;
        }
    }

    private void onTick() {
        if (!playing) {
            return;
        }
        long duration = x();
        if (R0() >= duration) {
            rebase();
            basePositionMs = duration;
            setState(4);
            return;
        }
        main.postDelayed(tick, TICK_MS);
    }

    private void setState(int s) {
        if (s == state) {
            return;
        }
        rebase();
        state = s;
        notifyState();
    }

    private void notifyState() {
        for (d_2 l : listeners) {
            l.g0(state);
        }
        for (h0.b_2 a : analytics) {
            a.onPlaybackStateChanged(eventTime(), state);
        }
        updatePlaying();
    }

    private void updatePlaying() {
        boolean now = playWhenReady && state == 3;
        if (now == playing) {
            return;
        }
        rebase();
        playing = now;
        main.removeCallbacks(tick);
        if (now) {
            main.postDelayed(tick, TICK_MS);
        }
        for (d_2 l : listeners) {
            l.F1(now);
        }
        for (h0.b_2 a : analytics) {
            a.onIsPlayingChanged(eventTime(), now);
        }
    }

    /** Freezes the advancing position into basePositionMs. */
    private void rebase() {
        basePositionMs = R0();
        basePositionRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void releaseDrm() {
        if (drmAcquired) {
            drmAcquired = false;
            for (h0.b_2 a : analytics) {
                a.D0(eventTime());
            }
        }
    }

    private h0.b_2.a_2 eventTime() {
        return new h0.b_2.a_2(SystemClock.elapsedRealtime());
    }

    private static int errorCode(Exception e) {
        if (e instanceof DrmException) {
            return 6004;
        }
        if (e instanceof ManifestLoadException) {
            return ((ManifestLoadException) e).errorCode;
        }
        if (e instanceof FileNotFoundException) {
            return 2005;
        }
        if (e instanceof ConnectException || e instanceof UnknownHostException) {
            return 2001;
        }
        return 2000;
    }

    private static byte[] read(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        InputStream in;
        // Only http and https are fetched over the network. Any other scheme, such as content or
        // asset, is opened as a plain file path, so it usually fails as a missing file.
        // ExoPlayer's default data source reads those schemes directly.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
            int status = c.getResponseCode();
            if (status >= 400) {
                c.disconnect();
                throw new ManifestLoadException(2004, status, "HTTP " + status, null);
            }
            in = c.getInputStream();
        } else {
            in = new FileInputStream(new File(scheme == null ? uri.toString() : uri.getPath()));
        }
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}

/*
 * Tests the player's session layer: how engine errors reach listeners, how played and distinct
 * seconds are totalled, and how resume positions are saved with a clip offset. It also checks
 * which analytics and licence requests reach a local ApiHost. Most tests load players through
 * Recorder and wait with idleUntil; one builds a VdoSessionMonitor directly on an ExoPlayer and
 * counts calls across repeated ready states. The host test captures System.out, where the host
 * prints what is posted to it, and asserts on those lines.
 */
package app.vdo.player;

import static android.os.Looper.getMainLooper;
import static app.vdo.player.Recorder.idleUntil;
import static app.vdo.player.Recorder.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import X.A_2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.h_2;
import api.VideoApiClient;
import apihost.ApiHost;

import h0.C1_2;
import h0.PlaybackStats;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import params.VdoInitParams;
import storage.DownloadDatabase;

@RunWith(RobolectricTestRunner.class)
public class SessionMonitorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();

    private static VdoInitParams.Builder url(String url) {
        // Allows ADB debugging so no ADB error interferes; the null second argument leaves the
        // licence URL unset.
        return new VdoInitParams.Builder().setMediaUrl(url, null).setAllowAdbDebugging(true);
    }

    /** Loads one player alone (error broadcasts reach every player) and stops it at its load error. */
    private Recorder failing(String url, String metadata, String error) {
        // A fresh Recorder keeps this player's events apart from every other player's.
        Recorder r = new Recorder();
        PlayerApi player = r.load(context, url(url).build(), request -> request.metadata = metadata);
        // Waits for the exact line, such as "loadError 3002", then stops the player so it no
        // longer reacts to error broadcasts meant for others.
        idleUntil(() -> r.has(error));
        player.stop();
        return r;
    }

    @Test
    public void engineErrorsReachListenersThroughTheMonitor() {
        // A VTT file loaded as the media ends in load error 3002.
        failing(resource("media/en.vtt"), "{}", "loadError 3002");
        // a recoverable code restarts once; the player listens from the first prepare on, so the
        // new prepare shows as one buffering
        Recorder network = failing("http://127.0.0.1:1/video.mpd", "{}", "loadError 2001");
        assertEquals(1, network.events.stream().filter(e -> e.endsWith(" 2")).count());
        // Exactly one loadError line: the restart is not reported as an error of its own.
        assertEquals(1, network.events.stream().filter(e -> e.startsWith("loadError")).count());
        // This player uses the test's shared recorder, whose error must still be null at the end.
        PlayerApi player = recorder.load(context, url(resource("media/video.mpd")).build(), r -> { });
        idleUntil(() -> player.getPlaybackState() == 3);
        List<Integer> retried = new CopyOnWriteArrayList<>();
        // Records the code of the PlayerError carried by each retry broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                retried.add(((PlayerError) i.getSerializableExtra("error")).code);
            }
        }, new IntentFilter("vdo-action-retry-playback"));
        Intent error = new Intent("action_vdo_playback_exception");
        // The broadcast's extra is built with 2036, the code the retry receiver is then expected
        // to see.
        error.putExtra("vdo_playback_exception", new h_2(2036, "retry", null));
        LocalBroadcastManager.getInstance(context).sendBroadcast(error);
        idleUntil(() -> retried.contains(2036));
        // The retried code never reaches onError or onLoadError.
        assertTrue(recorder.error == null);
    }

    @Test
    public void playTotalsCountPlayedAndDistinctSeconds() {
        PlayerApi player = recorder.load(context, url(resource("media/video.mpd")).build(), r -> { });
        // Plays from 0 to about 10.3 s, seeks back to 5 s and plays to 10.3 s again: 10 + 5 = 15
        // seconds played, but only the 10 distinct seconds from 0 to 10 covered.
        idleUntil(() -> player.getCurrentPosition() >= 10300);
        player.seekTo(5000);
        idleUntil(() -> player.getCurrentPosition() >= 10300);
        // The totals can lag behind the position, so they are awaited before their exact values
        // are checked.
        idleUntil(() -> (Long) player.getAttribute("totalPlayed") >= 15);
        assertEquals(15L, player.getAttribute("totalPlayed"));
        assertEquals(10L, player.getAttribute("totalCovered"));
        // a stopped core that loads again hears the totals again
        player.stop();
        // The same PlayerApi object is loaded again, not a new one from the factory.
        player.load(new PlayerApi.PlaybackRequest(url(resource("media/video.mpd")).build()));
        idleUntil(() -> (Long) player.getAttribute("totalPlayed") > 15);
    }

    @Test
    public void eachReadyStateKeepsOneAnalyticsPing() {
        // A one-element array so the anonymous subclass can increment it.
        int[] pings = {0};
        // Built directly, without a PlayerApi, so only the monitor's own handling of ready states
        // is measured.
        VdoSessionMonitor monitor = new VdoSessionMonitor(context, new ExoPlayer.Builder(context).build(),
                DownloadDatabase.getInstance(context), new C1_2() {
            public PlaybackStats f() {
                pings[0]++;
                return super.f();
            }
        });
        // The attached item carries only a media id, so no duration is known.
        monitor.attachSession(new A_2.c_2().setMediaId("p1").a());
        // while the duration is unknown each ready state starts the tracking again
        monitor.g0(3);
        monitor.g0(3);
        // Five minutes of looper time lets any delayed work run; f must still have been called
        // exactly once.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(1, pings[0]);
        monitor.release();
    }

    private long saved(String mediaId) {
        Pair<String, ?> position = DownloadDatabase.getInstance(context).getResumePosition(mediaId);
        // -1 stands for no stored position, so callers can wait for a value above 0.
        return position == null ? -1 : Long.parseLong(position.first);
    }

    private static VdoInitParams clipFrom8s(String mediaId) {
        VdoInitParams clipped = url(resource("media/video.mpd")).setMediaId(mediaId).build();
        // Clipping from 8 s is set on the public fields after build, with no end time.
        clipped.enableClipping = true;
        clipped.startTime = 8000;
        return clipped;
    }

    @Test
    public void positionsAreSavedWithTheClipOffsetAndResumed() {
        // without a duration at setup the core clips nothing, so positions are saved unshifted
        PlayerApi unclipped = recorder.load(context, clipFrom8s("m2"), r -> { });
        // The first saved position being under 6000 shows it is the plain playback position,
        // without the 8000 ms offset.
        idleUntil(() -> saved("m2") > 0);
        assertTrue(saved("m2") < 6000);
        unclipped.stop();
        unclipped.release();
        // a clip from 8 s of 20 s: 5 s into it is 13 s of the media, past the clip's 12 s
        PlayerApi player = new Recorder().load(context, clipFrom8s("m1"), r -> r.metadata = "{\"duration\":20}");
        idleUntil(() -> saved("m1") > 0);
        player.stop();
        player.release();
        long saved = saved("m1");
        // 13000 within 999 ms: the 5 s played plus the 8000 ms clip start.
        assertEquals(13000, saved, 999);
        Recorder next = new Recorder();
        next.load(context, url(resource("media/video.mpd")).setMediaId("m1").enableAutoResume().build(), r -> { });
        // A plain auto-resume load of m1 must start at or after the saved media position.
        assertTrue(next.firstProgress() >= saved);
    }

    @Test
    public void sessionsReachTheAnalyticsPath() throws Exception {
        // Captured first so that every later host print is kept.
        Supplier<String> printed = Recorder.printed();
        ApiHost host = ApiHost.start(Recorder.mediaFolder(context), 0);
        // Points VideoApiClient at the local host so the player's requests reach it.
        VideoApiClient.setBaseUrl(host.baseUrl());
        VdoInitParams params = url(resource("media/video.mpd")).setMediaId("s1").build();
        PlayerApi player = recorder.load(context, params, r -> { });
        // Loaded into its own Recorder, so "ended" in recorder can only come from the first
        // player.
        PlayerApi second = new Recorder().load(context, params, r -> { });
        idleUntil(() -> player.getCurrentPosition() >= 2000);
        // A pause followed by a resume, so both "pause" and "play" get posted.
        player.pause();
        player.setPlayWhenReady(true);
        idleUntil(() -> recorder.has("ended") && second.getPlaybackState() == 4);
        player.stop();
        player.release();
        // The factory is released as well before the test waits for the "stop" print.
        recorder.factory.release();
        idleUntil(() -> printed.get().contains("\"stop\""));
        String all = printed.get();
        for (String part : new String[]{"\"play\"", "\"pause\"", "bufferingStart", "videoEnded",
                "videoCodec", "audioCodec", "1920x1080", "\"ttv\""}) {
            // Each fragment must appear somewhere in the output; the assertion message names the
            // one that is missing.
            assertTrue(part, all.contains(part));
        }
        // both players of the item share one session
        assertEquals(1, all.lines().filter(p -> p.startsWith("analytics: "))
                .map(p -> p.replaceAll(".*\"sessionId\":(\\d+).*", "$1")).distinct().count());
        second.stop();
        second.release();

        // the licence server refuses at L1, then, the code being in the retry list, at L3
        Recorder drm = new Recorder();
        // The host's /v1/license path is given as the licence URL, and the metadata lists 6004 as
        // a code to retry.
        PlayerApi refused = drm.load(context, new VdoInitParams.Builder().setAllowAdbDebugging(true)
                .setMediaUrl(resource("media/video.mpd"), host.baseUrl() + "/v1/license").build(),
                r -> r.metadata = "{\"retryErrorCodes\":[6004]}");
        idleUntil(() -> drm.error != null);
        // Once both attempts are refused, the reported error carries this message.
        assertEquals("The DRM licence could not be acquired", drm.error.errorMessage);
        // Exactly these two licence requests, in this order: one at L1, then the single retry at
        // L3.
        assertEquals(List.of("license: /v1/license securityLevel=L1", "license: /v1/license securityLevel=L3"),
                printed.get().lines().filter(l -> l.startsWith("license: ")).collect(Collectors.toList()));
        refused.stop();
        refused.release();
        drm.factory.release();
        // Waits for "Session Manager Error" to be printed before the next case starts.
        idleUntil(() -> printed.get().contains("Session Manager Error"));
        // what a core records reaches the session posted for its media
        Recorder otp = new Recorder();
        // Loads by OTP and playback info from OnlineSourcesTest instead of a media URL, for media
        // id vid1.
        PlayerApi third = otp.load(context, new VdoInitParams.Builder().setAllowAdbDebugging(true).setOtp("otp-1")
                .setPlaybackInfo(OnlineSourcesTest.playbackInfo("vid1")).build(), r -> { });
        idleUntil(() -> otp.has("loaded"));
        third.seekTo(5000);
        third.setPlaybackSpeed(1.5f);
        idleUntil(() -> {
            // Joins every printed line that names vid1, and waits until loaded, seek and
            // rateChange events are all among them.
            String vid1 = printed.get().lines().filter(p -> p.contains("\"mediaId\":\"vid1\"")).collect(Collectors.joining());
            return vid1.contains("\"loaded\"") && vid1.contains("\"seek\"") && vid1.contains("\"rateChange\"");
        });
        // The host is stopped last, after every case that posts to it.
        host.stop();
    }
}

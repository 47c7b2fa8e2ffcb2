/*
 * Robolectric tests that play media against a local ApiHost serving the test media folder and
 * check, through Recorder, what the player and its listeners report: tracks and metadata for OTP
 * and token loads, load errors, stored positions, caption and bitrate preferences, auto-resume,
 * cue points and error messages mapped from metadata. Before each test the host starts and
 * VideoApiClient is pointed at its base URL, so every metadata request reaches it; after each test
 * it stops. Every load allows ADB debugging and passes an empty callback.
 */
package app.vdo.player;

import static app.vdo.player.Recorder.idleUntil;
import static app.vdo.player.Recorder.mediaFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.h_2;
import api.VideoApiClient;
import apihost.ApiHost;

import java.util.Arrays;
import java.util.function.Supplier;

import model.TrackOption;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import params.VdoInitParams;
import prefs.PreferenceStore;
import storage.DownloadDatabase;

@RunWith(RobolectricTestRunner.class)
public class OnlineSourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private ApiHost host;

    @Before
    public void startHost() throws Exception {
        host = ApiHost.start(mediaFolder(context), 0);
        VideoApiClient.setBaseUrl(host.baseUrl());
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * Base64 of {"videoId": id} without line breaks, the form parseResumeKey decodes, so the id
     * also keys stored positions such as the 12000 saved for vid2.
     */
    static String playbackInfo(String videoId) {
        return Base64.encodeToString(("{\"videoId\":\"" + videoId + "\"}").getBytes(), Base64.NO_WRAP);
    }

    private PlayerApi play(VdoInitParams.Builder params) {
        return recorder.load(context, params.setAllowAdbDebugging(true).build(), r -> { });
    }

    private static VdoInitParams.Builder otp(String otp, String videoId) {
        return new VdoInitParams.Builder().setOtp(otp).setPlaybackInfo(playbackInfo(videoId));
    }

    /**
     * Type 2 tracks are video; gives the highest selected video bitrate, or 0 when no video track
     * is selected.
     */
    private static int maxSelectedVideoBitrate(PlayerApi player) {
        return Arrays.stream(player.getSelectedTracks()).filter(t -> t.type == 2)
                .mapToInt(t -> t.bitrate).max().orElse(0);
    }

    /**
     * OTP with playbackInfo and token with media id must both load vid1 to ready (state 3) with
     * its 6 tracks and metadata text; each load prints one "meta: " line carrying the custom
     * player id, two in all.
     */
    @Test
    public void otpAndTokenLoadTheVideoThatTheMetadataNames() {
        // one player at a time: the players' broadcasts reach each other
        Supplier<String> printed = Recorder.printed();
        for (VdoInitParams.Builder params : new VdoInitParams.Builder[]{otp("otp-1", "vid1"),
                new VdoInitParams.Builder().setToken("token-1").setMediaId("vid1")}) {
            PlayerApi player = play(params.setCustomPlayerId("p1"));
            idleUntil(() -> player.getPlaybackState() == 3);
            assertEquals(6, player.getAllTracks().length);
            assertEquals("River", player.getMediaInfo().title);
            assertEquals("A short film", player.getMediaInfo().description);
            // the metadata's default cap of 1300 kbps
            assertEquals(1200000, maxSelectedVideoBitrate(player));
            player.stop();
        }
        assertEquals(2, printed.get().lines().filter(l -> l.startsWith("meta: ") && l.contains("playerId=p1")).count());
    }

    /**
     * A rejected OTP ends in error 1221 with a message, and the player stays idle (state 1).
     */
    @Test
    public void wrongOtpIsALoadErrorAndNothingPlays() {
        PlayerApi player = play(otp("nope", "vid1"));
        idleUntil(() -> recorder.error != null);
        assertEquals(1221, recorder.error.errorCode);
        assertNotNull(recorder.error.errorMessage);
        assertEquals(1, player.getPlaybackState());
        // a manifest that the server does not have: the HTTP status reaches listeners
        Recorder missing = new Recorder();
        missing.load(context, new VdoInitParams.Builder().setMediaUrl(host.baseUrl() + "/nope.mpd", null)
                .setAllowAdbDebugging(true).build(), r -> { });
        idleUntil(() -> missing.error != null);
        assertEquals("loadError 2004", missing.events.get(missing.events.size() - 1));
        assertEquals(404, missing.error.httpStatusCode);
        // No API host listens on loopback port 1, so the metadata fetch itself fails, which
        // reports 1220 rather than 1221.
        VideoApiClient.setBaseUrl("http://127.0.0.1:1");
        Recorder unreachable = new Recorder();
        unreachable.load(context, otp("otp-1", "vid1").setAllowAdbDebugging(true).build(), r -> { });
        idleUntil(() -> unreachable.error != null);
        assertEquals(1220, unreachable.error.errorCode);
    }

    /**
     * The 12000 ms stored for vid2 makes playback start there, the "fr" preference picks the
     * French caption track, and a 450000 cap selects at most the 400000 rendition.
     */
    @Test
    public void licenceRulesResumeAndKeepCaptionsAndBitrate() {
        DownloadDatabase.getInstance(context).updatePosition("vid2", "12000");
        PreferenceStore.getInstance().setCaptionLanguage(context, "fr");
        PreferenceStore.getInstance().setMaxBitrate(context, 450000);
        PlayerApi player = play(otp("otp-2", "vid2"));
        assertTrue(recorder.firstProgress() >= 12000);
        assertEquals(400000, maxSelectedVideoBitrate(player));
        TrackOption caption = Arrays.stream(player.getSelectedTracks()).filter(t -> t.type == 3)
                .findFirst().get();
        assertEquals("fr", caption.language);
    }

    /**
     * A local position of 3000 is stored 20 ms before the auto-resume load, yet the first progress
     * must land within 999 of 14000, not at 3000.
     */
    @Test
    public void newerServerResumeMovesTheStart() throws Exception {
        DownloadDatabase.getInstance(context).updatePosition("vid3", "3000");
        Thread.sleep(20);
        play(otp("otp-3", "vid3").enableAutoResume());
        assertEquals(14000, recorder.firstProgress(), 999);
    }

    /**
     * vid1's metadata has two cue points and a message for 2004, so a broadcast playback exception
     * with that code reaches listeners with the mapped message in place of "HTTP 503".
     */
    @Test
    public void cuePointsAndMappedErrorMessagesReachListeners() {
        PlayerApi player = play(otp("otp-1", "vid1"));
        idleUntil(() -> recorder.has("cues 2"));
        Intent error = new Intent("action_vdo_playback_exception");
        error.putExtra("vdo_playback_exception", new h_2(2004, "HTTP 503", null));
        LocalBroadcastManager.getInstance(context).sendBroadcast(error);
        idleUntil(() -> recorder.error != null);
        assertEquals("error 2004", recorder.events.get(recorder.events.size() - 1));
        assertEquals("The video is on a break", recorder.error.errorMessage);
        // a later load without messages of its own shows the SDK's
        player.stop();
        Recorder next = new Recorder();
        next.load(context, new VdoInitParams.Builder().setMediaUrl(host.baseUrl() + "/video.mpd", null)
                .setAllowAdbDebugging(true).build(), r -> { });
        idleUntil(() -> next.has("loaded"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(error);
        idleUntil(() -> next.error != null);
        assertEquals("The server answered with an error status", next.error.errorMessage);
    }
}

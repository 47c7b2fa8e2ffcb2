/*
 * Drives PlayerApi players end to end under Robolectric. Each player is loaded through one shared
 * Recorder, which logs listener calls as text lines that the tests search by prefix. Every test
 * builds its parameters from media(), which points at a local DASH manifest and allows ADB
 * debugging so the ADB check does not stop the load. Each test then waits with idleUntil for a
 * playback state or a recorded event before asserting. Besides player getters, the tests check
 * what the player leaves in PreferenceStore, DownloadDatabase, local broadcasts and the ADB
 * setting's content observers.
 */
package app.vdo.player;

import static android.os.Looper.getMainLooper;
import static app.vdo.player.Recorder.idleUntil;
import static app.vdo.player.Recorder.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import captions.Caption;
import captions.CaptionCallback;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import model.TrackOption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import params.VdoInitParams;
import prefs.PreferenceStore;
import storage.DownloadDatabase;

@RunWith(RobolectricTestRunner.class)
public class PlayerCoreTest {
    /**
     * The Robolectric application; the player, the preferences and the database are all reached
     * through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every player loaded through load() reports into this one recorder, so has() matches events
     * from any player the test has loaded.
     */
    private final Recorder recorder = new Recorder();

    /**
     * setup edits the PlaybackRequest after it is built from params and before the player loads
     * it; this is how tests set metadata JSON or a caption language.
     */
    private PlayerApi load(VdoInitParams params, Consumer<PlayerApi.PlaybackRequest> setup) {
        return recorder.load(context, params, setup);
    }

    /**
     * A fresh builder on each call, so one test's options never leak into another's. The null
     * second argument leaves the licence URL unset.
     */
    private static VdoInitParams.Builder media() {
        return new VdoInitParams.Builder().setMediaUrl(resource("media/video.mpd"), null)
                .setAllowAdbDebugging(true);
    }

    /**
     * Metadata JSON with persistCaptionLanguage true and two caption tracks: en points at a
     * readable VTT file and fr at a URL with an unusable scheme. Tests turn persistence off with
     * replace("true", "false"), which relies on "true" appearing only once in the literal text.
     */
    private static final String CAPTIONS = "{\"license\":{\"persistCaptionLanguage\":true},"
            + "\"captions\":[{\"language\":\"en\",\"url\":\"" + resource("media/en.vtt") + "\"},"
            + "{\"language\":\"fr\",\"url\":\"bad:https://x\"}]}";

    /**
     * Returns the first selected track of the given type, or null when none is selected, as after
     * CAPTIONS_OFF.
     */
    private static TrackOption selectedOfType(PlayerApi player, int type) {
        return Arrays.stream(player.getSelectedTracks()).filter(t -> t.type == type).findFirst().orElse(null);
    }

    @Test
    public void mediaUrlLoadsPlaysAndEnds() {
        PlayerApi player = load(media().build(), r -> { });
        // State 3 alone is not enough here: the assertions below also need the loaded event to
        // have been recorded.
        idleUntil(() -> recorder.has("loaded") && player.getPlaybackState() == 3);
        // The trailing space pins the count to exactly six tracks, not 60 or more; the selected
        // count after it is not checked.
        assertTrue(recorder.has("tracks 6 "));
        // Matches onPlayerStateChanged(true, 3): playWhenReady set and state 3 reached.
        assertTrue(recorder.has("state true 3"));
        assertTrue(recorder.has("size 1920x1080"));
        // The manifest's 20 s in milliseconds, which must agree between the getter and
        // getMediaInfo.
        assertEquals(20000, player.getDuration());
        assertEquals(20000, player.getMediaInfo().duration);
        assertTrue(player.isPlaying());
        // After 3 s of play the engine has had time to buffer ahead, so the buffered position
        // should lead the current one.
        idleUntil(() -> player.getCurrentPosition() >= 3000);
        assertTrue(player.getBufferedPosition() > player.getCurrentPosition());
        // "progress " only proves that some onProgress call happened, while the duration must be
        // 20000.
        assertTrue(recorder.has("progress ") && recorder.has("duration 20000"));
        // The remaining 17 s must play out within idleUntil's bound of 1000 rounds of 50 ms looper
        // time each.
        idleUntil(() -> recorder.has("ended"));
        // State 4 is what the player reports once the ended event has been seen.
        assertEquals(4, player.getPlaybackState());
    }

    @Test
    public void seekPauseAndSpeedActOnTheEngine() {
        PlayerApi player = load(media().build(), r -> { });
        idleUntil(() -> player.getPlaybackState() == 3);
        // The position is checked without idling, so seekTo must take effect at once, within 100
        // ms.
        player.seekTo(10000);
        assertEquals(10000, player.getCurrentPosition(), 100);
        player.pause();
        assertFalse(player.isPlaying());
        // setPlayWhenReady(true) alone resumes after pause.
        player.setPlayWhenReady(true);
        assertTrue(player.isPlaying());
        // The new speed reaches both the listener and PreferenceStore asynchronously, so both are
        // awaited.
        player.setPlaybackSpeed(2F);
        idleUntil(() -> recorder.has("speed 2.0")
                && PreferenceStore.getInstance().getPlaybackSpeed(context) == 2F);
        assertEquals(2F, player.getPlaybackSpeed(), 0F);
        // Seeking after stop must not throw; the test has no assertion after it.
        player.stop();
        player.seekTo(0);
    }

    @Test
    public void tracksAreListedAndSelected() {
        // A captionLanguage set on the request selects the manifest's fr captions, with no
        // metadata given.
        PlayerApi player = load(media().build(), r -> r.captionLanguage = "fr");
        idleUntil(() -> player.getPlaybackState() == 3);
        assertEquals("fr", selectedOfType(player, 3).language);
        assertTrue(player.hasMultipleVideoTracks());
        // get() fails the test if no track is 720 pixels high.
        TrackOption hd = Arrays.stream(player.getAllTracks()).filter(t -> t.height == 720)
                .findFirst().get();
        player.selectTracks(new TrackOption[]{hd});
        // The hand-picked 720 track becomes the selected type 2 track, and the player then no
        // longer reports several video tracks.
        assertEquals(hd, selectedOfType(player, 2));
        assertFalse(player.hasMultipleVideoTracks());
        // Picking a track stores its bitrate as the maximum bitrate preference: 1250000 for this
        // manifest's 720 track.
        assertEquals(1250000, PreferenceStore.getInstance().getMaxBitrate(context));
        // VIDEO_AUTO brings back automatic video selection, and CAPTIONS_OFF leaves no type 3
        // track selected.
        player.selectTracks(new TrackOption[]{TrackOption.VIDEO_AUTO, TrackOption.CAPTIONS_OFF});
        assertTrue(player.hasMultipleVideoTracks());
        assertEquals(null, selectedOfType(player, 3));

        // the stored language wins when the licence keeps it; then the params, then the device
        PreferenceStore.getInstance().setCaptionLanguage(context, "fr");
        // The stored fr beats the params' en because CAPTIONS keeps persistCaptionLanguage true.
        PlayerApi stored = load(media().setPreferredCaptionsLanguage("en").build(), r -> r.metadata = CAPTIONS);
        // The stored and param languages are both fr here, so this case only shows that fr is
        // chosen with no caption metadata.
        PlayerApi byParams = load(media().setPreferredCaptionsLanguage("fr").build(), r -> { });
        // With persistence off and no param language, the expected en comes from the device.
        PlayerApi byDevice = load(media().build(), r -> r.metadata = CAPTIONS.replace("true", "false"));
        // All three load concurrently; each must be ready before any of them is asserted.
        idleUntil(() -> byDevice.getPlaybackState() == 3 && stored.getPlaybackState() == 3
                && byParams.getPlaybackState() == 3);
        assertEquals("fr", selectedOfType(stored, 3).language);
        assertEquals("fr", selectedOfType(byParams, 3).language);
        assertEquals("en", selectedOfType(byDevice, 3).language);

        // a load that does not start playing reports the bitrates of its video tracks
        List<Object> bitrates = new CopyOnWriteArrayList<>();
        // Collects the available_bitrate_set extra of each action_playback_data broadcast;
        // broadcasts without that extra are ignored.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                if (i.hasExtra("available_bitrate_set")) bitrates.add(i.getSerializableExtra("available_bitrate_set"));
            }
        }, new IntentFilter("action_playback_data"));
        VdoInitParams still = media().build();
        // autoplay is switched off directly on the built params.
        still.autoplay = false;
        PlayerApi paused = load(still, r -> { });
        // Passes as soon as any bitrate set arrives; its contents are not checked.
        idleUntil(() -> paused.getPlaybackState() == 3 && !bitrates.isEmpty());
    }

    /**
     * Runs a caption search and turns its result into one comparable string. Success gives the
     * match count, a space and the first match's text ("0 " when nothing matches); failure gives
     * the error's name.
     */
    private static String find(PlayerApi player, String query) {
        AtomicReference<String> result = new AtomicReference<>();
        player.findCaptions(query, new CaptionCallback() {
            public void onSuccess(List<Caption> captions) {
                result.set(captions.size() + " " + (captions.isEmpty() ? "" : captions.get(0).getText()));
            }

            public void onFailure(CaptionError error) {
                result.set(error.name());
            }
        });
        // The callback may arrive later through the looper, so idleUntil drives it; a search that
        // never answers fails with "timed out".
        idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void captionsAreSearchedInTheSelectedFile() {
        PlayerApi player = load(media().build(), r -> r.metadata = CAPTIONS);
        idleUntil(() -> player.getPlaybackState() == 3);
        // The search ignores case: "RIVER" finds the single en cue.
        assertEquals("1 The river runs north", find(player, "RIVER"));
        player.selectTracks(new TrackOption[]{TrackOption.CAPTIONS_OFF});
        // With captions switched off, the search fails instead of returning an empty list.
        assertEquals("CAPTION_NOT_SELECTED", find(player, "river"));
        // fr's caption URL has an unusable scheme, so searching it fails with INVALID_FILE_URL.
        PlayerApi fr = load(media().build(), r -> {
            r.metadata = CAPTIONS.replace("true", "false");
            r.captionLanguage = "fr";
        });
        // The en caption URL is swapped for the manifest, giving a file that can be read but not
        // parsed as captions.
        PlayerApi mpd = load(media().build(), r -> r.metadata = CAPTIONS.replace(resource("media/en.vtt"),
                resource("media/video.mpd")));
        // without captions in the metadata, the local manifest's own
        PlayerApi manifest = load(media().build(), r -> r.captionLanguage = "en");
        idleUntil(() -> fr.getPlaybackState() == 3 && mpd.getPlaybackState() == 3
                && manifest.getPlaybackState() == 3);
        assertEquals("1 The river runs north", find(manifest, "river"));
        assertEquals("INVALID_FILE_URL", find(fr, "bonjour"));
        assertEquals("UNABLE_TO_PARSE_CAPTION_FILE", find(mpd, "x"));
    }

    @Test
    public void storedPositionResumesAndSeekStoresIt() {
        DownloadDatabase db = DownloadDatabase.getInstance(context);
        // Positions are stored as strings of milliseconds.
        db.updatePosition("vid1", "12000");
        PlayerApi player = load(media().setMediaId("vid1").enableAutoResume().build(), r -> { });
        // The first onProgress is checked, within 999 ms, so later playback cannot hide a resume
        // that did not happen.
        assertEquals(12000, recorder.firstProgress(), 999);
        player.seekTo(7000);
        // Seeking writes the new position to the database, where it is read back as the pair's
        // first value.
        idleUntil(() -> "7000".equals(db.getResumePosition("vid1").first));
    }

    @Test
    public void adbOnReportsErrorInsteadOfPlaying() {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // ADB is on and debugging is disallowed, so the load must fail before it reaches loaded.
        PlayerApi player = load(media().setAllowAdbDebugging(false).build(), r -> { });
        idleUntil(() -> recorder.error != null);
        // The failure reports code 1202, and the player stays in state 1 without a loaded event.
        assertEquals(1202, recorder.error.errorCode);
        assertEquals(1, player.getPlaybackState());
        assertFalse(recorder.has("loaded"));
    }

    /**
     * Writes the setting, notifies observers of its URI, then idles the main looper so any
     * registered observer has run before the caller checks.
     */
    private void setAdb(int on) {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, on);
        context.getContentResolver().notifyChange(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), null);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void adbSwitchedOnDuringPlaybackReportsErrorAndStops() {
        setAdb(0);
        PlayerApi player = load(media().setAllowAdbDebugging(false).build(), r -> { });
        // Waits until playback actually runs, so the ADB change below happens during playback.
        idleUntil(player::isPlaying);
        setAdb(1);
        idleUntil(() -> recorder.error != null);
        assertEquals(1202, recorder.error.errorCode);
        // The reported error also stops playback.
        assertFalse(player.isPlaying());
        // Cleared so that a second report would be visible.
        recorder.error = null;
        // A second switch-on reports nothing, and no observer is left on ADB_ENABLED, so the
        // player stopped watching the setting after its first report.
        setAdb(1);
        assertEquals(null, recorder.error);
        assertTrue(shadowOf(context.getContentResolver())
                .getContentObservers(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED)).isEmpty());
    }
}

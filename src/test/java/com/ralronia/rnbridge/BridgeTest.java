/*
 * Robolectric tests that drive the React Native bridge through ReactHost, a driver fed text
 * commands such as view, prop, call, wait and drop, whose printed output is what most checks read.
 * run clears the shared byte buffer before each batch, so every returned string holds just that
 * batch's events and call answers. The tests cover the fragment behind each view, every embedInfo
 * source, props and TrackSelection or VdoPlayer module calls, playback-mode settings, TV key
 * events, picture-in-picture and the exported event names.
 */
package com.ralronia.rnbridge;

import static app.vdo.player.Recorder.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import app.vdo.player.AspectRatioFrameLayout;
import app.vdo.player.Recorder;
import example.ReactHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Shared source for every test that needs playback, so each one loads the same 20000 ms
     * manifest, as getDuration reports.
     */
    private static final String MEDIA = "prop embedInfo {\"mediaUrl\": \"" + resource("media/video.mpd") + "\"}";
    /**
     * Filled by an autoflushing PrintStream, so printed text is already in the buffer when run
     * reads it.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final ReactHost host = new ReactHost(activity, new PrintStream(bytes, true));

    /** Runs host actions and answers what they printed. */
    private String run(String... lines) throws Exception {
        bytes.reset();
        for (String line : lines) {
            host.run(line);
        }
        return bytes.toString();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Walks first children from the mounted view down to the aspect frame; each level on the way
     * must be a ViewGroup whose first child leads there, or the cast throws.
     */
    private AspectRatioFrameLayout frame() {
        View v = host.view();
        while (!(v instanceof AspectRatioFrameLayout)) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        return (AspectRatioFrameLayout) v;
    }

    @Test
    public void viewStartsItsFragmentAndPlayer() throws Exception {
        // The success event must appear within the 400 ms wait after mounting.
        assertTrue(run("view RCTVdoPlayerUIView", "wait 400").contains("event 1 onInitializationSuccess"));
        AspectRatioFrameLayout first = frame();
        ReactVdoPlayerUIView firstView = (ReactVdoPlayerUIView) host.view();
        // Mounting a second UI view and then dropping it leaves the first view's frame attached.
        run("view RCTVdoPlayerUIView", "wait 400", "drop", "wait 100");
        assertTrue(first.isAttachedToWindow());
        // unmounting the first view while a newer one plays removes the first one's fragment alone
        run("view RCTVdoPlayerView", "wait 400", MEDIA, "wait 1000");
        AspectRatioFrameLayout shown = frame();
        firstView.release();
        run("wait 100");
        assertFalse(first.isAttachedToWindow());
        assertTrue(shown.isAttachedToWindow());
        run("drop");
    }

    @Test
    public void embedInfoLoadsEachSource() throws Exception {
        // Points the host at the recorder's media folder before any view exists; the loop then
        // feeds three kinds of source into that one view.
        run("host " + Recorder.mediaFolder(activity), "view RCTVdoPlayerView", "wait 400");
        for (String source : new String[]{MEDIA,
                "prop embedInfo {\"otp\": \"otp-1\", \"playbackInfo\": \"eyJ2aWRlb0lkIjoidmlkMSJ9\"}",
                "prop embedInfo {\"token\": \"token-1\", \"mediaId\": \"vid1\"}"}) {
            // Seeking to 19000 in the 20000 ms media leaves about 1000 ms, inside the 1500 ms
            // wait, so onMediaEnded can be printed for each source.
            String out = run(source, "wait 1000", "prop seek 19000", "wait 1500");
            for (String event : new String[]{"onLoading", "onLoaded", "onTracksChanged", "onProgress",
                    "onPlayerStateChanged", "onMediaEnded"}) {
                // The source text plus the event name is the failure message, naming which pair
                // went missing.
                assertTrue(source + event, out.contains(event));
            }
        }
        // A path that does not resolve prints onLoadError with errorCode 2005 and a null mediaId.
        assertTrue(run("prop embedInfo {\"mediaUrl\": \"/nope.mpd\"}", "wait 500")
                .contains("onLoadError {\"mediaId\":null,\"errorCode\":2005"));
        // an otp without playbackInfo names no complete source
        assertTrue(run("prop embedInfo {\"otp\": \"otp-1\"}", "wait 500").contains("\"errorCode\":6101"));
    }

    @Test
    public void propsActOnThePlayer() throws Exception {
        run("view RCTVdoPlayerUIView", "prop resizeMode \"fixed_width\"", "prop aspectRatio 2", "wait 400");
        frame().measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // fixed_width keeps the 1000 width, and aspect ratio 2 gives 1000 / 2 = 500 for the
        // height, before any media is loaded.
        assertEquals(500, frame().getMeasuredHeight());
        run(MEDIA, "wait 1000");
        // All props go in one batch, and the call lines read the result back after a 200 ms wait;
        // each answer prints as the method name followed by a JSON array.
        String out = run("prop playWhenReady false", "prop playbackSpeed 2", "prop seek 5000", "prop fullscreen true",
                "prop videoQuality {\"type\": 2, \"height\": 720}",
                "prop captionLanguage {\"type\": 3, \"language\": \"fr\"}", "prop playbackProperties 1",
                "wait 200", "call TrackSelection.getSelectedVideoQuality",
                "call TrackSelection.getSelectedCaptionLanguage", "call TrackSelection.isAdaptive", "wait 100");
        assertTrue(out.contains("{\"playWhenReady\":false,\"playbackState\":3}"));
        assertTrue(out.contains("onPlaybackSpeedChanged {\"playbackSpeed\":2"));
        assertTrue(out.contains("onPlaybackProperties"));
        // The 720 height asked for comes back as index 1 among the video qualities.
        assertTrue(out.contains("getSelectedVideoQuality [{\"type\":2,\"index\":1"));
        // The regex lets other fields come before "language":"fr" inside the first object of the
        // answer.
        assertTrue(Pattern.compile("getSelectedCaptionLanguage \\[\\{[^}]*\"language\":\"fr\"").matcher(out).find());
        assertTrue(out.contains("isAdaptive [false]"));
        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // fullscreen true sets FLAG_FULLSCREEN on the activity window; backpressCalled in the next
        // batch clears it again.
        assertTrue((activity.getWindow().getAttributes().flags & fullscreen) != 0);
        out = run("prop backpressCalled 1", "prop disableCaptions 1", "prop adaptiveVideo 1", "wait 200",
                "call TrackSelection.getSelectedCaptionLanguage", "call TrackSelection.isAdaptive",
                "prop playWhenReady true", "wait 500");
        assertEquals(0, activity.getWindow().getAttributes().flags & fullscreen);
        // After disableCaptions the selected caption is answered as an empty object, and
        // adaptiveVideo makes isAdaptive true again.
        assertTrue(out.contains("getSelectedCaptionLanguage [{}]"));
        assertTrue(out.contains("isAdaptive [true]"));
        // 500 ms at speed 2 from the 5000 seek: past 5000 and up to 6000 when the tick ends the wait
        assertTrue(Pattern.compile("\"currentTime\":(?!5000\\.)(5\\d\\d\\d|6000)\\.").matcher(out).find());
    }

    @Test
    @Config(qualifiers = "television")
    public void keysReachTheControlsOnTv() throws Exception {
        // Under the television qualifier, the view is mounted and playing before the key prop is
        // sent.
        run("view RCTVdoPlayerUIView", "wait 400", MEDIA, "wait 1000");
        // Action 0 is KeyEvent.ACTION_DOWN and code 85 is KEYCODE_MEDIA_PLAY_PAUSE, so the playing
        // video pauses and playWhenReady false is printed.
        assertTrue(run("prop keyDownEvent {\"action\": 0, \"code\": 85}", "wait 100")
                .contains("{\"playWhenReady\":false"));
        // Sets the prop back to null once the check is done.
        run("prop keyDownEvent null");
    }

    @Test
    public void modulesAnswerForEachComponent() throws Exception {
        // Both components must answer the same module calls; each round drops its view at the end
        // before the next one mounts.
        for (String component : new String[]{"RCTVdoPlayerUIView", "RCTVdoPlayerView"}) {
            // a seek before the first load is dropped
            String played = run("view " + component, "wait 400", "prop seek 9000", "prop playbackSpeed 2", MEDIA, "wait 3000");
            String out = run("call TrackSelection.getCaptionLanguages", "call TrackSelection.getVideoQualities",
                    "call TrackSelection.getSelectedAudioQuality", "call TrackSelection.getSelectedCaptionLanguage",
                    "call TrackSelection.getSelectedVideoQuality", "call TrackSelection.isAdaptive",
                    "call TrackSelection.getDuration", "call VdoPlayer.getPlaybackPropertiesV2", "wait 100");
            assertTrue(out.contains("getCaptionLanguages [[{\"type\":3"));
            assertTrue(out.contains("getVideoQualities [[{\"type\":2"));
            assertTrue(out.contains("getSelectedAudioQuality [{\"type\":1"));
            assertTrue(out.contains("getSelectedCaptionLanguage [{}]"));
            assertTrue(out.contains("getSelectedVideoQuality [{\"type\":2"));
            assertTrue(out.contains("isAdaptive [true]"));
            assertTrue(out.contains("getDuration [{\"duration\":20000"));
            // the totals are the seconds played from 0, give or take the half second between samples
            Matcher position = Pattern.compile("(?s).*currentTime\":(\\d+)").matcher(played);
            Matcher totals = Pattern.compile("totalPlayed\":(\\d+),\"totalCovered\":(\\d+)").matcher(out);
            assertTrue(position.find() && totals.find());
            long last = Long.parseLong(position.group(1));
            long seconds = Long.parseLong(totals.group(1));
            assertEquals(seconds, Long.parseLong(totals.group(2)));
            // Integer division gives a one-second band: e.g. last 5800 allows seconds from 5300 /
            // 1000 = 5 to 6300 / 1000 = 6.
            assertTrue(seconds >= (last - 500) / 1000 && seconds <= (last + 500) / 1000);
            // a further load keeps the speed (2 s play past 2000) and adds its seconds to the totals
            // (and what played during the calls above)
            // (a video track chosen for one load is not chosen for the next)
            position = Pattern.compile("(?s).*currentTime\":(\\d+)").matcher(
                    run("prop videoQuality {\"type\": 2, \"height\": 720}", "wait 200", MEDIA, "wait 2000"));
            out = run("call VdoPlayer.getPlaybackPropertiesV2", "call TrackSelection.isAdaptive", "wait 100");
            assertTrue(out.contains("isAdaptive [true]"));
            totals = Pattern.compile("totalPlayed\":(\\d+)").matcher(out);
            assertTrue(position.find() && totals.find());
            last = Long.parseLong(position.group(1));
            long sum = Long.parseLong(totals.group(1));
            // With last at 2600 and seconds 5, sum must lie between 5 + 2 = 7 and 5 + 1 + 3 = 9.
            assertTrue(last > 2000 && sum >= seconds + (last - 500) / 1000 && sum <= seconds + 1 + (last + 500) / 1000);
            run("drop");
        }
    }

    @Test
    public void settingsDecideDetachAndDropAndTheBufferingGoal() throws Exception {
        // With continue_in_background, the properties read 2 s after the drop show no paused state
        // and non-zero totals, and bufferTime reads 3500 with the 3000 ms goal set here.
        String out = run("call VdoPlayerSettings.applySettings {\"vdoPlaybackModeAndroid\": \"continue_in_background\", \"bufferingGoalMs\": 3000}",
                "view RCTVdoPlayerUIView", "wait 400", MEDIA, "wait 1000", "drop", "wait 2000",
                "prop videoQuality {\"type\": 2, \"height\": 360}", "wait 100",
                "call VdoPlayer.getPlaybackPropertiesV2", "wait 100");
        // the choice resizes a fragment with no view: no throw, so it is stored as the next cap
        assertNotEquals(-1, PreferenceStore.getInstance().getMaxBitrate(activity));
        assertTrue(out.contains("\"bufferTime\":3500"));
        assertFalse(out.contains("\"playWhenReady\":false"));
        assertFalse(out.contains("{\"totalPlayed\":0"));
        out = run("call VdoPlayerSettings.applySettings {\"vdoPlaybackModeAndroid\": \"default\"}",
                "view RCTVdoPlayerUIView", "wait 400", MEDIA, "wait 1000", "drop", "wait 200",
                "call VdoPlayer.getPlaybackPropertiesV2", "wait 100");
        // In default mode the drop leaves the player paused and its totals at zero.
        assertTrue(out.contains("\"playWhenReady\":false"));
        assertTrue(out.contains("{\"totalPlayed\":0,\"totalCovered\":0}"));
    }

    @Test
    public void controlsPictureInPictureAndEventNames() throws Exception {
        run("view RCTVdoPlayerUIView", "wait 400");
        bytes.reset();
        frame().performClick();
        frame().performClick();
        // Two clicks on the frame toggle the controls, printing shown and then hidden as
        // consecutive lines.
        assertTrue(bytes.toString().contains("onControlsShown {}\nevent 1 onControlsHidden {}"));
        assertTrue(run("pip on").contains("onPictureInPictureModeChanged {\"isInPictureInPictureMode\":true}"));
        Map<String, Object> names = new ReactVdoPlayerViewManager().getExportedCustomDirectEventTypeConstants();
        // There is one exported entry per name in PlayerEventNames.all, each mapped to a
        // registrationName equal to its key.
        assertEquals(PlayerEventNames.all.length, names.size());
        assertEquals(Map.of("registrationName", "onControlsShown"), names.get("onControlsShown"));
    }
}

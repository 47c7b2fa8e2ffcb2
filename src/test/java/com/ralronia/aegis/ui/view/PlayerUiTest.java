/*
 * Robolectric tests that host VdoPlayerUIFragment in a bare AppCompatActivity and drive its player
 * through load, playback, resizing, back presses, key handling and release. host hands initialize
 * an anonymous listener that logs each callback as a string in init and keeps the player it is
 * given, then adds a Recorder to that player. Tests idle until the recorded strings show the state
 * they need, and last reads numeric events back from the recorder.
 */
package com.ralronia.aegis.ui.view;

import static app.vdo.player.Recorder.idleUntil;
import static app.vdo.player.Recorder.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.vdo.player.AspectRatioFrameLayout;
import app.vdo.player.PlayerApi;
import app.vdo.player.Recorder;
import com.ralronia.aegis.player.DefaultVdoPlayer;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.PlayerProvider;

import java.util.ArrayList;
import java.util.List;

import model.ErrorEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import params.VdoInitParams;
import resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class PlayerUiTest {
    private final Recorder recorder = new Recorder();
    /**
     * Callback log, e.g. "failure 6101" or "success true false"; the first test clears it after
     * the unhosted failure so the later equality checks see only the hosted run.
     */
    private final List<String> init = new ArrayList<>();
    private AppCompatActivity activity;
    private VdoPlayerUIFragment fragment;
    private VdoPlayer player;

    private final PlayerProvider.InitializationListener initListener = new PlayerProvider.InitializationListener() {
        public void onInitializationFailure(PlayerProvider provider, ErrorEvent error) {
            init.add("failure " + error.errorCode);
        }

        public void onPlayerReleased() {
            init.add("released");
        }

        public void onInitializationSuccess(PlayerProvider provider, VdoPlayer p, boolean wasRestored) {
            player = p;
            // Logs whether the provider is the fragment itself and the wasRestored flag, so a
            // fresh host gives "success true false".
            init.add("success " + (provider == fragment) + " " + wasRestored);
        }
    };

    /** Puts the fragment into an activity as the bridge does, and creates its player. */
    private void host(boolean showControls) {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(0x1234);
        activity.setContentView(container);
        fragment = new VdoPlayerUIFragment();
        Bundle args = new Bundle();
        args.putBoolean("showControls", showControls);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(0x1234, fragment, "player").commit();
        // Runs the replace at once so the fragment has its view before initialize; the line after
        // initialize uses player straight away, which works because the success callback has
        // already run when initialize returns.
        activity.getSupportFragmentManager().executePendingTransactions();
        fragment.initialize(initListener);
        player.addListener(recorder);
    }

    private void play() {
        player.load(new VdoInitParams.Builder().setMediaUrl(resource("media/video.mpd"), null)
                .setAllowAdbDebugging(true).build());
        // Both strings are needed: "loaded" alone does not mean the recorder has also seen the
        // "state true 3" event the tests start from.
        idleUntil(() -> recorder.has("loaded") && recorder.has("state true 3"));
    }

    private long last(String name) {
        List<String> e = recorder.events;
        for (int i = e.size() - 1; i >= 0; i--) {
            if (e.get(i).startsWith(name + " ")) {
                // Takes the text after the name and a space, e.g. "progress 2000" gives 2000; with
                // no match -1 is returned, so last("buffer") > last("progress") stays false until
                // both events exist.
                return Long.parseLong(e.get(i).substring(name.length() + 1));
            }
        }
        return -1;
    }

    private int[] measure(View view) {
        int exact = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        view.measure(exact, exact);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void initCreatesThePlayerWhichPlaysAndIsReleasedWithTheView() {
        // A fragment never added to an activity reports failure 6101 to the listener instead of
        // making a player.
        new VdoPlayerUIFragment().initialize(initListener);
        assertEquals(List.of("failure 6101"), init);
        init.clear();
        host(false);
        assertEquals(List.of("success true false"), init);
        play();
        assertEquals("loading", recorder.events.get(0));
        // indexOf gives -1 when the event is absent, so > 0 needs metadata to be present and not
        // the first event.
        assertTrue(recorder.events.indexOf("metadata") > 0);
        assertTrue(recorder.events.indexOf("metadata") < recorder.events.indexOf("loaded"));
        idleUntil(() -> last("progress") >= 2000 && last("buffer") > last("progress"));
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(List.of("success true false", "released"), init);
    }

    @Test
    public void frameFollowsTheVideoSizeAndBackPressLeavesFullScreenOnly() {
        host(true);
        AspectRatioFrameLayout frame = (AspectRatioFrameLayout) fragment.requireView();
        play();
        // Measured at 1000 by 1000, the frame reaches a height of 562 only after the video size is
        // known.
        idleUntil(() -> measure(frame)[1] == 562);
        assertFalse(fragment.onBackPressed());
        fragment.enterFullScreen();
        // The first press after enterFullScreen is consumed to leave full screen; the next one
        // finds nothing to leave.
        assertTrue(fragment.onBackPressed());
        assertFalse(fragment.onBackPressed());
    }

    @Test
    public void keysPauseSeekAndResume() {
        host(true);
        VdoPlayerControlView controls = fragment.requireView().findViewById(ViewIds.playerControlView);
        play();
        controls.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null);
        idleUntil(() -> recorder.has("state false 3"));
        // paused, only the keys move the position
        PlayerApi core = ((DefaultVdoPlayer) player).core();
        long before = core.getCurrentPosition();
        controls.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        // DPAD_RIGHT moves 10000 ms forward and MEDIA_REWIND 10000 ms back, so the pair returns to
        // the position read before.
        assertEquals(before + 10000, core.getCurrentPosition());
        controls.onKeyDown(KeyEvent.KEYCODE_MEDIA_REWIND, null);
        assertEquals(before, core.getCurrentPosition());
        controls.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        // The "state true 3" that play waited for precedes the pause, so only a newer one after
        // the newest "state false 3" proves the resume.
        idleUntil(() -> recorder.events.lastIndexOf("state true 3")
                > recorder.events.lastIndexOf("state false 3"));
    }
}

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
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.vdo.player.AspectRatioFrameLayout;
import app.vdo.player.Recorder;
import com.ralronia.aegis.player.ErrorDetails;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.a_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.ErrorEvent;
import model.TrackOption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import params.VdoInitParams;
import resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class PlayerUiTest {
    private final Recorder recorder = new Recorder();
    private final List<String> init = new ArrayList<>();
    private AppCompatActivity activity;
    private VdoPlayerUIFragment fragment;
    private VdoPlayer player;

    private final a_2.a_3 initListener = new a_2.a_3() {
        public void m(a_2 provider, ErrorEvent error) {
            init.add("m " + error.errorCode);
        }

        public void x() {
            init.add("x");
        }

        public void q(a_2 provider, VdoPlayer p, boolean wasRestored) {
            player = p;
            init.add("q " + (provider == fragment) + " " + wasRestored);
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
        fragment.M1(args);
        activity.X().r().o(0x1234, fragment, "player").h();
        activity.X().i0();
        fragment.i3(initListener);
        player.addListener(recorder);
    }

    private void play() {
        player.load(new VdoInitParams.Builder().setMediaUrl(resource("media/video.mpd"), null)
                .setAllowAdbDebugging(true).build());
        idleUntil(() -> recorder.has("loaded") && recorder.has("state true 3"));
    }

    private long last(String name) {
        List<String> e = recorder.events;
        for (int i = e.size() - 1; i >= 0; i--) {
            if (e.get(i).startsWith(name + " ")) {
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
        new VdoPlayerUIFragment().i3(initListener);
        assertEquals(List.of("m 6101"), init);
        init.clear();
        host(false);
        assertEquals(List.of("q true false"), init);
        play();
        assertEquals("loading", recorder.events.get(0));
        assertTrue(recorder.events.indexOf("metadata") < recorder.events.indexOf("loaded"));
        idleUntil(() -> last("progress") >= 2000 && last("buffer") > last("progress"));
        activity.X().r().m(fragment).h();
        activity.X().i0();
        assertEquals(List.of("q true false", "x"), init);
    }

    @Test
    public void playerMembersActThroughTheCore() {
        host(false);
        play();
        assertEquals(20000, player.getDuration());
        assertTrue(player.getMediaInfo() != null);
        assertEquals(recorder.tracks.length, player.getAllTracks().length);
        assertTrue(player.hasMultipleVideoTracks());
        TrackOption hd = Arrays.stream(player.getAllTracks()).filter(t -> t.height == 720)
                .findFirst().get();
        player.selectTracks(new TrackOption[]{hd});
        assertTrue(Arrays.asList(player.getSelectedTracks()).contains(hd));
        assertFalse(player.hasMultipleVideoTracks());
        player.setPlaybackSpeed(2F);
        player.seekTo(12000);
        idleUntil(() -> recorder.has("speed 2.0") && last("progress") >= 12000);
        player.setPlayWhenReady(false);
        idleUntil(() -> recorder.has("state false 3"));
        assertTrue(player.getAttribute("totalPlayed") instanceof Long);
        player.stop();
        assertEquals(null, player.getMediaInfo());
    }

    @Test
    public void frameFollowsRatioResizeModeVideoSizeAndFullScreen() {
        host(true);
        AspectRatioFrameLayout frame = (AspectRatioFrameLayout) fragment.H1();
        fragment.x3(2F);
        assertEquals(500, measure(frame)[1]);
        fragment.A3(3);
        assertEquals(1000, measure(frame)[1]);
        fragment.A3(0);
        play();
        idleUntil(() -> measure(frame)[1] == 562);

        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        assertFalse(fragment.y3());
        fragment.Z2();
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        assertTrue(fragment.y3());
        assertEquals(0, activity.getWindow().getAttributes().flags & flags);
        assertFalse(fragment.y3());
        fragment.Z2();
        fragment.a3();
        assertEquals(0, activity.getWindow().getAttributes().flags & flags);
    }

    @Test
    public void controlsToggleOnTouchAndTakeKeys() {
        assertTrue(new VdoPlayerControlView(RuntimeEnvironment.getApplication()).e1());
        host(true);
        List<Boolean> shown = new ArrayList<>();
        fragment.z3(isShown -> shown.add(isShown));
        VdoPlayerControlView controls = fragment.H1().findViewById(ViewIds.playerControlView);
        assertFalse(controls.e1());
        fragment.H1().performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        fragment.H1().performClick();
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(List.of(true, false), shown);

        play();
        controls.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null);
        idleUntil(() -> recorder.has("state false 3"));
        controls.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        idleUntil(() -> recorder.events.lastIndexOf("state true 3")
                > recorder.events.lastIndexOf("state false 3"));
        long before = last("progress");
        controls.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        idleUntil(() -> last("progress") >= before + 10000);
        controls.onKeyDown(KeyEvent.KEYCODE_MEDIA_REWIND, null);
        idleUntil(() -> last("progress") < before + 5000);
    }

    @Test
    public void appliedSettingsAreKeptAndSetTheBufferingGoal() {
        new ErrorDetails.Builder().setPlaybackMode(ErrorDetails.PlaybackMode.CONTINUE_IN_BACKGROUND)
                .setBufferingGoalMs(3000).build().applyTo(RuntimeEnvironment.getApplication());
        host(false);
        assertEquals(ErrorDetails.PlaybackMode.CONTINUE_IN_BACKGROUND,
                ErrorDetails.applied(activity).playbackMode);
        play();
        idleUntil(() -> last("progress") >= 1000);
        assertEquals(3000, last("buffer") - last("progress"), 600);
    }
}

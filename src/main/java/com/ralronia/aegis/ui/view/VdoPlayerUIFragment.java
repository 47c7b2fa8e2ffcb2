package com.ralronia.aegis.ui.view;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.vdo.player.AspectRatioFrameLayout;
import app.vdo.player.PlayerApi;
import app.vdo.player.PlayerFactory;
import app.vdo.player.ShutterSurfaceLayout;
import com.ralronia.aegis.player.DefaultVdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSettings;
import com.ralronia.aegis.player.PlayerProvider;
import listener.VisibilityListener;
import metadata.ErrorCodes;
import model.ErrorEvent;
import resources.ViewIds;
import util.VdoLog;

/**
 * The player as a fragment: a video frame sized to the video's aspect ratio, optional controls
 * (argument {@code showControls}), the player over the frame's surface, and full screen.
 */
public class VdoPlayerUIFragment extends Fragment implements PlayerProvider {
    private static final String TAG = "VdoPlayerUIFragment";

    private AspectRatioFrameLayout frame;
    private ShutterSurfaceLayout surface;
    private VdoPlayerControlView controls;
    private DefaultVdoPlayer player;
    private InitializationListener initListener;
    private boolean fullScreen;
    private float aspectRatio;
    private final PlayerApi.VideoSizeListener sizeListener =
            (width, height, pixelRatio) -> setAspectRatio(width * pixelRatio / height);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frame = new AspectRatioFrameLayout(getContext());
        frame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        frame.setAspectRatio(aspectRatio);
        surface = new ShutterSurfaceLayout(getContext(), null);
        frame.addView(surface);
        if (getArguments() != null && getArguments().getBoolean("showControls")) {
            controls = new VdoPlayerControlView(getContext());
            controls.setId(ViewIds.playerControlView);
            frame.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            frame.setOnClickListener(v -> controls.toggle());
        }
        return frame;
    }

    /** Creates the player over the frame's surface; fails while the fragment has no view. */
    @Override
    public void initialize(InitializationListener listener) {
        initListener = listener;
        if (player == null && surface != null) {
            try {
                player = new DefaultVdoPlayer(
                        new PlayerFactory(getContext(), surface.surfaceView), sizeListener);
                if (controls != null) {
                    controls.setPlayer(player);
                }
            } catch (RuntimeException e) {
                VdoLog.e(TAG, "player not created: " + e);
            }
        }
        if (player == null) {
            listener.onInitializationFailure(this, new ErrorEvent(6101, ErrorCodes.getMessage(6101), -1));
        } else {
            listener.onInitializationSuccess(this, player, false);
        }
    }

    /** Sets how the video fills the frame: AspectRatioFrameLayout's resize modes. */
    public void setResizeMode(int resizeMode) {
        if (frame != null) {
            frame.setResizeMode(resizeMode);
        }
    }

    /** Sets the frame's aspect ratio (width / height) until the video gives its own. */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        if (frame != null) {
            frame.setAspectRatio(aspectRatio);
        }
    }

    public void setControlsVisibilityListener(VisibilityListener listener) {
        if (controls != null) {
            controls.setVisibilityListener(listener);
        }
    }

    /** Back pressed: leaves full screen when in it, and returns whether it did. */
    public boolean onBackPressed() {
        if (!fullScreen) {
            return false;
        }
        exitFullScreen();
        return true;
    }

    /** Enters full screen: the activity's window hides the status bar. */
    public void enterFullScreen() {
        setFullScreen(true);
    }

    /** Leaves full screen. */
    public void exitFullScreen() {
        setFullScreen(false);
    }

    private void setFullScreen(boolean on) {
        if (getActivity() == null) {
            return;
        }
        fullScreen = on;
        if (on) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Releases the player with the view, and tells the init listener it is gone; in the playback
     * mode that continues in the background, the player plays on.
     */
    @Override
    public void onDestroyView() {
        if (player != null && VdoPlayerSettings.applied(getContext()).playbackMode
                == VdoPlayerSettings.PlaybackMode.DEFAULT) {
            player.release();
            player = null;
            initListener.onPlayerReleased();
        }
        frame = null;
        surface = null;
        controls = null;
    }
}

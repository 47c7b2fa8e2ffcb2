package com.ralronia.aegis.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralronia.aegis.player.DefaultVdoPlayer;
import listener.VisibilityListener;

/**
 * The player controls: a play/pause button (a word, for want of art) that shows and hides on a
 * touch of the player, and the keys for play/pause and seeking.
 */
public class VdoPlayerControlView extends LinearLayout {
    private static final long SEEK_STEP_MS = 10000;

    private final Button playPause;
    private DefaultVdoPlayer player;
    private VisibilityListener visibilityListener;

    public VdoPlayerControlView(Context context) {
        super(context);
        setBackgroundColor(0x80000000);
        playPause = new Button(context);
        playPause.setTextColor(Color.WHITE);
        playPause.setOnClickListener(v -> {
            if (!isDisabled()) {
                togglePlayback();
            }
        });
        addView(playPause);
        setVisibility(GONE);
    }

    void setPlayer(DefaultVdoPlayer player) {
        this.player = player;
        updatePlayPause();
    }

    void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    /** Shows the controls when hidden and hides them when shown, telling the listener. */
    void toggle() {
        boolean shown = getVisibility() != VISIBLE;
        setVisibility(shown ? VISIBLE : GONE);
        updatePlayPause();
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(shown);
        }
    }

    /** Whether the controls take no keys now: no player is attached yet. */
    public boolean isDisabled() {
        return player == null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isDisabled()) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                togglePlayback();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                player.seekTo(player.core().getCurrentPosition() + SEEK_STEP_MS);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                player.seekTo(Math.max(0, player.core().getCurrentPosition() - SEEK_STEP_MS));
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void togglePlayback() {
        player.setPlayWhenReady(!player.core().isPlaying());
        updatePlayPause();
    }

    private void updatePlayPause() {
        playPause.setText(player != null && player.core().isPlaying() ? "Pause" : "Play");
    }
}

package app.vdo.player;

import android.content.Context;
import android.view.SurfaceView;

import androidx.media3.exoplayer.ExoPlayer;

import analytics.AnalyticsLogger;

/**
 * Creates the player core: the media engine and the player over it.
 */
public final class PlayerFactory {
    private PlayerFactory() {
    }

    public static PlayerApi create(Context context, SurfaceView surfaceView) {
        ExoPlayer engine = new ExoPlayer.Builder(context).build();
        return new VdoMediaPlayer(context, engine, surfaceView, new AnalyticsLogger(0, null, false));
    }
}

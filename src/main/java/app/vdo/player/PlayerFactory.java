package app.vdo.player;

import android.content.Context;
import android.view.SurfaceView;

import androidx.media3.exoplayer.ExoPlayer;

import analytics.AnalyticsLogger;
import h0.C1_2;
import storage.DownloadDatabase;

/**
 * Creates the player core: the media engine, the session monitor that watches it, and the
 * player over both.
 */
public final class PlayerFactory {
    private PlayerFactory() {
    }

    public static PlayerApi create(Context context, SurfaceView surfaceView) {
        // The buffering goal is the one the app's player settings keep.
        ExoPlayer engine = new ExoPlayer.Builder(context).setBufferGoalMs(
                com.ralronia.aegis.player.ErrorDetails.applied(context).bufferingGoalMs).build();
        VdoSessionMonitor monitor = new VdoSessionMonitor(context, engine,
                DownloadDatabase.getInstance(context), new C1_2());
        engine.D(monitor);
        engine.f(monitor);
        return new VdoMediaPlayer(context, engine, surfaceView, new AnalyticsLogger(0, null, false),
                monitor);
    }
}

package app.vdo.player;

import android.content.Context;
import android.view.SurfaceView;

import androidx.media3.exoplayer.ExoPlayer;

import com.ralronia.aegis.player.VdoPlayerSettings;

import X.b0_2;
import h0.C1_2;
import storage.DownloadDatabase;

/**
 * The media engine and the session monitor that watches it, for the life of one player, and a
 * new player core over both for each load.
 */
public final class PlayerFactory {
    private final Context context;
    private final SurfaceView surfaceView;
    private final ExoPlayer engine;
    private final VdoSessionMonitor monitor;

    public PlayerFactory(Context context, SurfaceView surfaceView) {
        this.context = context;
        this.surfaceView = surfaceView;
        // The buffering goal is the one the app's player settings keep.
        engine = new ExoPlayer.Builder(context).setBufferGoalMs(
                VdoPlayerSettings.applied(context).bufferingGoalMs).build();
        monitor = new VdoSessionMonitor(context, engine,
                DownloadDatabase.getInstance(context), new C1_2());
        engine.D(monitor);
        engine.f(monitor);
    }

    /**
     * A new core over the engine; what it records goes into the monitor's session. Each load
     * starts from the track selection parameters of a new engine.
     */
    public PlayerApi get() {
        engine.b0(b0_2.DEFAULT);
        return new VdoMediaPlayer(context, engine, surfaceView, monitor.coreAnalytics);
    }

    /** Releases the monitor and the engine, once their last core is released. */
    public void release() {
        monitor.release();
        monitor.clearReferences();
        engine.release();
    }
}

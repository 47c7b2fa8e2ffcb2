// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package h0;

import android.os.SystemClock;

/** Playback stats collector. */
public class C1_2 implements b_2 {
    private long playTimeMs;
    private int rebufferCount;
    private long rebufferTimeMs;
    private boolean wasReady;
    private long playingSinceMs = -1;
    private long rebufferSinceMs = -1;

    public PlaybackStats f() {
        long now = SystemClock.elapsedRealtime();
        return new PlaybackStats(
                playTimeMs + (playingSinceMs < 0 ? 0 : now - playingSinceMs),
                rebufferCount,
                rebufferTimeMs + (rebufferSinceMs < 0 ? 0 : now - rebufferSinceMs));
    }

    @Override
    public void onPlaybackStateChanged(b_2.a_2 t, int state) {
        if (rebufferSinceMs >= 0) {
            rebufferTimeMs += t.realtimeMs - rebufferSinceMs;
            rebufferSinceMs = -1;
        }
        if (state == 2 && wasReady) {
            rebufferCount++;
            rebufferSinceMs = t.realtimeMs;
        }
        if (state == 3 || state == 1) {
            wasReady = state == 3; // a new prepare after idle is no rebuffer
        }
    }

    @Override
    public void onIsPlayingChanged(b_2.a_2 t, boolean isPlaying) {
        if (isPlaying && playingSinceMs < 0) {
            playingSinceMs = t.realtimeMs;
        } else if (!isPlaying && playingSinceMs >= 0) {
            playTimeMs += t.realtimeMs - playingSinceMs;
            playingSinceMs = -1;
        }
    }

    /** Callback for finished playbacks (the stand-in calls none). */
    public interface a_2 {
    }
}

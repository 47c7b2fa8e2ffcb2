// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package androidx.media3.exoplayer;

import android.content.Context;

/** Player with analytics listeners. */
public interface ExoPlayer extends X.M_2 {
    void f(h0.b_2 listener);

    /** Format of the shown video track, or null. */
    X.u_2 b();

    void release();

    /** Builds the stand-in player. */
    final class Builder {
        private long bufferGoalMs = 50000;

        public Builder(Context context) {
        }

        public Builder setBufferGoalMs(long ms) {
            bufferGoalMs = ms;
            return this;
        }

        public ExoPlayer build() {
            return new StandInPlayer(bufferGoalMs);
        }
    }
}

// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package h0;

import java.io.IOException;

/** Analytics listener. */
public interface b_2 {
    default void D0(a_2 t) {}
    default void J(a_2 t, v0.y_2 info, v0.B_2 data) {}
    default void S0(a_2 t, v0.y_2 info, v0.B_2 data) {}
    default void v0(a_2 t, v0.y_2 info, v0.B_2 data, IOException error, boolean wasCanceled) {}
    default void H0(a_2 t, v0.y_2 info, v0.B_2 data) {}
    default void Z0(a_2 t) {}
    default void n0(a_2 t) {}
    default void N(a_2 t, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}
    default void s0(a_2 t, Exception error) {}
    default void o1(a_2 t) {}
    default void d0(a_2 t, B1_2 attributes) {}
    default void z0(a_2 t, int state) {}
    default void h1(a_2 t, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}
    default void onPlaybackStateChanged(a_2 t, int state) {}
    default void onIsPlayingChanged(a_2 t, boolean isPlaying) {}

    /** Event time. */
    final class a_2 {
        public final long realtimeMs;

        public a_2(long realtimeMs) {
            this.realtimeMs = realtimeMs;
        }
    }
}

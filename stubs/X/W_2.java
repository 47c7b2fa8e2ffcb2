// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package X;

/** Timeline. */
public final class W_2 {
    public final long durationMs;

    public W_2(long durationMs) {
        this.durationMs = durationMs;
    }
}

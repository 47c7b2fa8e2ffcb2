// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package h0;

/** Playback stats so far. */
public final class PlaybackStats {
    public final long totalPlayTimeMs;
    public final int totalRebufferCount;
    public final long totalRebufferTimeMs;

    public PlaybackStats(long totalPlayTimeMs, int totalRebufferCount, long totalRebufferTimeMs) {
        this.totalPlayTimeMs = totalPlayTimeMs;
        this.totalRebufferCount = totalRebufferCount;
        this.totalRebufferTimeMs = totalRebufferTimeMs;
    }
}

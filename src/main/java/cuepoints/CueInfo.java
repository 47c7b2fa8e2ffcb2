package cuepoints;

/**
 * A cue point of the video: a time and what it marks.
 */
public class CueInfo {
    public final long timeMs;
    public final String text;

    public CueInfo(long timeMs, String text) {
        this.timeMs = timeMs;
        this.text = text;
    }
}

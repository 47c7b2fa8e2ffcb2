/*
 * An immutable caption holding its start and end times in milliseconds and its text; the copy
 * constructor repeats another caption's three values. SubtitleParser builds these, one for each
 * cue block.
 */
package captions;

/**
 * One timed caption: start and end in milliseconds, and its text.
 */
public class Caption {
    private final long startMs;
    private final long endMs;
    private final String text;

    public Caption(long startMs, long endMs, String text) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.text = text;
    }

    public Caption(Caption other) {
        this(other.startMs, other.endMs, other.text);
    }

    public String getText() {
        return text;
    }

    public long getStartTime() {
        return startMs;
    }

    public long getEndTime() {
        return endMs;
    }
}

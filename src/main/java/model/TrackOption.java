/*
 * Value object for one track the player can select. Equality covers all nine fields, so tracks
 * compare by content and can serve as keys in hash sets or maps. Two constants stand for choices
 * that are not real tracks: captions off and automatic video selection.
 */
package model;

import java.util.Objects;

/**
 * One selectable track: its type (1 audio, 2 video, 3 text), where it sits in the player's track
 * groups, and what it is.
 */
public class TrackOption {
    /** Turns captions off when selected. */
    public static final TrackOption CAPTIONS_OFF = new TrackOption(-1, "", 3, 0, "off", null, 0, 0, null);
    /** Lets the player choose the video track again. */
    public static final TrackOption VIDEO_AUTO = new TrackOption(-1, "", 2, 0, "auto", null, 0, 0, null);

    /**
     * Position of the track within its group as stored; the download code turns it into a list
     * index through VdoLog.trackIndexOf. Both constants use -1.
     */
    public final int index;
    /**
     * Id of the track group; for downloads it is matched against an AdaptationSet's id, or against
     * the set's position when the set has no id.
     */
    public final String groupId;
    public final int type;
    public final int bitrate;
    public final String label;
    public final String codec;
    public final int width;
    public final int height;
    public final String language;

    public TrackOption(int index, String groupId, int type, int bitrate, String label, String codec,
            int width, int height, String language) {
        this.index = index;
        this.groupId = groupId;
        this.type = type;
        this.bitrate = bitrate;
        this.label = label;
        this.codec = codec;
        this.width = width;
        this.height = height;
        this.language = language;
    }

    /**
     * Compares every field, so a track rebuilt with the same values equals the original, and
     * CAPTIONS_OFF differs from VIDEO_AUTO only in type and label.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TrackOption)) {
            return false;
        }
        TrackOption t = (TrackOption) o;
        return index == t.index && type == t.type && bitrate == t.bitrate && width == t.width
                && height == t.height && Objects.equals(groupId, t.groupId)
                && Objects.equals(label, t.label) && Objects.equals(codec, t.codec)
                && Objects.equals(language, t.language);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps the two consistent.
        return Objects.hash(index, groupId, type, bitrate, label, codec, width, height, language);
    }

    @Override
    public String toString() {
        return "TrackOption{type=" + type + ", label=" + label + ", bitrate=" + bitrate + ", "
                + width + "x" + height + ", language=" + language + "}";
    }
}

package model;

/**
 * What is known of the loaded media: its id, title, description, duration and tracks.
 */
public class MediaInfo {
    public final String mediaId;
    public final String title;
    public final String description;
    public final long duration;
    public final TrackOption[] tracks;

    public MediaInfo(String mediaId, String title, String description, long duration,
            TrackOption[] tracks) {
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.duration = duration;
        this.tracks = tracks;
    }
}

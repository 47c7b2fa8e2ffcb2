package storage;

import model.MediaInfo;
import model.TrackOption;

/**
 * A media to download: its info and tracks, its manifest URL, its licence URL, the playbackInfo
 * naming it and extras (JSON; a "token" there makes the manifest URL come from the API host).
 */
public class DownloadSourceInfo extends MediaInfo {
    public final String url;
    public final String licenseUrl;
    public final String playbackInfo;
    public final String extras;

    public DownloadSourceInfo(String mediaId, String title, String description, long duration,
            TrackOption[] tracks, String url, String licenseUrl, String playbackInfo,
            String extras) {
        super(mediaId, title, description, duration, tracks);
        this.url = url;
        this.licenseUrl = licenseUrl;
        this.playbackInfo = playbackInfo;
        this.extras = extras;
    }
}

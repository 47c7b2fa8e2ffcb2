package media;

/**
 * What the session monitor needs to know of a playing item: whether it is a download (and its
 * key), and the clip offset to add to saved positions.
 */
public class SessionInfo {
    private final boolean downloaded;
    private final String downloadKey;
    private final PlaybackParams playbackParams;

    public SessionInfo(boolean downloaded, String downloadKey, PlaybackParams playbackParams) {
        this.downloaded = downloaded;
        this.downloadKey = downloadKey;
        this.playbackParams = playbackParams;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public String getDownloadKey() {
        return downloadKey;
    }

    public PlaybackParams getPlaybackParams() {
        return playbackParams;
    }

    /**
     * Where a clipped item starts within the media.
     */
    public static class PlaybackParams {
        public final boolean useStartOffset;
        public final long startOffset;

        public PlaybackParams(boolean useStartOffset, long startOffset) {
            this.useStartOffset = useStartOffset;
            this.startOffset = startOffset;
        }
    }
}

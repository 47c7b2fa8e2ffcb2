package vdo.download;

import model.MediaInfo;

/**
 * What to download: a media and the positions of the chosen tracks in its track list.
 */
public final class DownloadRequest {
    public final Selection selection;

    public DownloadRequest(Selection selection) {
        this.selection = selection;
    }

    /** The media (a {@link storage.DownloadSourceInfo}) and its chosen tracks. */
    public static final class Selection {
        public final MediaInfo mediaInfo;
        public final int[] trackIndices;

        public Selection(MediaInfo mediaInfo, int... trackIndices) {
            this.mediaInfo = mediaInfo;
            this.trackIndices = trackIndices;
        }
    }
}

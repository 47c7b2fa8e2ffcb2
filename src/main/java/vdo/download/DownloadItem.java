package vdo.download;

import model.TrackOption;
import storage.DownloadSourceInfo;

/**
 * One download as the manager reports it: its source, its tracks (details), its status (0 queued,
 * 1 paused, 2 downloading, 5 completed, 6 failed) and its progress in bytes and percent.
 */
public final class DownloadItem {
    public final DownloadSourceInfo source;
    public final TrackOption[] details;
    public final int status;
    public final long totalSize;
    public final long downloadedSize;
    public final int progress;
    /** ms since the epoch, when the download was added */
    public final long startTime;
    /** 1 when the app paused the download, else 0 */
    public final int stopReason;
    /** what made the download fail, or null */
    public final String failureReason;
    /** set on the copies that pause and resume report: the media was among the completed ones */
    public final boolean foundCompleted;

    private DownloadItem(DownloadSourceInfo source, TrackOption[] details, int status,
            long totalSize, long downloadedSize, int progress, long startTime, int stopReason,
            String failureReason, boolean foundCompleted) {
        this.source = source;
        this.details = details;
        this.status = status;
        this.totalSize = totalSize;
        this.downloadedSize = downloadedSize;
        this.progress = progress;
        this.startTime = startTime;
        this.stopReason = stopReason;
        this.failureReason = failureReason;
        this.foundCompleted = foundCompleted;
    }

    public static DownloadItem withStatus(DownloadSourceInfo source, TrackOption[] details,
            int status, long totalSize, long downloadedSize, int progress, long startTime,
            int stopReason, String failureReason, boolean foundCompleted) {
        return new DownloadItem(source, details, status, totalSize, downloadedSize, progress,
                startTime, stopReason, failureReason, foundCompleted);
    }

    /** A running download's item: downloading, or completed when it was found so. */
    public static DownloadItem create(DownloadSourceInfo source, TrackOption[] details,
            long totalSize, long downloadedSize, int progress, long startTime, int stopReason,
            String failureReason, boolean foundCompleted) {
        return withStatus(source, details, foundCompleted ? 5 : 2, totalSize, downloadedSize,
                progress, startTime, stopReason, failureReason, foundCompleted);
    }
}

// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package v0;

import android.net.Uri;

/** Load event info. */
public final class y_2 {
    public final Uri uri;
    public final long bytesLoaded;
    public final long loadDurationMs;

    public y_2(Uri uri, long bytesLoaded, long loadDurationMs) {
        this.uri = uri;
        this.bytesLoaded = bytesLoaded;
        this.loadDurationMs = loadDurationMs;
    }
}

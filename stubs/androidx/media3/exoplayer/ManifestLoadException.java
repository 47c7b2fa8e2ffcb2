// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package androidx.media3.exoplayer;

import java.io.IOException;

/** Manifest load or parse failure with the player error code to report and the HTTP status (or -1). */
public final class ManifestLoadException extends IOException {
    final int errorCode;
    public final int responseCode;

    ManifestLoadException(int errorCode, String message, Throwable cause) {
        this(errorCode, -1, message, cause);
    }

    ManifestLoadException(int errorCode, int responseCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.responseCode = responseCode;
    }
}

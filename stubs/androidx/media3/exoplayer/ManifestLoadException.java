// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package androidx.media3.exoplayer;

import java.io.IOException;

/** Manifest load or parse failure with the player error code to report. */
final class ManifestLoadException extends IOException {
    final int errorCode;

    ManifestLoadException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}

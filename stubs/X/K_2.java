// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package X;

/** Playback error. */
public class K_2 extends Exception {
    public final int errorCode;

    public K_2(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}

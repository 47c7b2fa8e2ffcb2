// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package androidx.media3.exoplayer;

/** Player error. */
public class h_2 extends X.K_2 {
    public h_2(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}

// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package m0;

/** DRM session error with a reason. */
public class U_2 extends Exception {
    public final int h;

    public U_2(int reason) {
        super("DRM error " + reason);
        this.h = reason;
    }
}

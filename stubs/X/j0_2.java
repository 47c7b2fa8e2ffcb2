// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package X;

/** Video size. */
public final class j0_2 {
    public static final j0_2 e = new j0_2(0, 0, 1f);
    public final int a;
    public final int b;
    public final float d;

    public j0_2(int width, int height, float pixelRatio) {
        a = width;
        b = height;
        d = pixelRatio;
    }
}

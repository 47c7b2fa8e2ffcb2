// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package X;

/** Playback parameters: a is the speed (the pitch is not kept). */
public final class L_2 {
    public static final L_2 d = new L_2(1f, 1f);
    public final float a;

    public L_2(float speed, float pitch) {
        this.a = speed;
    }
}

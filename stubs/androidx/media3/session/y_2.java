// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package androidx.media3.session;

/** Session player (nothing implements it). */
public interface y_2 extends X.M_2 {
    boolean d1();
}

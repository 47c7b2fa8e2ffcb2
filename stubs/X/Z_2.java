// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package X;

/** Track selection override: one track of a group. */
public final class Z_2 {
    public final Y_2 group;
    public final int trackIndex;

    public Z_2(Y_2 group, int trackIndex) {
        this.group = group;
        this.trackIndex = trackIndex;
    }
}

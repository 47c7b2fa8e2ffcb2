// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package v0;

/** Media load data: dataType 1 is a manifest. */
public final class B_2 {
    public final int dataType;
    public final int trackType;

    public B_2(int dataType, int trackType) {
        this.dataType = dataType;
        this.trackType = trackType;
    }
}

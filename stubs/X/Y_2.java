// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package X;

import java.util.List;

/** Track group. */
public final class Y_2 {
    public final int a;
    public final String b;
    public final int c;
    private final u_2[] formats;

    public Y_2(String id, int type, List<u_2> formats) {
        this.b = id;
        this.c = type;
        this.formats = formats.toArray(new u_2[0]);
        this.a = this.formats.length;
    }

    public u_2 c(int i) {
        return formats[i];
    }
}

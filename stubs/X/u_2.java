// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package X;

/** Track format; -1 for unknown numbers. */
public final class u_2 {
    public final String b;
    public final int i;
    public final String language;
    public final String codecs;
    public final int width;
    public final int height;
    public final String baseUrl;

    public u_2(String label, int bitrate, String language, String codecs, int width, int height,
            String baseUrl) {
        this.b = label;
        this.i = bitrate;
        this.language = language;
        this.codecs = codecs;
        this.width = width;
        this.height = height;
        this.baseUrl = baseUrl;
    }
}

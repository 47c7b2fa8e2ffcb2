// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package X;

/** Track format; -1 for unknown numbers. */
public final class u_2 {
    public final String a;
    public final String b;
    public final int i;
    public final String language;
    public final String codecs;
    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final float frameRate;
    public final String baseUrl;

    public u_2(String id, String label, int bitrate, String language, String codecs,
            String sampleMimeType, int width, int height, float frameRate, String baseUrl) {
        this.a = id;
        this.b = label;
        this.i = bitrate;
        this.language = language;
        this.codecs = codecs;
        this.sampleMimeType = sampleMimeType;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.baseUrl = baseUrl;
    }
}

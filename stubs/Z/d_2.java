// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package Z;

import java.util.List;

/** Cue group (nothing emits it). */
public final class d_2 {
    public final List<String> cueTexts;
    public final long presentationTimeMs;

    public d_2(List<String> cueTexts, long presentationTimeMs) {
        this.cueTexts = cueTexts;
        this.presentationTimeMs = presentationTimeMs;
    }
}

// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package x0;

/** Cue output. */
public interface h_2 {
    void y(Z.d_2 cues);
}

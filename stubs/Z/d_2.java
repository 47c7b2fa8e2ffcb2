// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package Z;

/** Cue group (nothing emits it). */
public final class d_2 {
}

// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package h0;

/** Audio attributes. */
public final class B1_2 {
}

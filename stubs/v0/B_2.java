// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package v0;

/** Media load data (the stand-in reports no load events). */
public final class B_2 {
}

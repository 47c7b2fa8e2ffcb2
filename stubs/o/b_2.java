// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package o;

import java.util.LinkedHashSet;

/** Set keeping insertion order. */
public class b_2<E> extends LinkedHashSet<E> {
}

// Small stand-in for a set that keeps insertion order.
package o;

import java.util.LinkedHashSet;

public class b_2<E> extends LinkedHashSet<E> {
}

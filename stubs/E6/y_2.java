// Small stand-in for an immutable list: a copy of a list.
package E6;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class y_2<E> extends AbstractList<E> {
    private final List<E> items;

    public y_2(Collection<? extends E> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public E get(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    public Iterator<E> o_4() {
        return iterator();
    }
}

// Small stand-in for androidx's Consumer: a listener that accepts one value.
package androidx.core.util;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}

// Small stand-in for androidx.core.util.Consumer: a listener that accepts one value.
package callback;

@FunctionalInterface
public interface ModeChangeListener<T> {
    void accept(T t);
}

package listener;

/**
 * Told when the player controls show or hide.
 */
@FunctionalInterface
public interface VisibilityListener {
    /** Returns whether the listener handled the change; the controls change either way. */
    boolean onVisibilityChange(boolean isShown);
}

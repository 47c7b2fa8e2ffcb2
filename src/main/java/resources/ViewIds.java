package resources;

/**
 * Ids of the SDK's views that a host looks up.
 */
public final class ViewIds {
    /** The player's control view. */
    public static final int playerControlView = 0x7f0a0001;

    private ViewIds() {
    }
}

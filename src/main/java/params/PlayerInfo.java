package params;

/**
 * The player's timeline as listeners get it.
 */
public interface PlayerInfo {
    long getDuration();
}

/*
 * Answers the player's duration with the one the wrapped timeline holds.
 */
package app.vdo.player;

import X.W_2;
import params.PlayerInfo;

/**
 * The engine's timeline as {@link PlayerInfo}.
 */
class PlayerStateWrapper implements PlayerInfo {
    private final W_2 timeline;

    PlayerStateWrapper(W_2 timeline) {
        this.timeline = timeline;
    }

    @Override
    public long getDuration() {
        return timeline.durationMs;
    }
}

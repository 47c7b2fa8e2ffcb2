package com.ralronia.aegis.player;

import model.ErrorEvent;

/**
 * What the player fragment is to its host: a provider that creates the player and answers
 * through {@link a_3}.
 */
public interface a_2 {
    /** Creates the player and answers the listener. */
    void i3(a_3 listener);

    /**
     * Told how the provider's player came to be, and when it is gone.
     */
    interface a_3 {
        /** The player could not be created. */
        void m(a_2 provider, ErrorEvent error);

        /** The player handed out by {@link #q} is released and no longer usable. */
        void x();

        /** The player is ready to load. */
        void q(a_2 provider, VdoPlayer player, boolean wasRestored);
    }
}

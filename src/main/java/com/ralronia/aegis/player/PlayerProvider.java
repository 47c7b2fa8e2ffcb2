package com.ralronia.aegis.player;

import model.ErrorEvent;

/**
 * What the player fragment is to its host: a provider that creates the player and answers
 * through {@link InitializationListener}.
 */
public interface PlayerProvider {
    /** Creates the player and answers the listener. */
    void initialize(InitializationListener listener);

    /**
     * Told how the provider's player came to be, and when it is gone.
     */
    interface InitializationListener {
        /** The player could not be created. */
        void onInitializationFailure(PlayerProvider provider, ErrorEvent error);

        /** The player handed out by {@link #onInitializationSuccess} is released and no longer usable. */
        void onPlayerReleased();

        /** The player is ready to load. */
        void onInitializationSuccess(PlayerProvider provider, VdoPlayer player, boolean wasRestored);
    }
}

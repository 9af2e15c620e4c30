package com.ralronia.aegis.player;

import androidx.annotation.NonNull;

import com.ralronia.aegis.media.ErrorDescription;

/**
 * Something that holds a player and hands it out once it is set up.
 */
public interface PlayerHost {
    /**
     * The answer comes through the listener when the player is ready or has failed.
     */
    void initialize(InitializationListener listener);

    interface InitializationListener {
        void onInitializationSuccess(@NonNull PlayerHost playerHost, @NonNull VdoPlayer player, boolean wasRestored);

        void onInitializationFailure(@NonNull PlayerHost playerHost, @NonNull ErrorDescription errorDescription);

        void onDeInitializationSuccess();
    }
}

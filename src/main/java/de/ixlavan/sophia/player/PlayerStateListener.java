/*
 * Callback for player state changes, receiving both the new and the previous state.
 */
package de.ixlavan.sophia.player;

public interface PlayerStateListener {

    void onPlayerStateChanged(PlayerState newState, PlayerState previousState);
}

package de.ixlavan.sophia.player;

/**
 * The playback state a {@link Player} reports to its listeners.
 */
public enum PlayerState {
    STOPPED,
    PLAYING,
    PAUSED,
    PLAYBACK_COMPLETE,
    ERROR
}

package de.ixlavan.sophia.player;

/**
 * The states of the wrapped {@link android.media.MediaPlayer}, plus DISPOSED once it is released.
 */
enum MediaPlayerState {
    NOT_INITIALIZED,
    IDLE,
    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    STOPPED,
    PLAYBACK_COMPLETED,
    ERROR,
    DISPOSED
}

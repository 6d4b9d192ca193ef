package de.ixlavan.sophia.presentation;

/**
 * What a media widget reports about its playback.
 */
public interface PlaybackStateListener {

    void onPlaybackStarted();

    void onPlaybackComplete();

    void onPlaybackSkipped();

    void onPlaybackCanceled();

    void onPlaybackError();
}

package de.ixlavan.sophia.player;

import android.net.Uri;

import de.ixlavan.sophia.widget.VideoSurface;

/**
 * Plays one media source. The playback itself is driven through {@link #getController()}.
 */
public interface Player {

    PlayerState getPlayerState();

    /**
     * @return the length of the media in milliseconds; valid once the player is prepared
     */
    int getDuration();

    /**
     * @return the playback position in milliseconds
     */
    int getCurrentPosition();

    /**
     * @param videoSurface the surface to render video on, or null to detach it
     */
    void setVideoSurface(VideoSurface videoSurface);

    void addPlayerStateListener(PlayerStateListener listener);

    void removePlayerStateListener(PlayerStateListener listener);

    MediaProgressUpdater getProgressUpdater();

    void setMediaSource(Uri source);

    void dispose();

    MediaPlayerController getController();
}

package de.ixlavan.sophia.player;

/**
 * The playback commands of a {@link Player}.
 */
public interface MediaPlayerController {

    void play();

    void pause();

    void stop();

    /**
     * @param position the target position in milliseconds
     */
    void seekTo(int position);
}

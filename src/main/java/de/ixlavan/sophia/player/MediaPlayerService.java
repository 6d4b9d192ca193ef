package de.ixlavan.sophia.player;

/**
 * Hands out the one player of the app to the screen that plays.
 */
public interface MediaPlayerService {

    Player getPlayer(PlayerOwner owner);
}

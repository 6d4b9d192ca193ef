package de.ixlavan.sophia.player;

import androidx.lifecycle.LifecycleOwner;

import de.ixlavan.sophia.presentation.PresentationMediaInfo;

/**
 * The screen a player plays for. Its lifecycle tells the service whether the app is visible, and
 * its media info names the playback notification.
 */
public interface PlayerOwner extends LifecycleOwner {

    PresentationMediaInfo getMediaInfo();
}

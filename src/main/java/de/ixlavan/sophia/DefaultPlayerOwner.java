package de.ixlavan.sophia;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import de.ixlavan.sophia.player.PlayerOwner;
import de.ixlavan.sophia.presentation.PresentationMediaInfo;

/**
 * Owns the player on behalf of an activity: the activity's lifecycle and the presentation's
 * media info.
 */
class DefaultPlayerOwner implements PlayerOwner {

    private final LifecycleOwner activity;
    private final PresentationMediaInfo mediaInfo;

    DefaultPlayerOwner(LifecycleOwner activity, PresentationMediaInfo mediaInfo) {
        this.activity = activity;
        this.mediaInfo = mediaInfo;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return activity.getLifecycle();
    }

    @Override
    public PresentationMediaInfo getMediaInfo() {
        return mediaInfo;
    }
}

/*
 * Tracks whether the owner's lifecycle is started, running one callback on each onStart and
 * another on each onStop, so the player can react to the app entering or leaving the foreground.
 */
package de.ixlavan.sophia.player;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Follows the owner's started state: started means the app is visible.
 */
class PlayerOwnerLifecycleObserver implements DefaultLifecycleObserver {

    private final Runnable onForeground;
    private final Runnable onBackground;

    /**
     * Starts true, so the app counts as visible before the first onStart or onStop arrives.
     */
    private boolean appVisible = true;

    PlayerOwnerLifecycleObserver(Runnable onForeground, Runnable onBackground) {
        this.onForeground = onForeground;
        this.onBackground = onBackground;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        appVisible = true;
        onForeground.run();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        appVisible = false;
        onBackground.run();
    }

    boolean isAppVisible() {
        return appVisible;
    }
}

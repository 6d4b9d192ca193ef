package de.ixlavan.sophia.widget;

import android.os.Bundle;

/**
 * A content player whose position and playing state outlive its screen.
 */
public interface StatefulContentPlayer {

    /**
     * Records the position and whether the content was playing.
     */
    void suspend(ContentPlayerState state);

    /**
     * Continues from the recorded state. A fresh state plays from the start.
     */
    void restore(ContentPlayerState state);

    void stop();

    /**
     * Lets go of the player. The player itself belongs to the media player service, which
     * releases it.
     */
    void dispose();

    class ContentPlayerState {

        private static final String KEY_POSITION = "ContentPlayerState.position";
        private static final String KEY_PLAYING = "ContentPlayerState.playing";
        private static final String KEY_FRESH = "ContentPlayerState.fresh";

        int position;
        boolean playing;
        boolean fresh = true;

        public ContentPlayerState() {
        }

        public void restoreFrom(Bundle bundle) {
            position = bundle.getInt(KEY_POSITION, 0);
            playing = bundle.getBoolean(KEY_PLAYING, false);
            fresh = bundle.getBoolean(KEY_FRESH, true);
        }

        public void saveTo(Bundle bundle) {
            bundle.putInt(KEY_POSITION, position);
            bundle.putBoolean(KEY_PLAYING, playing);
            bundle.putBoolean(KEY_FRESH, fresh);
        }

        public void reset() {
            position = 0;
            playing = false;
            fresh = true;
        }
    }
}

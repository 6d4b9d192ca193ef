package de.ixlavan.sophia.player;

/**
 * Reports the playback position at a steady rate while it runs.
 */
public interface MediaProgressUpdater {

    void setProgressListener(ProgressListener listener);

    void start();

    void stop();

    interface ProgressListener {
        /**
         * @param position the playback position in milliseconds
         * @param playing  whether the media is playing
         */
        void onProgress(int position, boolean playing);
    }
}

/*
 * Polls a media player's state and position through two suppliers and reports the position to one
 * listener every 250 ms on the main thread. start posts the first tick at once, each tick reposts
 * itself, and stop or an ERROR or DISPOSED state ends the loop.
 */
package de.ixlavan.sophia.player;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

/**
 * Ticks on the main thread. The position is read only while the media player is in a state that
 * has one, since a released media player throws when asked.
 */
class DefaultMediaProgressUpdater implements MediaProgressUpdater {

    private static final long INTERVAL = 250L;

    private final Supplier<MediaPlayerState> state;
    private final Supplier<Integer> position;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;

    private ProgressListener listener;
    /**
     * Keeps start from posting a second tick chain, and lets a tick that was already dequeued end
     * the loop after stop.
     */
    private boolean running;

    DefaultMediaProgressUpdater(Supplier<MediaPlayerState> state, Supplier<Integer> position) {
        this.state = state;
        this.position = position;
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.post(tick);
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    private void tick() {
        if (!running) {
            return;
        }

        switch (state.get()) {
            case PREPARED:
            case STARTED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                if (listener != null) {
                    // The state is read again here, so playing is true only for STARTED, not for
                    // PAUSED or PLAYBACK_COMPLETED.
                    listener.onProgress(position.get(), state.get() == MediaPlayerState.STARTED);
                }
                break;
            case ERROR:
            case DISPOSED:
                // Nothing to report any more.
                stop();
                return;
            default:
                break;
        }
        // States such as PREPARING or STOPPED report nothing but keep the loop alive.
        handler.postDelayed(tick, INTERVAL);
    }
}

/*
 * Wraps an Android MediaPlayer in two layers of state: the inner Controller tracks the public
 * PlayerState and notifies listeners, while the outer class tracks the MediaPlayer's own lifecycle
 * in mediaPlayerState. A Controller call first records a pending action. It then calls
 * startPlayback, pausePlayback, stopPlayback or seekToPosition, which move the MediaPlayer one
 * step toward a state where the request is allowed. Preparation is asynchronous, so when the
 * prepared callback fires, applyPendingAction replays the recorded request. For example, the first
 * play() goes from NOT_INITIALIZED to INITIALIZED to PREPARING; once prepared, the replayed play()
 * starts playback and the public state becomes PLAYING.
 */
package de.ixlavan.sophia.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import de.ixlavan.sophia.widget.VideoSurface;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Default implementation of {@link Player} which implements all the required operations.
 */
public class DefaultPlayer implements Player {

    /**
     * Determines no seek position has been supplied to the player.
     */
    private static final int NONE = -1;

    private final Context context;
    private final MediaPlayer mediaPlayer;

    private Controller controller;

    private Uri source;
    private MediaProgressUpdater progressUpdater;

    /**
     * Lifecycle of the wrapped MediaPlayer as this class has driven it; it moves separately from
     * controller.currentState, for example PREPARING while the public state is still STOPPED.
     */
    private MediaPlayerState mediaPlayerState;

    /**
     * Seek target in milliseconds waiting to be applied, or NONE; it is kept until the MediaPlayer
     * reaches a state where seekTo is allowed.
     */
    private int seekPosition = NONE;

    public DefaultPlayer(
        Context context,
        MediaPlayer mediaPlayer
    ) {
        this.context = context;
        this.mediaPlayer = mediaPlayer;

        // Returning true marks the error as handled, so Android does not follow it with a call to
        // the completion listener.
        this.mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            handleMediaPlayerError(what, extra);
            return true;
        });
        this.mediaPlayer.setOnPreparedListener(mp -> handleMediaPlayerPrepared());
        this.mediaPlayer.setOnCompletionListener(mp -> handleMediaPlaybackCompleted());

        mediaPlayerState = MediaPlayerState.NOT_INITIALIZED;
        controller = new Controller();

        // The updater receives suppliers rather than values, so each progress read sees the state
        // and position at that moment.
        progressUpdater = new DefaultMediaProgressUpdater(
                () -> mediaPlayerState,
                mediaPlayer::getCurrentPosition
        );
    }


    @Override
    public PlayerState getPlayerState() {
        return controller.getPlayerState();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        // While a seek is pending its target is reported instead of the real position, so a
        // progress display jumps to the requested spot before the MediaPlayer has moved.
        return seekPosition < 0 ? mediaPlayer.getCurrentPosition() : seekPosition;
    }

    @Override
    public void setVideoSurface(VideoSurface videoSurface) {
        // A null surface detaches the display and the size listener and stops keeping the screen
        // on.
        boolean enabled = videoSurface != null;
        mediaPlayer.setDisplay(enabled ? videoSurface.getHolder() : null);

        // Listener for changes in the video size.
        // This will resize the video surface accordingly.
        MediaPlayer.OnVideoSizeChangedListener videoSizeListener =
            enabled ? (mp, width, height) -> videoSurface.setVideoSize(width, height) : null;
        mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);

        // Ensure the screen doesn't get locked while the media is being played.
        mediaPlayer.setScreenOnWhilePlaying(enabled);
    }

    @Override
    public void addPlayerStateListener(PlayerStateListener listener) {
        controller.addPlayerStateListener(listener);
    }

    @Override
    public void removePlayerStateListener(PlayerStateListener listener) {
        controller.removePlayerStateListener(listener);
    }

    @Override
    public MediaProgressUpdater getProgressUpdater() {
        return progressUpdater;
    }

    private void handleMediaPlaybackCompleted() {
        Timber.d("Media playback complete");
        mediaPlayerState = MediaPlayerState.PLAYBACK_COMPLETED;
        controller.moveToState(PlayerState.PLAYBACK_COMPLETE);
    }

    private void handleMediaPlayerError(int what, int extra) {
        Timber.e("Media player error: code=%d, extra=%d", what, extra);
        mediaPlayerState = MediaPlayerState.ERROR;
        controller.moveToState(PlayerState.ERROR);
    }

    private void handleMediaPlayerPrepared() {
        Timber.d("Media player is prepared");
        mediaPlayerState = MediaPlayerState.PREPARED;
        // Preparation has finished, so the play, pause or stop requested while it ran is replayed
        // now.
        controller.applyPendingAction();
    }

    /**
     * Issues the stored seek once and resets it to NONE, so getCurrentPosition returns to the
     * MediaPlayer's own position and a second call does nothing.
     */
    private void applySeekPosition() {
        if (seekPosition < 0) {
            return;
        }

        Timber.d("Seeking to %d", seekPosition);
        mediaPlayer.seekTo(seekPosition);
        seekPosition = NONE;
    }


    /**
     * Sets the source for the player.
     * This method does not affect the player's current playback state.
     * You should call {@link MediaPlayerController#play()} to start playback.
     *
     * @param source the source for the player
     */
    @Override
    public void setMediaSource(Uri source) {
        Timber.d("Media source configured to %s", source);
        this.source = source;
    }

    /**
     * Each branch moves the MediaPlayer one step toward Started. PREPARING does nothing because
     * Controller.play recorded PLAY, which handleMediaPlayerPrepared replays.
     */
    private void startPlayback() {
        Timber.d("Starting playback");

        switch (mediaPlayerState) {
            case NOT_INITIALIZED:
            case IDLE:
                applyDataSource();
                // On failure applyDataSource leaves mediaPlayerState unchanged, so the retry runs
                // only once the state has become INITIALIZED.
                if (controller.currentState != PlayerState.ERROR) {
                    startPlayback();
                }
                break;

            case INITIALIZED:
            // A stopped MediaPlayer must be prepared again before it can start, just like a
            // freshly initialized one.
            case STOPPED:
                prepareMediaPlayerAsync();
                break;

            case PREPARED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                startMediaPlayer();
                break;

            case ERROR:
                throw new IllegalStateException("Can't start the playback because of media player error");

            case DISPOSED:
                throw new IllegalStateException("The player has already been disposed");

            case PREPARING:
            case STARTED:
            default:
                break;
        }
    }

    /**
     * reset puts the MediaPlayer back in Idle, where setDataSource is permitted; on a null source
     * or IOException only the public state moves to ERROR and mediaPlayerState is not set to
     * INITIALIZED.
     */
    private void applyDataSource() {
        Timber.d("Setting media player data source to %s", source);

        if (source == null) {
            Timber.e("The media source must be initialized");
            controller.moveToState(PlayerState.ERROR);
            return;
        }

        mediaPlayer.reset();

        try {
            mediaPlayer.setDataSource(context, source);
            mediaPlayerState = MediaPlayerState.INITIALIZED;

        } catch (IOException e) {
            Timber.e(e, "Failed to apply the data source");
            controller.moveToState(PlayerState.ERROR);
        }
    }

    private void prepareMediaPlayerAsync() {
        Timber.d("Prepare media player async");

        mediaPlayer.prepareAsync();
        // Set after prepareAsync returns; the prepared callback later moves it to PREPARED.
        mediaPlayerState = MediaPlayerState.PREPARING;
    }

    private void startMediaPlayer() {
        // The pending seek goes first so playback begins at the requested position rather than
        // where it last was.
        applySeekPosition();
        Timber.d("Start media player");
        mediaPlayer.start();
        mediaPlayerState = MediaPlayerState.STARTED;
        controller.moveToState(PlayerState.PLAYING);
    }

    /**
     * From PREPARED or PLAYBACK_COMPLETED the player is started and then paused, because Android's
     * MediaPlayer enters Paused only from Started; during PREPARING the PAUSE request is recorded
     * for the prepared callback.
     */
    private void pausePlayback() {
        Timber.d("Pausing the playback");

        switch (mediaPlayerState) {
            case NOT_INITIALIZED:
            case IDLE:
                applyDataSource();
                pausePlayback();
                break;

            case INITIALIZED:
            case STOPPED:
                prepareMediaPlayerAsync();
                break;

            case PREPARING:
                controller.setPendingAction(PendingAction.PAUSE);
                break;

            case PREPARED:
            case PLAYBACK_COMPLETED:
                startMediaPlayer();
                pauseMediaPlayer();
                break;

            case STARTED:
                pauseMediaPlayer();
                break;

            case ERROR:
                throw new IllegalStateException("Can't pause playback because of media player error");

            case DISPOSED:
                throw new IllegalStateException("The player has already been disposed");
        }
    }

    private void pauseMediaPlayer() {
        Timber.d("Pause media player");

        mediaPlayer.pause();
        mediaPlayerState = MediaPlayerState.PAUSED;
        controller.moveToState(PlayerState.PAUSED);
    }

    /**
     * From INITIALIZED the player is only prepared; the recorded STOP request completes the stop
     * once preparation finishes.
     */
    private void stopPlayback() {
        Timber.d("Stopping the playback");

        switch (mediaPlayerState) {
            case NOT_INITIALIZED:
            case IDLE:
                applyDataSource();
                stopPlayback();
                break;

            case INITIALIZED:
                prepareMediaPlayerAsync();
                break;

            case PREPARING:
                controller.setPendingAction(PendingAction.STOP);
                break;

            case PREPARED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
            case STARTED:
                stopMediaPlayer();
                break;

            case ERROR:
                throw new IllegalStateException("Can't stop the playback because of media player error");

            case DISPOSED:
                throw new IllegalStateException("The player has already been disposed");
        }
    }

    private void stopMediaPlayer() {
        Timber.d("Stop media player");

        mediaPlayer.stop();
        mediaPlayerState = MediaPlayerState.STOPPED;
        controller.moveToState(PlayerState.STOPPED);
    }

    /**
     * Only started, paused, completed or prepared players get the seek directly. Earlier states
     * just begin preparation, keeping seekPosition until applySeekPosition runs on a later start
     * or a replayed PLAY or PAUSE.
     */
    private void seekToPosition() {
        Timber.d("Seeking to position");

        switch (mediaPlayerState) {
            case NOT_INITIALIZED:
            case IDLE:
                applyDataSource();
                // Retrying after a failed data source would recurse forever.
                if (controller.currentState != PlayerState.ERROR) {
                    seekToPosition();
                }
                break;

            case INITIALIZED:
            case STOPPED:
                prepareMediaPlayerAsync();
                break;

            case STARTED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
            case PREPARED:
                applySeekPosition();
                break;

            case ERROR:
                throw new IllegalStateException("Can't seek because of media player error");

            case DISPOSED:
                throw new IllegalStateException("The player has already been disposed");

            case PREPARING:
            default:
                break;
        }
    }

    @Override
    public void dispose() {
        Timber.d("Disposing the media player");

        // Repeated calls only log; the first marks DISPOSED so later requests reaching the
        // low-level switches throw, and drops any pending action.
        if (mediaPlayerState == MediaPlayerState.DISPOSED) {
            Timber.w("Player is already disposed.");
            return;
        }

        mediaPlayerState = MediaPlayerState.DISPOSED;
        controller.clearPendingAction();

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public MediaPlayerController getController() {
        return controller;
    }


    /**
     * Request recorded by the Controller so it can be replayed when asynchronous preparation
     * completes.
     */
    private enum PendingAction {
        PLAY,
        PAUSE,
        STOP
    }

    /**
     * Public face of the player: checks the user-visible PlayerState, records the request as a
     * pending action, then delegates to the outer class's low-level routines.
     */
    private class Controller implements MediaPlayerController {

        /**
         * Starts as STOPPED even though the MediaPlayer is not yet initialized, so the first
         * play() takes the startPlayback branch.
         */
        private PlayerState currentState = PlayerState.STOPPED;
        /**
         * Iteration in moveToState runs over a snapshot, so a listener may add or remove listeners
         * from its callback without a ConcurrentModificationException.
         */
        private final List<PlayerStateListener> stateListeners = new CopyOnWriteArrayList<>();
        private PendingAction pendingAction;


        PlayerState getPlayerState() {
            return currentState;
        }

        private void setPendingAction(PendingAction pendingAction) {
            Timber.d("Set pending player action %s", pendingAction);
            this.pendingAction = pendingAction;
        }

        private void clearPendingAction() {
            pendingAction = null;
        }

        private void applyPendingAction() {
            if (pendingAction == null) {
                Timber.d("No player action is pending");
                return;
            }

            // Cleared before dispatch because play, pause and stop each reset and then re-record
            // pendingAction themselves.
            final PendingAction pendingActionCopy = pendingAction;
            Timber.d("Applying pending action: %s", pendingActionCopy);
            clearPendingAction();

            switch (pendingActionCopy) {
                case PLAY:
                    // The player is PREPARED here, a state that permits seeking, so the stored
                    // target is applied before playback starts.
                    applySeekPosition();
                    play();
                    break;
                case PAUSE:
                    applySeekPosition();
                    pause();
                    break;
                case STOP:
                    stop();
                    break;
                default:
                    break;
            }
        }


        @Override
        public void play() {
            clearPendingAction();
            // PLAY stays recorded after the call, so if startPlayback only began preparation,
            // handleMediaPlayerPrepared calls play again and finishes the start.
            setPendingAction(PendingAction.PLAY);

            switch (currentState) {
                case STOPPED:
                case PAUSED:
                case PLAYBACK_COMPLETE:
                    startPlayback();
                    break;

                case PLAYING:
                    break;

                case ERROR:
                    throw new IllegalStateException("Can't start the playback while in error state");
            }
        }

        @Override
        public void pause() {
            clearPendingAction();
            setPendingAction(PendingAction.PAUSE);

            // Only a PLAYING player is actually paused; from STOPPED or PLAYBACK_COMPLETE the
            // request is just logged, though PAUSE stays recorded as the pending action.
            switch (currentState) {
                case PLAYING:
                    pausePlayback();
                    break;

                case STOPPED:
                    Timber.w("Attempted to pause the player while it was stopped");
                    break;

                case PLAYBACK_COMPLETE:
                    Timber.w("Attempted to pause the player after it finished");
                    break;

                case PAUSED:
                    break;

                case ERROR:
                    throw new IllegalStateException("Can't pause the playback while in error state");
            }
        }

        @Override
        public void stop() {
            clearPendingAction();
            setPendingAction(PendingAction.STOP);

            // Stop from any active state goes to stopPlayback; an already stopped player is left
            // alone.
            switch (currentState) {
                case PLAYING:
                case PAUSED:
                case PLAYBACK_COMPLETE:
                    stopPlayback();
                    break;

                case STOPPED:
                    break;

                case ERROR:
                    throw new IllegalStateException("Can't stop the playback while in error state");
            }
        }

        @Override
        public void seekTo(int position) {
            // Negative positions clamp to NONE: seekTo(-5) stores -1, which discards any earlier
            // pending seek and returns without touching the MediaPlayer; in ERROR the target is
            // stored but not applied.
            seekPosition = Math.max(NONE, position);
            if (seekPosition < 0) {
                return;
            }

            switch (currentState) {
                case PLAYING:
                case PAUSED:
                case STOPPED:
                case PLAYBACK_COMPLETE:
                    seekToPosition();
                    break;

                case ERROR:
                    break;
            }
        }

        /**
         * Same-state calls return early, so listeners hear only real transitions, receiving the
         * new state first and the previous one second.
         */
        void moveToState(PlayerState state) {
            if (currentState == state) {
                return;
            }

            Timber.d("Moving to player state: %s", state);

            final PlayerState previousState = currentState;
            currentState = state;

            for (PlayerStateListener listener : stateListeners) {
                listener.onPlayerStateChanged(currentState, previousState);
            }
        }

        void addPlayerStateListener(PlayerStateListener listener) {
            // Null is ignored so moveToState never calls a null listener.
            if (listener == null) {
                return;
            }
            stateListeners.add(listener);
        }

        void removePlayerStateListener(PlayerStateListener listener) {
            stateListeners.remove(listener);
        }
    }

}

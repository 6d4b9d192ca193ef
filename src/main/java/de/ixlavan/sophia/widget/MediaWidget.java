package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import de.ixlavan.sophia.player.MediaPlayerController;
import de.ixlavan.sophia.player.MediaProgressUpdater;
import de.ixlavan.sophia.player.Player;
import de.ixlavan.sophia.player.PlayerState;
import de.ixlavan.sophia.player.PlayerStateListener;
import de.ixlavan.sophia.presentation.PlaybackStateListener;

import timber.log.Timber;

/**
 * Shows a display view under a {@link PlayerOverlay} and joins the overlay's controls to a
 * {@link Player}. The player belongs to the media player service, which releases it once playback
 * has stopped, completed or failed; from then on this widget leaves it alone.
 */
public abstract class MediaWidget extends FrameLayout implements StatefulContentPlayer {

    private final PlayerOverlay playerOverlay;

    private Player player;
    private PlaybackStateListener playbackStateListener;

    /**
     * Set once the player has stopped, completed or failed, after which the service has released it.
     */
    private boolean finished;
    private boolean seeking;
    /**
     * Set when restore resumes a playback after recreation, whose next start is not a new one.
     */
    private boolean resumed;

    private final PlayerStateListener stateListener = (newState, previousState) -> handlePlayerStateChanged(newState, previousState);
    private final MediaProgressUpdater.ProgressListener progressListener = (position, playing) -> {
        if (!seeking) {
            getPlayerOverlay().updateProgress(position, playing);
        }
    };

    public MediaWidget(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);

        playerOverlay = new PlayerOverlay(context);
        addView(playerOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        playerOverlay.setTogglePlayListener(this::togglePlay);
        playerOverlay.setSeekListener(new PlayerOverlay.OnSeekListener() {
            @Override
            public void seekTo(int progress) {
                if (isPlayerUsable()) {
                    player.getController().seekTo(progress);
                }
            }

            @Override
            public void endSeek() {
                seeking = false;
            }

            @Override
            public void startSeek() {
                seeking = true;
            }
        });
        playerOverlay.setOnPlaybackSkippedListener(() -> {
            // A skip ends this playback: stopped now, the service releases the player before what
            // follows (outro, next activity) asks for one.
            stop();
            if (playbackStateListener != null) {
                playbackStateListener.onPlaybackSkipped();
            }
        });
    }

    /**
     * Puts the display under the overlay.
     */
    protected void attachDisplay(View display) {
        addView(display, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        playerOverlay.setInputOverride(getInputOverride());
    }

    /**
     * @return what handles touches while the overlay is hidden, or null to leave them to the overlay
     */
    protected PlayerOverlay.InputOverride getInputOverride() {
        return null;
    }

    protected PlayerOverlay getPlayerOverlay() {
        return playerOverlay;
    }

    public void setPlaybackStateListener(PlaybackStateListener listener) {
        playbackStateListener = listener;
        playerOverlay.setOnPlaybackCancelledListener(listener != null ? listener::onPlaybackCanceled : null);
    }

    void setPlayer(Player player) {
        this.player = player;
        player.addPlayerStateListener(stateListener);
        player.getProgressUpdater().setProgressListener(progressListener);
    }

    protected Player getPlayer() {
        return player;
    }

    /**
     * @return whether the player may still be driven: set, not yet released by the service
     */
    boolean isPlayerUsable() {
        return player != null && !finished;
    }

    private boolean togglePlay() {
        if (!isPlayerUsable()) {
            return false;
        }
        MediaPlayerController controller = player.getController();
        if (player.getPlayerState() == PlayerState.PLAYING) {
            controller.pause();
            return false;
        }
        controller.play();
        return true;
    }

    private void handlePlayerStateChanged(PlayerState state, PlayerState previousState) {
        Timber.d("Player state %s after %s", state, previousState);

        switch (state) {
            case PLAYING:
                playerOverlay.setPlayDuration(player.getDuration());
                playerOverlay.setIsPlaying(true);
                player.getProgressUpdater().start();
                // Resuming after a pause or a recreation is the same playback; anything else starts a new one.
                if (previousState != PlayerState.PAUSED && !resumed && playbackStateListener != null) {
                    playbackStateListener.onPlaybackStarted();
                }
                resumed = false;
                break;
            case PAUSED:
                player.getProgressUpdater().stop();
                playerOverlay.updateProgress(player.getCurrentPosition(), false);
                playerOverlay.setIsPlaying(false);
                break;
            case STOPPED:
                finish();
                playerOverlay.setIsPlaying(false);
                break;
            case PLAYBACK_COMPLETE:
                finish();
                playerOverlay.onPlaybackCompleted();
                if (playbackStateListener != null) {
                    playbackStateListener.onPlaybackComplete();
                }
                break;
            case ERROR:
                finish();
                playerOverlay.setIsPlaying(false);
                if (playbackStateListener != null) {
                    playbackStateListener.onPlaybackError();
                }
                break;
        }
    }

    private void finish() {
        finished = true;
        player.getProgressUpdater().stop();
        player.removePlayerStateListener(stateListener);
    }

    /**
     * Called when the widget lets go of a player that is still alive.
     */
    void onDetachPlayer() {
    }

    @Override
    public void suspend(ContentPlayerState state) {
        state.fresh = false;
        if (!isPlayerUsable()) {
            state.playing = false;
            return;
        }
        state.position = player.getCurrentPosition();
        state.playing = player.getPlayerState() == PlayerState.PLAYING;
    }

    @Override
    public void restore(ContentPlayerState state) {
        if (!isPlayerUsable()) {
            return;
        }
        // Still playing, as audio does in the background: nothing to catch up on.
        if (player.getPlayerState() == PlayerState.PLAYING) {
            return;
        }

        MediaPlayerController controller = player.getController();
        if (state.fresh) {
            controller.play();
            return;
        }
        resumed = true;
        controller.seekTo(state.position);
        if (state.playing) {
            controller.play();
        } else {
            playerOverlay.updateProgress(state.position, false);
        }
    }

    @Override
    public void stop() {
        if (!isPlayerUsable()) {
            return;
        }
        PlayerState state = player.getPlayerState();
        if (state == PlayerState.PLAYING || state == PlayerState.PAUSED) {
            player.getController().stop();
        }
    }

    @Override
    public void dispose() {
        if (!finished) {
            player.getProgressUpdater().stop();
            player.removePlayerStateListener(stateListener);
            onDetachPlayer();
        }
        player.getProgressUpdater().setProgressListener(null);
        playerOverlay.setVolumeController(null);
        player = null;
    }
}

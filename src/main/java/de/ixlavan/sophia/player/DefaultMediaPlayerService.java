/*
 * A bound service that lends one lazily created Player to a single owner at a time and watches
 * that owner's lifecycle. When the app goes to the background during playback, it posts a
 * foreground notification, or pauses playback if it lacks permission to post notifications. When
 * the app returns to the foreground, it removes the notification. The player state listener tears
 * everything down on STOPPED, PLAYBACK_COMPLETE or ERROR by detaching the owner, disposing the
 * player and dropping the notification. The next getPlayer call then creates a fresh player.
 */
package de.ixlavan.sophia.player;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.service.LocalServiceBinder;

import timber.log.Timber;

@SuppressWarnings({ "PMD.TooManyMethods", "PMD.GodClass" })
public class DefaultMediaPlayerService extends Service implements MediaPlayerService {

	// The previous state is ignored; only the new state drives the service.
	@SuppressWarnings("PMD.LinguisticNaming")
	private final PlayerStateListener stateListener = (state, previousState) -> handlePlayerStateChanged(state);

	// The same binder instance is returned for every bind.
	private final LocalServiceBinder<MediaPlayerService> binder = new LocalServiceBinder<>(this);

	private Player player;
	private PlayerOwner playerOwner;
	private PlayerOwnerLifecycleObserver lifecycleObserver = new PlayerOwnerLifecycleObserver(this::handleAppMovedToForeground,
			this::handleAppMovedToBackground);
	private NotificationAction notificationAction;

	@Override
	public void onCreate() {
		super.onCreate();
		this.notificationAction = new MediaNotificationAction(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		removePlayerOwner();
		releaseMediaPlayer();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return this.binder;
	}

	// Reuses the existing player if there is one; a second owner replaces the first, with an error
	// logged.
	@Override
	public Player getPlayer(final PlayerOwner owner) {
		if (this.player == null) {
			this.player = createPlayer();
		}
		setPlayerOwner(owner);
		return this.player;
	}

	private void setPlayerOwner(final PlayerOwner newOwner) {
		if (this.playerOwner != null) {
			Timber.e("The player already has an owner");
			removePlayerOwner();
		}
		this.playerOwner = newOwner;
		// The observer is what drives the foreground and background handlers and reports app
		// visibility.
		this.playerOwner.getLifecycle().addObserver(this.lifecycleObserver);
	}

	private Player createPlayer() {
		Timber.d("Create the media player");

		final Player player = new DefaultPlayer(getApplicationContext(), createMediaPlayer());
		player.addPlayerStateListener(this.stateListener);
		return player;
	}

	// The audio stream is chosen by a boolean resource: the voice-call stream when it is true, the
	// music stream otherwise.
	private MediaPlayer createMediaPlayer() {
		final MediaPlayer mediaPlayer = new MediaPlayer();
		final boolean useEarpiece = getResources().getBoolean(R.bool.use_earpiece_for_audio);
		mediaPlayer.setAudioStreamType(useEarpiece ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
		return mediaPlayer;

	}

	private void handlePlayerStateChanged(final PlayerState state) {
		Timber.d("Handling player state %s", state);

		switch (state) {
		case STOPPED:
		case PLAYBACK_COMPLETE:
		case ERROR:
			handlePlaybackFinished();
			break;
		case PLAYING:
			handlePlaybackInProgress(false);
			break;
		case PAUSED:
			handlePlaybackInProgress(true);
			break;
		default:
			// ignore
		}
	}

	// The owner is detached first, then the player is disposed, then foreground state and the
	// notification are dropped.
	private void handlePlaybackFinished() {
		Timber.d("Playback finished");

		removePlayerOwner();
		releaseMediaPlayer();
		removePlaybackNotification();
	}

	// Package-private and a no-op when there is no owner, so it can be called both from onDestroy
	// and after playback ends.
	void removePlayerOwner() {
		if (this.playerOwner == null) {
			return;
		}
		Timber.d("Removing the owner of the player");

		this.playerOwner.getLifecycle().removeObserver(this.lifecycleObserver);
		this.playerOwner = null;
	}

	private void releaseMediaPlayer() {
		if (this.player == null) {
			return;
		}
		Timber.d("Releasing the media player");

		// The listener is removed before disposal so state events from the disposed player no
		// longer reach this service.
		this.player.removePlayerStateListener(this.stateListener);
		this.player.dispose();
		this.player = null;
	}

	private void handlePlaybackInProgress(final boolean paused) {
		Timber.d("Playback in progress (paused=%b)", paused);
		// No notification is shown while the app is visible; moving to the background shows it.
		// Without the permission to post it, the background pauses playback instead.
		if (this.lifecycleObserver.isAppVisible() || !isAllowedToDisplayNotifications()) {
			return;
		}
		displayPlaybackNotification();
	}

	// Needs a current owner, since its media info supplies the title and text.
	private void displayPlaybackNotification() {
		final Notification notification = new NotificationCompat
				.Builder(getApplicationContext(), "playback notification")
				.setContentTitle(this.playerOwner.getMediaInfo().getName())
				.setContentText(this.playerOwner.getMediaInfo().getDescription())
				.setSmallIcon(R.drawable.tab_icon_headphones_active)
				.setOngoing(true)
				.setContentIntent(this.notificationAction.getIntent())
				.build();
		// Always uses notification id 1, so repeated calls update the same notification while the
		// service stays in the foreground.
		startForeground(1, notification);
	}

	private void removePlaybackNotification() {
		// Passing true also removes the notification.
		stopForeground(true);
	}

	private void handleAppMovedToBackground() {
		if (isPlaybackInProgress()) {
			if (isAllowedToDisplayNotifications()) {
				displayPlaybackNotification();
			}
			else {
				pausePlayback();
			}
		}
	}

	// Below Android 13 (TIRAMISU) there is no runtime notification permission, so posting is
	// always allowed there.
	private boolean isAllowedToDisplayNotifications() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
				|| checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
	}

	private void pausePlayback() {
		if (isPlaybackInProgress()) {
			this.player.getController().pause();
		}
	}

	// A paused player counts as in progress, so going to the background while paused still posts
	// the notification.
	private boolean isPlaybackInProgress() {
		return this.player != null
				&& (this.player.getPlayerState() == PlayerState.PLAYING || this.player.getPlayerState() == PlayerState.PAUSED);
	}

	private void handleAppMovedToForeground() {
		removePlaybackNotification();
	}
}

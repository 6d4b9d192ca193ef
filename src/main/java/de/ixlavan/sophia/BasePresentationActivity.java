/*
 * Hosts one presentation full screen and starts it only when three conditions hold: onResume has
 * run, the content service is connected and the media player service is connected. Each of these
 * events calls attemptInitialization, which hands control to the subclass's onReadyToPresent. The
 * subclass supplies the presentation and a playback state adapter, and the viewer is built from
 * them with a player taken from the bound media player service. Playback position is suspended
 * into a shared ContentPlayerState on pause or save and handed back to the player when playback
 * resumes. Each state change reported by the adapter, a startup error and a back press before
 * loading all end the activity with a result carrying presentation info and state.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOPVideo;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.player.DefaultMediaPlayerService;
import de.ixlavan.sophia.player.MediaPlayerService;
import de.ixlavan.sophia.presentation.AssetNotAvailableException;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.presentation.PresentationMediaInfo;
import de.ixlavan.sophia.presentation.PresentationState;
import de.ixlavan.sophia.presentation.PresentationStateListener;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.PresentableViewer;
import de.ixlavan.sophia.widget.StatefulContentPlayer;

import timber.log.Timber;

/**
 * The activity that can display {@link SACOPresentation} objects.
 */
public abstract class BasePresentationActivity extends SOPHiADocumentActivity {

    private static final String LOG_TAG = BasePresentationActivity.class.getName();
    /**
     * Key for the PresentationInfo bundle in the launching intent and in the saved state;
     * handleState also uses it for the result intent.
     */
    public static final String PRESENTATION_INFO = "BasePresentationActivity.presentationInfo";
    /**
     * Saved-state key recording whether a viewer existed when state was saved.
     */
    private static final String STATE_RECREATE_VIEWER = "recreateViewer";

    /* The single viewer object responsible for displaying the presentation. */
    private PresentableViewer viewer;
    /**
     * Restored from saved state and read once by createContentViewer, which clears it.
     */
    private boolean reCreateViewer = false;
    private PresentationInfo presentationInfo;
    /**
     * Carries the playback position across pause, resume and recreation: suspend fills it, restore
     * consumes it, it is written to and read from the instance state bundle, and it is reset when
     * the viewer is disposed.
     */
    private StatefulContentPlayer.ContentPlayerState playerState;
    /**
     * True between onResume and onPause; one of the three conditions in isReadyToPresent.
     */
    private boolean onResumeCalled = false;
    /**
     * Set on each resume and cleared after the first suspend, so onSaveInstanceState and onPause
     * do not both suspend the player into playerState in the same cycle.
     */
    private boolean savePlayerState = false;

    /* Listener to be notified of changes to the presentation state from the playback state adapter. */
    private PresentationStateListener presentationStateListener;

    /* This allows the implementations to attach a playback state adapter. */
    protected abstract PlaybackStateAdapter getPlaybackStateAdapter();

    /* Returns the presentation to display. */
    protected abstract SACOPresentation getPresentation();

    /* Called when the activity is ready to present.
    This means the content and media player services are connected and the base onResume() method has been called. */
    protected abstract void onReadyToPresent();

    /**
     * Null before binding and after unbinding; isMediaPlayerServiceAvailable relies on it having
     * been set in onCreate.
     */
    private LocalServiceConnection<MediaPlayerService> mediaPlayerServiceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding starts this early, but its connection callback only retries initialization,
        // which does nothing until onResume has also run.
        bindMediaPlayerService();

        enableImmersiveMode();
        // Just use an empty view.
        View contentView = new View(this);
        contentView.setBackgroundColor(Color.BLACK);
        setContentView(contentView);

        // A fresh launch reads the info from the intent; a recreated activity reads the copy
        // written by onSaveInstanceState.
        if (savedInstanceState == null) {
            presentationInfo = PresentationInfo.fromBundle(getIntent().getBundleExtra(PRESENTATION_INFO));
            // A negative id means there is no presentation to show. handleState finishes at once
            // with RESULT_CANCELED, and the listener and playerState below are left unset.
            if (presentationInfo.id < 0) {
                handleState(PresentationState.ERROR);
                return;
            }
        } else {
            presentationInfo = PresentationInfo.fromBundle(savedInstanceState.getBundle(PRESENTATION_INFO));
        }

        // initPlaybackStateAdapter hands this listener to the adapter, so every state the adapter
        // reports goes to handleState, which finishes the activity.
        presentationStateListener = new PresentationStateListener() {
            @Override
            public void onStateChange(PresentationState state) {
                if (state == PresentationState.ERROR) {
                    Log.e(LOG_TAG, String.format("An error occured while presenting '%s'", getPresentation().getIdentifier()));
                }

                handleState(state);
            }
        };

        // Restoring the player state and the recreate flag lets startOrResumePlayback continue
        // where the previous instance stopped.
        playerState = new StatefulContentPlayer.ContentPlayerState();
        if (savedInstanceState != null) {
            playerState.restoreFrom(savedInstanceState);
            reCreateViewer = savedInstanceState.getBoolean(STATE_RECREATE_VIEWER);
        }
    }

    private void bindMediaPlayerService() {
        // Drops any earlier connection, so this activity holds at most one binding.
        unbindMediaPlayerService();

        mediaPlayerServiceConnection = new LocalServiceConnection<>(new ServiceConsumer<MediaPlayerService>() {
            @Override
            public void onServiceConnected(MediaPlayerService service) {
                handleMediaServiceConnected();
            }

            @Override
            public void onServiceDisconnected() {
                handleMediaServiceDisconnected();
            }
        });

        // Binds through the parent when the activity is hosted in an activity group.
        // unbindMediaPlayerService uses the same activity, so the bind and unbind calls match.
        getBindingActivity().bindService(
                new Intent(this, DefaultMediaPlayerService.class),
                mediaPlayerServiceConnection,
                Context.BIND_AUTO_CREATE
        );
    }

    private void handleMediaServiceConnected() {
        Timber.d("Media player service connected to %s", getClass().getSimpleName());
        // The media service connection is one of the readiness conditions, so initialization is
        // retried here.
        attemptInitialization();
    }

    private void handleMediaServiceDisconnected() {
        Timber.d("Media player service disconnected to %s", getClass().getSimpleName());
    }

    private void unbindMediaPlayerService() {
        if (mediaPlayerServiceConnection == null) {
            return;
        }

        getBindingActivity().unbindService(mediaPlayerServiceConnection);
        mediaPlayerServiceConnection = null;
    }

    /**
     * @return  Returns the activity to use for binding the media player service,
     *          based whether this activity resides in a {@link android.app.ActivityGroup}
     *          or not.
     */
    private Activity getBindingActivity() {
        Activity parentActivity = getParent();
        return parentActivity == null ? this : parentActivity;
    }

    private boolean isMediaPlayerServiceAvailable() {
        return mediaPlayerServiceConnection.isConnected();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Avoid screen standby
        view.setKeepScreenOn(true);
    }

    @Override
    public void onServiceConnected(ContentService service) {
        Document document = service.getDocument(getDocumentIdentifier());

        // The language is activated on the document before attemptInitialization can call
        // onReadyToPresent.
        document.activateLanguageByCode(getLanguageCode());

        attemptInitialization();
    }

    private boolean isReadyToPresent() {
        // All three must hold. onResume and both service callbacks each call
        // attemptInitialization, so whichever comes last triggers onReadyToPresent, and it can
        // fire again after every later resume.
        return onResumeCalled && isContentServiceAvailable() && isMediaPlayerServiceAvailable();
    }

    private void attemptInitialization() {
        if (isReadyToPresent()) {
            onReadyToPresent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumeCalled = true;
        // Allows one suspend for the coming pause or save.
        savePlayerState = true;
        attemptInitialization();
    }

    /**
     * Subclasses call this from onReadyToPresent; the viewer is built only when it is missing or
     * the recreate flag is set.
     */
    void createContentViewer() {
        // avoid recreating if nothing has changed
        if (reCreateViewer || viewer == null) {
            reCreateViewer = false;
            createPresentableViewer();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Suspending here covers a save that happens before onPause; clearing savePlayerState
        // keeps onPause from suspending again.
        if (viewer != null && savePlayerState) {
            viewer.getContentPlayer().suspend(playerState);
            savePlayerState = false;
        }
        playerState.saveTo(outState);
        // Read back into reCreateViewer by onCreate.
        outState.putBoolean(STATE_RECREATE_VIEWER, viewer != null);
        outState.putBundle(PRESENTATION_INFO, presentationInfo.getBundle());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (viewer != null && savePlayerState) {
            viewer.getContentPlayer().suspend(playerState);
            savePlayerState = false;
        }

        // Blocks attemptInitialization until the next onResume, so a service that connects while
        // the activity is paused does not start playback.
        onResumeCalled = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and disposes the player before the media service binding is released.
        cleanupPresentableViewer();
        unbindMediaPlayerService();
    }

    /**
     * Landscape is requested when the presentation forces it. Otherwise, in museum mode only video
     * presentations without auto rotation are locked to landscape, and every other case requests
     * nothing.
     */
    void adjustOrientationToPresentation(SACOPresentation presentation) {
        if (ModelUtil.isLandscapeOrientationForced(presentation)) {
            requestOrientation(ActivityOrientation.LANDSCAPE);
        } else if (AppState.inMuseumMode(this)) {
            if (!ModelUtil.isAutoRotationEnabled(presentation)
                    && presentation.getPresentable() instanceof SACOPVideo) {
                // locked in museum mode to landscape
                requestOrientation(ActivityOrientation.LANDSCAPE);
            }
        }
    }

    /**
     * Called whenever the presentation state of the active playback state adapter changes.
     *
     * @param state The new state of the playback state adapter.
     */
    protected int handleState(PresentationState state) {
        // Only COMPLETE and SKIPPED count as success; every other state, including ERROR and
        // CANCELED, yields RESULT_CANCELED.
        int resultCode = Activity.RESULT_CANCELED;
        switch (state) {
            case COMPLETE:
            case SKIPPED:
                resultCode = Activity.RESULT_OK;
        }

        Intent result = new Intent();
        // The result carries a new info built from the current presentation and the reported
        // state, not the info the activity was launched with.
        PresentationInfo info = new PresentationInfo(getPresentation());
        info.state = state;

        result.putExtra(PRESENTATION_INFO, info.getBundle());
        setResult(resultCode, result);
        // Every call ends the activity, whatever the state.
        finish();
        return resultCode;
    }

    /**
     * @return  Returns the current presentable viewer that is
     *          presenting the presentation.
     */
    PresentableViewer getPresentableViewer() {
        return viewer;
    }

    void initPlaybackStateAdapter() {
        // Routes adapter state changes to handleState through the listener built in onCreate.
        getPlaybackStateAdapter().setPresentationStateListener(presentationStateListener);
    }

    void createPresentableViewer() {
        // An existing viewer is kept; at most one viewer exists at a time.
        if (viewer != null) {
            return;
        }

        // The adapter is fetched before the try block so that the catch block can report the
        // missing asset to it.
        PlaybackStateAdapter playbackStateAdapter = getPlaybackStateAdapter();
        try {
            initPlaybackStateAdapter();
            // The player comes from the bound media service and is tagged with this presentation's
            // media info; the onReadyToPresent path guarantees that the service is connected.
            viewer = PresentableViewer.createViewer(
                    this,
                    getPresentation().getPresentable(),
                    playbackStateAdapter,
                    mediaPlayerServiceConnection
                            .getService()
                            .getPlayer(new DefaultPlayerOwner(this, new PresentationMediaInfo(getPresentation())))
            );
            // Replacing the black placeholder with the viewer also turns on keep-screen-on through
            // the setContentView override.
            setContentView(viewer);

        } catch (AssetNotAvailableException e) {
            Log.e(LOG_TAG, "Failed to create the presentable viewer.", e);
            // The viewer stays null here, so startOrResumePlayback and cleanupPresentableViewer do
            // nothing.
            playbackStateAdapter.onAssetMissing();
        }
    }

    void cleanupPresentableViewer() {
        if (viewer != null) {
            viewer.getContentPlayer().stop();
            viewer.getContentPlayer().dispose();
            viewer = null;
            // Reset so that a later viewer does not resume from the disposed player's position.
            playerState.reset();
        }
    }

    void startOrResumePlayback() {
        if (viewer != null) {
            // Hands the player either the restored position or a freshly created state.
            viewer.getContentPlayer().restore(playerState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The adapter is told about the cancel before the viewer is disposed. Returning true
            // skips the default back handling. Before the presentation is loaded there is no
            // adapter, so the activity just ends as canceled.
            if (getPresentation() == null) {
                handleState(PresentationState.CANCELED);
                return true;
            }
            getPlaybackStateAdapter().onPlaybackCanceled();
            cleanupPresentableViewer();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Subclasses use the id from this info to look up their presentation.
     */
    PresentationInfo getPresentationInfo() {
        return presentationInfo;
    }
}

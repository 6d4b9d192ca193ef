/*
 * Sits between a media widget and the presentation screen: each playback callback logs a
 * statistics event keyed by the document and presentation identifiers, and every callback except
 * onPlaybackStarted then records and forwards a final PresentationState through setState to the
 * single registered listener.
 */
package de.ixlavan.sophia.presentation;

import android.content.Context;

import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentStatistics;
import de.ixlavan.sophia.document.DocumentStatistics.StatisticsEvent;

/**
 * Turns playback events into the presentation's final state and counts each in the document
 * statistics. The events are counted here rather than in setState, which subclasses replace, and
 * dispatchState, which also carries outcomes that are no playback events.
 */
public class PlaybackStateAdapter implements PlaybackStateListener {

    private final Context context;
    private final DocumentIdentifier documentIdentifier;
    private final String presentationIdentifier;

    /**
     * Only one listener is held; a later call replaces it, and with none set the states are still
     * stored in currentState.
     */
    private PresentationStateListener presentationStateListener;

    /**
     * Null until setState first runs; after that it holds the most recent outcome.
     */
    protected PresentationState currentState;

    public PlaybackStateAdapter(Context context, DocumentIdentifier documentIdentifier, String presentationIdentifier) {
        this.context = context;
        this.documentIdentifier = documentIdentifier;
        this.presentationIdentifier = presentationIdentifier;
    }

    public void setPresentationStateListener(PresentationStateListener listener) {
        presentationStateListener = listener;
    }

    public void setState(PresentationState state) {
        currentState = state;
        dispatchState(state);
    }

    public void dispatchState(PresentationState state) {
        if (presentationStateListener != null) {
            presentationStateListener.onStateChange(state);
        }
    }

    @Override
    public void onPlaybackStarted() {
        logEvent(StatisticsEvent.STARTED);
    }

    @Override
    public void onPlaybackComplete() {
        logEvent(StatisticsEvent.COMPLETED);
        // Logging comes first, so the event is counted even if the listener throws.
        setState(PresentationState.COMPLETE);
    }

    @Override
    public void onPlaybackSkipped() {
        logEvent(StatisticsEvent.SKIPPED);
        setState(PresentationState.SKIPPED);
    }

    @Override
    public void onPlaybackCanceled() {
        logEvent(StatisticsEvent.CANCELED);
        setState(PresentationState.CANCELED);
    }

    @Override
    public void onPlaybackError() {
        logEvent(StatisticsEvent.ERROR);
        setState(PresentationState.ERROR);
    }

    public void onAssetMissing() {
        // A missing asset is counted as an ERROR event and ends the presentation in ERROR, like
        // any playback error.
        onPlaybackError();
    }

    private void logEvent(StatisticsEvent event) {
        // The statistics instance is fetched for each event rather than kept in a field.
        DocumentStatistics.getInstance(context).logEvent(event, documentIdentifier, presentationIdentifier);
    }
}

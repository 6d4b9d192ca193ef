/*
 * Shows one additional presentation. When the content service connects, it finds the presentation
 * by the id in the presentation info and adjusts the screen orientation to it. Once the base class
 * reports that it is ready, it builds the viewer and starts or resumes playback. It creates one
 * playback state adapter, on first request, keyed by document and presentation identifier.
 */
package de.ixlavan.sophia;

import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOAdditionalPresentation;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;

public class AdditionalPresentationActivity extends BasePresentationActivity {

    private SACOAdditionalPresentation presentation;
    private PlaybackStateAdapter playbackStateAdapter;

    public AdditionalPresentationActivity() {
    }

    @Override
    public void onServiceConnected(ContentService service) {
        Document document = service.getDocument(getDocumentIdentifier());
        presentation = document.findFirst(SACOAdditionalPresentation.class, "id", getPresentationInfo().id);
        adjustOrientationToPresentation(presentation);
        // The base call comes after the lookup because it may reach onReadyToPresent, which needs
        // getPresentation() to be set already.
        super.onServiceConnected(service);
    }

    @Override
    protected void onReadyToPresent() {
        createContentViewer();
        startOrResumePlayback();
    }

    @Override
    protected SACOPresentation getPresentation() {
        return presentation;
    }

    @Override
    protected PlaybackStateAdapter getPlaybackStateAdapter() {
        if (playbackStateAdapter == null) {
            playbackStateAdapter = new PlaybackStateAdapter(this, getDocumentIdentifier(), presentation.getIdentifier());
        }
        return playbackStateAdapter;
    }
}

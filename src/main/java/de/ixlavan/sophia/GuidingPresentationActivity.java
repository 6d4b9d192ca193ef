/*
 * Plays one guiding presentation chosen by the id in the intent's presentation info.
 * createIntroIntent packs the document identifier, the intro's language code and the presentation
 * info into the extras. onServiceConnected looks the presentation up in the document and sets the
 * orientation before handing on to the base class, and onReadyToPresent then creates the viewer
 * and starts playback. The base class reaches the presentation and its playback state through the
 * two getters, so both depend on the lookup having run.
 */
package de.ixlavan.sophia;

import android.content.Context;
import android.content.Intent;

import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.presentation.PlaybackStateAdapter;
import de.ixlavan.sophia.presentation.PresentationInfo;

/**
 * Plays a guiding presentation (an intro, outro or help) and returns how it ended.
 */
public class GuidingPresentationActivity extends BasePresentationActivity {

    private SACOGuidingPresentation presentation;
    private PlaybackStateAdapter playbackStateAdapter;

    /**
     * The intent that plays an intro in the intro's own language.
     */
    public static Intent createIntroIntent(Context context, SACOGuidingPresentation intro, DocumentIdentifier documentIdentifier) {
        // The extra keys are the base class's constants, which is where the activity reads them
        // back.
        return new Intent(context, GuidingPresentationActivity.class)
                .putExtra(DOCUMENT_IDENTIFIER, documentIdentifier.getBundle())
                .putExtra(DOCUMENT_LANGUAGE, intro.getLanguage().getLangCode())
                .putExtra(PRESENTATION_INFO, new PresentationInfo(intro).getBundle());
    }

    @Override
    public void onServiceConnected(ContentService service) {
        // Without a presentation the activity already finished with ERROR in onCreate.
        if (isFinishing()) {
            return;
        }
        Document document = service.getDocument(getDocumentIdentifier());
        // The field is set before super.onServiceConnected, so getPresentation returns it from
        // that call on.
        presentation = document.findFirst(SACOGuidingPresentation.class, "id", getPresentationInfo().id);
        adjustOrientationToPresentation(presentation);
        super.onServiceConnected(service);
    }

    @Override
    protected void onReadyToPresent() {
        // Skips building a viewer when the activity is already finishing.
        if (isFinishing()) {
            return;
        }
        createContentViewer();
        startOrResumePlayback();
    }

    @Override
    protected SACOPresentation getPresentation() {
        return presentation;
    }

    @Override
    protected PlaybackStateAdapter getPlaybackStateAdapter() {
        // Created once on first use; it reads presentation.getIdentifier(), so a call before
        // onServiceConnected set the presentation would throw a NullPointerException.
        if (playbackStateAdapter == null) {
            playbackStateAdapter = new PlaybackStateAdapter(this, getDocumentIdentifier(), presentation.getIdentifier());
        }
        return playbackStateAdapter;
    }
}

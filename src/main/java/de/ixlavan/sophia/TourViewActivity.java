package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;

import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.fragment.TourFragment;
import de.ixlavan.sophia.model.SACOContainer;

/**
 * Start screen of a tour whose intro does not start by itself. The container id comes in the
 * int extra EXTRA_KEY_TOUR_ID; once the tour is started, its container view opens.
 */
public class TourViewActivity extends SOPHiABaseActivity implements TourFragment.TourListener {
    public static final String EXTRA_KEY_TOUR_ID = "SOPHiAndroid.tourId";
    private static final String FRAGMENT_TAG = "TourViewActivity.tourView";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);
        displayBattery();
        if (savedInstanceState == null) {
            int tourId = getIntent().getIntExtra(EXTRA_KEY_TOUR_ID, -1);
            if (tourId < 0) {
                throw new IllegalArgumentException("Cannot proceed without a valid tour");
            }
            Bundle arguments = new Bundle();
            arguments.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
            arguments.putInt(TourFragment.TOUR_ID, tourId);
            TourFragment fragment = new TourFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_container, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * A tour belongs to one language; without an active one the document's texts follow the tour's.
     */
    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);
        Document document = service.getDocument(getDocumentIdentifier());
        if (document != null && document.getActiveLanguageCode() == null) {
            SACOContainer tour = document.findFirst(SACOContainer.class, "id", getIntent().getIntExtra(EXTRA_KEY_TOUR_ID, -1));
            document.activateLanguage(tour.getLanguage());
        }
    }

    /**
     * The fragment has already played the tour's intro, so the container view is told to skip it.
     */
    @Override
    public void onTourStarted(DocumentIdentifier documentIdentifier, SACOContainer tour) {
        startActivity(new Intent(this, ContainerViewActivity.class)
                .putExtra(DOCUMENT_IDENTIFIER, documentIdentifier.getBundle())
                .putExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, tour.getId())
                .putExtra(ContainerViewActivity.EXTRA_INTRO_SHOWN, true));
    }
}

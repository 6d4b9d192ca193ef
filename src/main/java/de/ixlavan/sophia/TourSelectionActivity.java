package de.ixlavan.sophia;

import android.os.Bundle;

import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.fragment.TourSelectionFragment;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.util.RoutingUtils;

/**
 * Lists the tours (root containers) of a document. RoutingUtils starts it as the root of a new
 * task, so the back button is hidden; a selected tour opens through RoutingUtils.displayTour.
 */
public class TourSelectionActivity extends SOPHiABaseActivity implements TourSelectionFragment.TourSelectionListener {
    private static final String FRAGMENT_TAG = "TourSelectionActivity.tourSelection";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first screen of the task: there is nothing to go back to.
        setHideBackButton(true);
        setContentView(R.layout.navigation_with_content);
        displayBattery();
        // Restored by the fragment manager on recreation.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
            TourSelectionFragment fragment = new TourSelectionFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_container, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * The list holds the tours of every language; the chosen tour's screens show its own language,
     * whichever language an earlier visitor's tour left active.
     */
    @Override
    public void onTourSelected(DocumentIdentifier documentIdentifier, SACOContainer tour) {
        tour.getDocument().activateLanguage(tour.getLanguage());
        RoutingUtils.displayTour(this, documentIdentifier, tour);
    }
}

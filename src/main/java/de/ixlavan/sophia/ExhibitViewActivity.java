package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;

import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.fragment.ExhibitFragment;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows the presentations of the exhibit whose id comes in the int extra EXTRA_KEY_EXHIBIT_ID.
 * When the exhibit auto-starts its first presentation and hides it from the list, that
 * presentation is played first: alone it replaces this screen, otherwise the list follows once it
 * has finished.
 */
public class ExhibitViewActivity extends SOPHiABaseActivity {
    public static final String EXTRA_KEY_EXHIBIT_ID = "SOPHiAndroid.exhibitId";
    private static final String FRAGMENT_TAG = "ExhibitViewActivity.exhibitView";

    private static final int REQUEST_EXHIBIT_INTRO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);
        displayBattery();
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
            arguments.putInt(ExhibitFragment.EXHIBIT_ID, getExhibitId());
            ExhibitFragment fragment = new ExhibitFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_container, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);
        // Only on the first pass, so a recreated activity does not play the presentation again.
        if (!isInitialLifeCycle()) {
            return;
        }
        Document document = service.getDocument(getDocumentIdentifier());
        if (document == null) {
            return;
        }
        SACOExhibit exhibit = document.findFirst(SACOExhibit.class, "id", getExhibitId());
        List<SACOPresentation> presentations = new LinkedList<>(exhibit.getPresentations());
        if (presentations.isEmpty() || !exhibit.getAutoStartFirstPresentation() || !ModelUtil.getHideFirstPresentation(exhibit)) {
            return;
        }
        // The same order as the fragment's list, which leaves out this first entry.
        Collections.sort(presentations, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
        if (presentations.size() == 1) {
            RoutingUtils.displayPresentation(this, getDocumentIdentifier(), presentations.get(0));
            finish();
        } else {
            RoutingUtils.displayPresentationForResult(this, getDocumentIdentifier(), presentations.get(0), REQUEST_EXHIBIT_INTRO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A presentation that was left early also leaves the exhibit.
        if (requestCode == REQUEST_EXHIBIT_INTRO && resultCode != RESULT_OK) {
            finish();
        }
    }

    private int getExhibitId() {
        int exhibitId = getIntent().getIntExtra(EXTRA_KEY_EXHIBIT_ID, -1);
        if (exhibitId < 0) {
            throw new IllegalArgumentException("Cannot proceed without a valid exhibit");
        }
        return exhibitId;
    }
}

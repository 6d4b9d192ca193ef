/*
 * Shows the external documents as a list of fragments once the content service is bound, and
 * exports the playback statistics on a button press. onCreate inflates the management layout into
 * the shared navigation container and binds ContentService with this activity as consumer.
 * onServiceConnected then refreshes the service's documents and adds one fragment per document,
 * each carrying its identifier bundle as argument. onDestroy unbinds the connection that onCreate
 * opened.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.document.DocumentStatistics;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.fragment.DocumentInfoFragment;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;

/**
 * Museum administration: one {@link DocumentInfoFragment} per external document (info, set as
 * default, open) and the export of the playback statistics into the statistics export location.
 */
public class DocumentManagementActivity extends VolumeControlledActivity implements ServiceConsumer<ContentService> {

    private LocalServiceConnection<ContentService> contentServiceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppState.inMuseumMode(this)) {
            enableImmersiveMode();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);
        setTitle(getString(R.string.document_management_title));
        displayBattery();

        // Inflated with attachToRoot true, so the layout becomes a child of the navigation
        // layout's content container.
        getLayoutInflater().inflate(R.layout.document_management, (ViewGroup) findViewById(R.id.content_container), true);
        findViewById(R.id.export_statistics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportStatistics();
            }
        });

        // This activity is the consumer, so onServiceConnected below runs once the bind completes;
        // BIND_AUTO_CREATE starts the service if it is not running.
        contentServiceConnection = new LocalServiceConnection<>(this);
        bindService(new Intent(this, ContentService.class), contentServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the field after unbinding makes a second call skip the unbind.
        if (contentServiceConnection != null) {
            unbindService(contentServiceConnection);
            contentServiceConnection = null;
        }
    }

    /**
     * The fragments are added once; after a recreation the fragment manager has restored them.
     * HTML contents have no document info and are left out.
     */
    @Override
    public void onServiceConnected(ContentService service) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Committing after the state was saved would throw an IllegalStateException, so that case
        // adds nothing.
        if (!fragmentManager.getFragments().isEmpty() || fragmentManager.isStateSaved()) {
            return;
        }
        service.updateAvailableDocuments();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (ContentInfo content : service.getExternalDocumentInfos()) {
            // Entries that are not documents, or have no identifier, get no fragment.
            if (content instanceof DocumentInfo && content.identifier != null) {
                Bundle args = new Bundle();
                args.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, ((DocumentInfo) content).getIdentifier().getBundle());
                DocumentInfoFragment fragment = new DocumentInfoFragment();
                fragment.setArguments(args);
                transaction.add(R.id.document_list, fragment);
            }
        }
        // All fragments go in one commit; with no documents the transaction is empty.
        transaction.commit();
    }

    @Override
    public void onServiceDisconnected() {
    }

    private void exportStatistics() {
        DocumentStatistics.getInstance(this).export();
        // String.valueOf shows a null export location as the text "null".
        Toast.makeText(this, getString(R.string.statistics_exported, String.valueOf(AppState.getStatisticsExportLocation(this))), Toast.LENGTH_LONG).show();
    }
}

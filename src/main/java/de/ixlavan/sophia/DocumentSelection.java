package de.ixlavan.sophia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.ListItem;
import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Museum mode start screen when no default document can be opened: lists the documents and HTML
 * contents found in the external SOPHiA directory. A document is opened through
 * {@link RoutingUtils#selectDocument}, which also makes it the default when none is set; an HTML
 * content is shown in {@link HtmlContentActivity}.
 */
public class DocumentSelection extends VolumeControlledActivity implements ServiceConsumer<ContentService> {

    private LocalServiceConnection<ContentService> contentServiceConnection;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppState.inMuseumMode(this)) {
            enableImmersiveMode();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);
        setTitle(getString(R.string.document_selection_title));
        // This screen is the root of its task, so there is nothing to go back to.
        navigationBar.setButtonVisibility(1, false);
        displayBattery();

        listView = new ListView(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openContent((ContentInfo) parent.getItemAtPosition(position));
            }
        });
        ((ViewGroup) findViewById(R.id.content_container)).addView(listView);

        contentServiceConnection = new LocalServiceConnection<>(this);
        bindService(new Intent(this, ContentService.class), contentServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (contentServiceConnection != null) {
            unbindService(contentServiceConnection);
            contentServiceConnection = null;
        }
    }

    @Override
    public void onServiceConnected(ContentService service) {
        service.updateAvailableDocuments();
        List<ContentInfo> contents = service.getExternalDocumentInfos();
        Collections.sort(contents, new Comparator<ContentInfo>() {
            @Override
            public int compare(ContentInfo a, ContentInfo b) {
                return getDisplayName(a).compareToIgnoreCase(getDisplayName(b));
            }
        });
        listView.setAdapter(new ContentAdapter(this, contents));
    }

    @Override
    public void onServiceDisconnected() {
    }

    private void openContent(ContentInfo content) {
        ContentService service = contentServiceConnection.getService();
        if (content instanceof DocumentInfo) {
            if (!RoutingUtils.selectDocument((DocumentInfo) content, this, service)) {
                Toast.makeText(this, R.string.document_cannot_be_opened, Toast.LENGTH_LONG).show();
            }
        } else {
            RoutingUtils.displayHtmlContent(this, content);
        }
    }

    /**
     * A document shows its name, or its file name when its description could not be read; an HTML
     * content shows its content id.
     */
    static String getDisplayName(ContentInfo content) {
        if (content instanceof DocumentInfo) {
            DocumentInfo info = (DocumentInfo) content;
            return info.getDocumentName() != null ? info.getDocumentName() : info.getFileName();
        }
        return content.identifier.id;
    }

    private static class ContentAdapter extends StyledListAdapter<ContentInfo> {

        ContentAdapter(Context context, List<ContentInfo> contents) {
            super(context, contents);
        }

        @Override
        protected void bindItem(ListItem item, ContentInfo data) {
            item.setTitle(getDisplayName(data));
            if (data instanceof DocumentInfo) {
                item.setSubTitle(((DocumentInfo) data).getFileName());
            } else {
                item.setSubTitle(context.getString(R.string.html_content_label));
            }
        }
    }
}

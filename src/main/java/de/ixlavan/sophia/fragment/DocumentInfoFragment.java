/*
 * Shows the stored metadata of one document (file name, name, version, language and tour counts)
 * and offers two actions: making it the default document or opening it. The view is built from one
 * of two entry points: onCreateView when the content service is already bound, or
 * onServiceConnected once the view exists. Both end in setupView, which loads the DocumentInfo
 * that the button handlers later use. If the info is missing or obsolete, a toast is shown and
 * both buttons are disabled instead.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.ixlavan.sophia.DocumentManagementActivity;
import de.ixlavan.sophia.R;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.util.RoutingUtils;

public class DocumentInfoFragment extends BaseDocumentFragment {
    private View infoView;
    /**
     * Set by setupView and read by both button handlers. Listeners are attached only after the
     * info has passed the validity check, so an enabled, wired button always finds it set.
     */
    private DocumentInfo info = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in a field so that setupView can still fill it if the service connects
        // only after this method has returned.
        infoView = inflater.inflate(R.layout.document_info, null);
        if (isContentServiceAvailable()) {
            setupView(getContentService());
        }
        return infoView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view reference makes a later onServiceConnected skip setupView while no
        // view exists.
        infoView = null;
        info = null;
    }

    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);
        if (infoView != null) {
            setupView(service);
        }
    }

    private void setupView(ContentService service) {
        DocumentIdentifier documentIdentifier = getDocumentIdentifier();
        info = service.getDocumentInfo(documentIdentifier);
        // An obsolete info is handled like a missing one. The labels stay unfilled and no click
        // listener is attached, so the buttons would do nothing even before being disabled.
        if (info == null || info.isObsolete()) {
            String message = "Document %s (%d) seems to be invalid.";
            Toast.makeText(getActivity(), String.format(message, documentIdentifier.id, documentIdentifier.version), Toast.LENGTH_LONG).show();
            disableButtons();
            return;
        }
        ((TextView)infoView.findViewById(R.id.info_label_file_name)).setText(getString("Dateiname"));
        ((TextView)infoView.findViewById(R.id.info_label_doc_name)).setText(getString("Name"));
        ((TextView)infoView.findViewById(R.id.info_label_info)).setText(getString("Info"));
        ((TextView)infoView.findViewById(R.id.info_label_doc_version)).setText(getString("Dokument-Version"));
        ((TextView)infoView.findViewById(R.id.info_label_lang_count)).setText(getString("Sprachen"));
        ((TextView)infoView.findViewById(R.id.info_label_tour_count)).setText(getString("Touren"));
        ((TextView)infoView.findViewById(R.id.info_label_actions)).setText(getString("Operationen"));
        ((TextView)infoView.findViewById(R.id.info_file_name)).setText(info.getFileName());
        ((TextView)infoView.findViewById(R.id.info_doc_name)).setText(info.getDocumentName());
        ((TextView)infoView.findViewById(R.id.info_doc_version)).setText(String.valueOf(info.getDocumentVersion()));
        ((TextView)infoView.findViewById(R.id.info_lang_count)).setText(String.valueOf(info.getLanguageCount()));
        ((TextView)infoView.findViewById(R.id.info_tour_count)).setText(String.valueOf(info.getTourCount()));
        Button defaultButton = infoView.findViewById(R.id.button_set_default);
        defaultButton.setText(getString("Als Standard setzen"));
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAsDefaultDocument();
            }
        });
        Button openButton = infoView.findViewById(R.id.button_open);
        openButton.setText(getString("\u00d6ffnen"));
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDocument();
            }
        });
    }

    private void disableButtons() {
        // getView() is still null while onCreateView runs, so use the inflated view
        View rootView = infoView;
        Button button;

        button = rootView.findViewById(R.id.button_set_default);
        button.setEnabled(false);

        button = rootView.findViewById(R.id.button_open);
        button.setEnabled(false);
    }

    private void setAsDefaultDocument() {
        Activity activity = getActivity();
        // The default is stored before the management screen is started. This activity is then
        // finished, so Back from that screen does not return here.
        AppState.setDefaultDocument(info, activity);

        Intent intent = new Intent(activity, DocumentManagementActivity.class);
        startActivity(intent);

        activity.finish();
    }

    /**
     * The active document, if there is one, is closed before routing to info. This happens even
     * when both identify the same document.
     */
    private void openDocument() {
        DocumentIdentifier activeDocumentIdentifier = AppState.getActiveDocumentIdentifier(getActivity());
        ContentService contentService = getContentService();
        // With no active identifier stored, the service is not queried at all. A null document
        // from the service is likewise skipped.
        Document activeDocument = activeDocumentIdentifier != null ? contentService.getDocument(activeDocumentIdentifier) : null;
        if (activeDocument != null)
            activeDocument.close();

        RoutingUtils.selectDocument(info, getActivity(), contentService);
    }

}

/*
 * Lists the presentations of one exhibit, chosen by the integer id in the fragment arguments, with
 * an optional image banner above the list; tapping a presentation routes to its display. setupView
 * runs from onCreateView if the content service is already bound, otherwise from
 * onServiceConnected once the list view exists. The view reference is dropped in onDestroyView, so
 * a late connection does not touch a destroyed view.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.util.ColorPair;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.adapter.EntityAdapter;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ExhibitFragment extends BaseDocumentFragment {
    /**
     * Argument key for the exhibit id read in setupView. It is read with getInt, so a missing key
     * yields 0.
     */
    public static final String EXHIBIT_ID = "ExhibitFragment.exhibitId";

    private ListView<SACOStandardPresentation> listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView<>(getActivity());
        listView.setOnItemClickListener(presentation -> {
            RoutingUtils.displayPresentation(getActivity(), getDocumentIdentifier(), presentation);
        });
        if (isContentServiceAvailable()) {
            setupView(getContentService());
        }
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }

    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);
        if (listView != null) {
            setupView(service);
        }
    }

    private void setupView(ContentService service) {
        int exhibitId = getArguments().getInt(EXHIBIT_ID);
        Document document = service.getDocument(getDocumentIdentifier());
        SACOExhibit exhibit = document.findFirst(SACOExhibit.class, "id", exhibitId);

        Activity activity = getActivity();

        activity.setTitle(exhibit.getDisplayName());
        List<SACOStandardPresentation> presentations = new LinkedList<>(exhibit.getPresentations());
        // Sorting comes before the removal below, so the entry dropped is the first one in
        // comparator order.
        Collections.sort(presentations, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
        // Both conditions must hold. An exhibit that auto-starts its first presentation but does
        // not ask to hide it keeps that presentation in the list.
        if (exhibit.getAutoStartFirstPresentation() && ModelUtil.getHideFirstPresentation(exhibit)) {
            presentations.remove(0);
        }
        EntityAdapter adapter = new EntityAdapter<>(activity, presentations);
        adapter.setListItemTemplate(ModelUtil.getListItemTemplate(exhibit));
        int minimumVisibleRows = ModelUtil.getMinimumListRows(exhibit, 2);

        String bannerImageId = ModelUtil.getBannerImageIdentifier(exhibit);
        // Without a banner identifier the exhibit's own image is used. With one, the image is
        // looked up by identifier in the exhibit's document, and a failed lookup leaves the list
        // without a banner.
        SACOAStandardImage image = bannerImageId == null ? exhibit.getImage() :
                exhibit.getDocument().findFirst(SACOAStandardImage.class, "identifier", bannerImageId);
        if (image != null) {
            // The file path is resolved through the image's own document rather than assumed from
            // the exhibit.
            Document imageDocument = image.getDocument();
            File imagePath = imageDocument.getPath(image);

            listView.setImageBanner(Uri.fromFile(imagePath));

            ColorPair colors = ModelUtil.getTextColors(exhibit);
            listView.setBannerTitleColors(colors.first, colors.second);

            // The title falls back from the long display name to the display name, and the details
            // fall back from the artist name to the short description. A title or detail that is
            // still null after its fallback is simply not set.
            String text = ModelUtil.getLongDisplayName(exhibit);
            if (text == null) {
                text = exhibit.getDisplayName();
            }
            if (text != null) {
                listView.setBannerTitle(text);
            }

            text = ModelUtil.getArtistName(exhibit);
            if (text == null) {
                text = exhibit.getShortDescriptionText();
            }
            if (text != null) {
                listView.setBannerDetails(text);
            }
        }
        listView.setMinimumVisibleRows(minimumVisibleRows);
        listView.setAdapter(adapter);
    }
}

/*
 * Lists the tours of a document, meaning its containers with no parent container, and passes the
 * tapped one to the host activity through TourSelectionListener. setupViewData fills the list once
 * both the ListView and the content service exist. This happens in onCreateView or in
 * onServiceConnected, whichever of the two runs second. Items are sorted by
 * ModelUtil.TOUR_COMPARATOR and rendered with a template built from the document's UI strings. An
 * optional banner image is set on the list as well.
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
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.adapter.EntityAdapter;
import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TourSelectionFragment extends BaseDocumentFragment {

	private ListView<SACOContainer> list;
	private TourSelectionListener selectionListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		checkActivityInterface(activity, TourSelectionListener.class);
		selectionListener = (TourSelectionListener)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		list = new ListView<>(getActivity());
		list.setMinimumVisibleRows(2);
		// A click passes the document identifier along with the tapped container.
		list.setOnItemClickListener(item -> selectionListener.onTourSelected(getDocumentIdentifier(), item));

		if (isContentServiceAvailable()) {
			setupViewData(getContentService());
		}

		return list;
	}

	@Override
	public void onServiceConnected(ContentService service) {
		super.onServiceConnected(service);
		
		// Only fill the list if onCreateView has already created it; otherwise onCreateView does
		// it itself.
		if (list != null) {
			setupViewData(service);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulled so a later service connection does not fill a list that is no longer shown.
		list = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		selectionListener = null;
	}

	private void setupViewData(ContentService service) {
		Document doc = service.getDocument(getDocumentIdentifier());

		// top-level containers are the tours
		List<SACOContainer> tourContainers = doc.find(SACOContainer.class, 
				new Filter("sacocontainer_parentcontainer_id", null));

		// Sorting happens before the adapter is built, so the list shows the tours in comparator
		// order.
		Collections.sort(tourContainers, ModelUtil.TOUR_COMPARATOR);

		Map<String, String> uiStrings = doc.getUIStrings();

		StyledListAdapter.ListItemTemplate template = ModelUtil.createListItemTemplate(uiStrings);

		EntityAdapter<SACOContainer> adapter = new EntityAdapter<SACOContainer>(getActivity(), tourContainers);
		adapter.setListItemTemplate(template);

		list.setAdapter(adapter);
		
		// Without a bannerImageIdentifier entry the lookup falls back to tourSelectionBanner. If
		// no image has the chosen identifier, no banner is set.
		String bannerIdentifier = uiStrings.get("bannerImageIdentifier");
		if (bannerIdentifier == null) {
			bannerIdentifier = "tourSelectionBanner";
		}

		SACOAStandardImage banner = doc.findFirst(SACOAStandardImage.class,
				"identifier", bannerIdentifier);
		if (banner != null) {
			list.setImageBanner(Uri.fromFile(doc.getPath(banner)));
		}
	}

	public static interface TourSelectionListener {
		void onTourSelected(DocumentIdentifier doc, SACOContainer tour);
	}

}

/*
 * Fills a list with the children of this fragment's container once both the view and the content
 * service exist. Whichever of onCreateView and onServiceConnected runs second calls setupList,
 * which asks the document for every entity whose parent container id matches, sorts them and binds
 * them through an EntityAdapter with a template built from the document's UI strings. The list
 * field marks whether a view exists, and onDestroyView clears it so that a later service
 * connection does not fill a discarded view.
 */
package de.ixlavan.sophia.access;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.adapter.EntityAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Fragment that lists the children of its container in document order. A tapped child is handed to
 * the host's AccessModuleHandler.
 */
public class ListAccessModule extends AccessModule {

	/**
	 * Non-null only between onCreateView and onDestroyView; onServiceConnected reads it to tell
	 * whether a view is there to fill.
	 */
	private ListView<SACOEntity> list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView<>(getActivity());
		list.setMinimumVisibleRows(2);
		// The click passes this fragment's container along with the tapped child, so the handler
		// knows which level the choice came from.
		list.setOnItemClickListener(item -> getAccessModuleHandler().onChildSelected(getContainer(), item));

		// The list is filled by whichever of onCreateView and onServiceConnected comes second.
		if (isContentServiceAvailable()) {
			setupList();
		}
		return list;
	}

	@Override
	public void onServiceConnected(ContentService contentService) {
		super.onServiceConnected(contentService);
		if (list != null) {
			setupList();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		list = null;
	}

	/**
	 * Needs both a connected content service and a non-null list; each call builds a fresh
	 * adapter, so calling it again replaces the rows rather than adding to them.
	 */
	private void setupList() {
		final SACOContainer container = getContainer();
		getActivity().setTitle(container.getDisplayName());

		Document doc = container.getDocument();
		List<SACOEntity> children = doc.find(SACOEntity.class,
				new Filter("sacocontainer_parentcontainer_id", container.getId()));
		// Sorts the found list in place, so the rows follow the default entity order rather than
		// the order the query returned them in.
		Collections.sort(children, ModelUtil.DEFAULT_ENTITY_COMPARATOR);

		EntityAdapter<SACOEntity> adapter = new EntityAdapter<>(getActivity(), children);
		adapter.setListItemTemplate(ModelUtil.createListItemTemplate(doc.getUIStrings()));
		list.setAdapter(adapter);
	}
}

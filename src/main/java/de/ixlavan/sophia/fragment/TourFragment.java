/*
 * Shows the start screen for one tour and reports to the host activity through TourListener when
 * that tour begins. The tour is the container whose id is the int stored under TOUR_ID in the
 * fragment arguments. onServiceConnected looks up the container and, if the view already exists,
 * fills it. onCreateView fills the view only when the service is already available, and setupView
 * reads tourContainer, so the lookup has to have run first. Pressing start either plays the
 * container's intro presentation and starts the tour once it returns not CANCELED, or starts the
 * tour at once when there is no intro.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.BasePresentationActivity;
import de.ixlavan.sophia.GuidingPresentationActivity;
import de.ixlavan.sophia.R;
import de.ixlavan.sophia.SOPHiADocumentActivity;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.presentation.PresentationState;
import de.ixlavan.sophia.widget.SegmentedButton;

public class TourFragment extends BaseDocumentFragment {

	/**
	 * These two request codes tell the help and intro presentations apart in onActivityResult.
	 */
	private static final int REQUEST_DISPLAY_HELP = 0;
	private static final int REQUEST_DISPLAY_CONTAINER_INTRO = 1;

	/**
	 * Argument key holding the int id of the container this fragment shows.
	 */
	public static final String TOUR_ID = "TourFragment.tourId";

	private View view;
	private TourListener tourListener;
	
	/**
	 * Looked up by id in onServiceConnected and shared by setupView, both button handlers and
	 * onActivityResult.
	 */
	private SACOContainer tourContainer;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		checkActivityInterface(activity, TourListener.class);
		tourListener = (TourListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.startup_view, null);

		if (isContentServiceAvailable()) {
			setupView(getContentService());
		}

		return view;
	}

	@Override
	public void onServiceConnected(ContentService service) {
		super.onServiceConnected(service);
		
		// For example, arguments holding 7 under TOUR_ID make the lookup below return the first
		// SACOContainer whose id is 7.
		int id = getArguments().getInt(TOUR_ID);
		
		Document doc = service.getDocument(getDocumentIdentifier());
		tourContainer = doc.findFirst(SACOContainer.class, 
				"id", id);

		if (view != null) {
			setupView(service);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		view = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tourListener = null;
		tourContainer = null;
	}

	private void setupView(ContentService service) {
		// The title comes from the tour container's display name only when no custom title
		// applies.
		if (!hasCustomTitle()) {
			getActivity().setTitle(tourContainer.getDisplayName());
		}

		SegmentedButton startButton = view.findViewById(R.id.start_button);
		startButton.setText(getString("start.button.start.title"));
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStartPressed();
			}
		});

		SegmentedButton helpButton = view.findViewById(R.id.help_button);
		helpButton.setText(getString("start.button.help.title"));
		// Help comes from the tour container's own language, not from the document's active
		// language.
		if (tourContainer.getLanguage().getHelpPresentation() == null) {
			// INVISIBLE keeps the button's space in the layout, and no listener is set because
			// there is no help presentation to open.
			helpButton.setVisibility(View.INVISIBLE);
		} else {
			helpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					displayHelpPresentation();
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle b = data.getBundleExtra(BasePresentationActivity.PRESENTATION_INFO);
		PresentationInfo info = PresentationInfo.fromBundle(b);
		
		// Results for REQUEST_DISPLAY_HELP are not acted on; only an intro that ended in a state
		// other than CANCELED starts the tour.
		if (requestCode == REQUEST_DISPLAY_CONTAINER_INTRO && info.state != PresentationState.CANCELED) {
			tourListener.onTourStarted(getDocumentIdentifier(), tourContainer);
		}
	}

	private void displayHelpPresentation() {
		Intent intent = new Intent(getActivity(), GuidingPresentationActivity.class)
				.putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle())
				.putExtra(SOPHiADocumentActivity.DOCUMENT_LANGUAGE, tourContainer.getLanguage().getLangCode())
				.putExtra(BasePresentationActivity.PRESENTATION_INFO, new PresentationInfo(tourContainer.getLanguage().getHelpPresentation()).getBundle());

		startActivityForResult(intent, REQUEST_DISPLAY_HELP);
	}

	private void onStartPressed() {
		SACOGuidingPresentation gp = tourContainer.getIntroPresentation();
		// Without an intro presentation the tour starts directly, through the same listener call
		// that onActivityResult makes after an intro.
		if (gp != null) {
			Intent intent = new Intent(getActivity(), GuidingPresentationActivity.class)
					.putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle())
					.putExtra(SOPHiADocumentActivity.DOCUMENT_LANGUAGE, tourContainer.getLanguage().getLangCode())
					.putExtra(BasePresentationActivity.PRESENTATION_INFO, new PresentationInfo(gp).getBundle());

			startActivityForResult(intent, REQUEST_DISPLAY_CONTAINER_INTRO);
		} else {
			tourListener.onTourStarted(getDocumentIdentifier(), tourContainer);
		}
	}

	public static interface TourListener {
		void onTourStarted(DocumentIdentifier ident, SACOContainer container);
	}

}

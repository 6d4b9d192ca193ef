/*
 * Shows the language start screen with a start button and a help button, and tells the host
 * activity through LanguageViewListener when the user moves on. The view is filled by setupView
 * once both the inflated layout and the content service exist. onCreateView does this when the
 * service is already connected, and onServiceConnected does it when the view already exists. Help
 * opens the active language's help presentation in GuidingPresentationActivity. A help run that
 * returns in any state other than CANCELED counts as the same selection as pressing start.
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
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.presentation.PresentationState;
import de.ixlavan.sophia.widget.SegmentedButton;

public class LanguageViewFragment extends BaseDocumentFragment {

	/**
	 * Request code handed to startActivityForResult for the help presentation and matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_DISPLAY_HELP = 0;

	private View view;
	private LanguageViewListener langViewListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast below relies on the host activity implementing LanguageViewListener, which
		// checkActivityInterface is called to verify first.
		checkActivityInterface(activity, LanguageViewListener.class);
		langViewListener = (LanguageViewListener) activity;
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

		// Only fill the view if onCreateView has already run; otherwise onCreateView does it
		// itself once the layout is inflated.
		if (view != null) {
			setupView(service);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that a service connection arriving after the view is gone skips setupView
		// instead of filling a detached layout.
		view = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		langViewListener = null;
	}

	private void setupView(ContentService service) {
		Document doc = service.getDocument(getDocumentIdentifier());

		// The title comes from the active language's display name only when no custom title
		// applies.
		if (!hasCustomTitle()) {
			getActivity().setTitle(doc.getActiveLanguage().getDisplayName());
		}

		SegmentedButton startButton = view.findViewById(R.id.start_button);
		startButton.setText(getString("start.button.start.title"));
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				langViewListener.onLanguageViewSelection();
			}
		});

		SegmentedButton helpButton = view.findViewById(R.id.help_button);
		helpButton.setText(getString("start.button.help.title"));
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayHelpPresentation();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle b = data.getBundleExtra(BasePresentationActivity.PRESENTATION_INFO);
		PresentationInfo info = PresentationInfo.fromBundle(b);
		
		// The help presentation counts as finished when it returns any state but CANCELED, and the
		// user then moves on exactly as with the start button.
		if (requestCode == REQUEST_DISPLAY_HELP && info.state != PresentationState.CANCELED) {
			langViewListener.onLanguageViewSelection();
		}
	}

	private void displayHelpPresentation() {
		Document document = getContentService().getDocument(getDocumentIdentifier());

		SACOLanguage language = document.getActiveLanguage();

		Intent intent = new Intent(getActivity(), GuidingPresentationActivity.class)
				.putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle())
				.putExtra(SOPHiADocumentActivity.DOCUMENT_LANGUAGE, language.getLangCode())
				.putExtra(BasePresentationActivity.PRESENTATION_INFO, new PresentationInfo(language.getHelpPresentation()).getBundle());

		startActivityForResult(intent, REQUEST_DISPLAY_HELP);
	}

	public static interface LanguageViewListener {
		void onLanguageViewSelection();
	}

}

package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.ResourceUtil;

/**
 * Abstract superclass for fragments that are bolted to a SOPHiA knowledge document. Provides shared
 * operations to set up a connection to the content service (required to activate a language in
 * a {@link de.ixlavan.sophia.document.Document}).
 */
public abstract class BaseDocumentFragment extends Fragment implements ServiceConsumer<ContentService> {
	/**
	 * Tag for fragment argument {@link DocumentIdentifier} over a bundle
	 */
	public static String DOCUMENT_IDENTIFIER = "documentIdentifier";

	/**
	 * Tag for fragment argument of the document language code
	 */
	public static String DOCUMENT_LANGUAGE = "documentLanguage";

	/**
	 * Tag for fragment argument of the display title (if not from document)
	 */
	public static String DISPLAY_TITLE = "titleToDisplay";

	private static final String LOG_TAG = "BaseDocumentFragment";

	private DocumentIdentifier identifier;

	private LocalServiceConnection<ContentService> contentServiceConnection;

	private boolean hasCustomTitle = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Arguments must be set and carry the identifier bundle; otherwise attaching fails.
		Bundle documentIdentifier = getArguments().getBundle(DOCUMENT_IDENTIFIER);
		if (documentIdentifier == null) {
			throw new IllegalArgumentException(this.getClass().getName() + " requires a document identifier argument.");
		}
		identifier = new DocumentIdentifier(documentIdentifier);

		//Connect the content service
		contentServiceConnection = new LocalServiceConnection<ContentService>(this);
		// When hosted inside a parent activity, the service is bound through the parent, and
		// onDestroy picks the same activity so the unbind matches this bind.
		Activity docUtilActivity = activity.getParent();
		if (docUtilActivity == null) {
			docUtilActivity = activity;
		}
		docUtilActivity.bindService(new Intent(activity, ContentService.class), contentServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments().containsKey(DISPLAY_TITLE)) {
			// The flag follows the key's presence, even if the stored title is null.
			hasCustomTitle = true;
			getActivity().setTitle(getArguments().getCharSequence(DISPLAY_TITLE));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//unbind from service
		if (contentServiceConnection != null) {
			// Must resolve to the same activity as in onAttach, since unbinding a connection from
			// a context it was not bound on throws.
			Activity docUtilActivity = getActivity().getParent();
			if (docUtilActivity == null) {
				docUtilActivity = getActivity();
			}
			docUtilActivity.unbindService(contentServiceConnection);
			contentServiceConnection = null;
		}
	}

	/**
	 * Provide subclasses with access to the {@link DocumentIdentifier} representing the knowledge
	 * document they handle.
	 *
	 * @return the identifier of the document this fragment represents
	 */
	protected DocumentIdentifier getDocumentIdentifier() {
		return identifier;
	}

	protected String getString(String key) {
		if (isContentServiceAvailable()) {
			// Falls back to the app resource string when the document is missing or the service is
			// not yet connected.
			Document doc = contentServiceConnection.getService().getDocument(identifier);
			if (doc != null) {
				return doc.getString(key);
			}
		} else {
			/* Use of this class implies that the content service instance is available when
			 * bound, so this situation might indicate a timing problem.
			 */
			Log.w(LOG_TAG, "BaseDocumentFragment.getString called before a document service connection was available");
		}
		return ResourceUtil.getString(key, getActivity());
	}

	@Override
	public void onServiceConnected(ContentService service) {
		String languageCode = getArguments().getString(DOCUMENT_LANGUAGE);
		if (languageCode != null) {
			Document doc = service.getDocument(identifier);
			// A language that is already active is kept, and the argument only sets one when none
			// is active. The document must exist for this identifier.
			if (doc.getActiveLanguageCode() == null) {
				doc.activateLanguageByCode(languageCode);
			}
		}
	}

	@Override
	public void onServiceDisconnected() {
		//not used in this context
	}

	protected boolean isContentServiceAvailable() {
		return contentServiceConnection != null && contentServiceConnection.isConnected();
	}

	protected ContentService getContentService() {
		// The connection is null before onAttach and after onDestroy, so callers should check
		// isContentServiceAvailable first.
		return contentServiceConnection.getService();
	}

	/**
	 * Throws a {@link ClassCastException} if the given activity does not implement,
	 * respectively extend, a given interface or class
	 *
	 * @param activity  the activity this request should check
	 * @param interface_ the interface/class to check for
	 */
	protected static void checkActivityInterface(Activity activity, Class<?> interface_) {
		if (!interface_.isInstance(activity)) {
			throw new ClassCastException(activity.toString() + " must implement " + interface_.getName());
		}
	}

	/**
	 * If this fragment was instantiated with a custom display title, this convenience
	 * method can be used to check whether the external instance has to take care of showing
	 * the correct title (selected custom title or title loaded from document)
	 *
	 * @return true if this fragment was configured with a custom display title
	 */
	protected boolean hasCustomTitle() {
		return hasCustomTitle;
	}
}

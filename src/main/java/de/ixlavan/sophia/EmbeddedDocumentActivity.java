/*
 * Hosts one downloadable document inside a tab of a parent tabbed activity and steps the visitor
 * through it by swapping fragments in the content view. The flow is: check that the document is
 * installed (otherwise show a download view), pick a language, show an optional welcome text, pick
 * a tour, play an optional intro, then show the container's access module and any exhibits or
 * presentations chosen from it. The first fragment shown is the root and every later one goes on
 * the back stack, so the parent's back arrow pops one step at a time. A middle navigation-bar
 * button switches between a container's primary and secondary access module; the secondary one is
 * layered on without a back stack entry. Navigation state lives in fields that are saved and
 * restored across recreation.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.ixlavan.sophia.access.AccessModule;
import de.ixlavan.sophia.access.AttachAccessModule;
import de.ixlavan.sophia.access.KeypadAccessModule;
import de.ixlavan.sophia.access.ListAccessModule;
import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentListener;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.fragment.ContentDownloadFragment;
import de.ixlavan.sophia.fragment.ExhibitFragment;
import de.ixlavan.sophia.fragment.LanguageSelectionFragment;
import de.ixlavan.sophia.fragment.LanguageViewFragment;
import de.ixlavan.sophia.fragment.TourFragment;
import de.ixlavan.sophia.fragment.TourSelectionFragment;
import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOAttachAccess;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOKeypadAccess;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * Activity embedded in a tab. The parent activity must be a SOPHiATabbedActivity, because title,
 * back arrow, tabs and navigation-bar button are all driven through casts of getParent().
 */
@SuppressWarnings("ConstantConditions")
public class EmbeddedDocumentActivity extends SOPHiADocumentActivity implements LanguageSelectionFragment.LanguageSelectionListener, TourSelectionFragment.TourSelectionListener,
		TourFragment.TourListener, AccessModule.AccessModuleHandler, AttachAccessModule.PluginActionHandler, SOPHiATabbedActivity.BackButtonHandler,
		LanguageViewFragment.LanguageViewListener,
		ContentListener {
	private static final String TAG = "sophia";
	private static final String DISPLAYED_TITLE = "EmbeddedDocumentActivity.displayedTitle";
	private static final String ACTIVE_LANGUAGE = "EmbeddedDocumentActivity.activeLanguageCode";
	private static final String LANGUAGE_SELECTION = "languageSelection";
	private static final String TOUR_SELECTION = "tourSelection";
	private static final String TOUR_VIEW = "tourView";
	private static final String EXHIBIT_VIEW = "exhibitView";
	private static final String DOWNLOAD_VIEW = "downloadView";
	private static final String LANGUAGE_VIEW = "languageSelection";

	private static final String IS_DISPLAYING_BACK_BUTTON = "EmbeddedDocumentActivity.isDisplayingBackButton";
	private static final String IS_DISPLAYING_SECONDARY_ACCESS_MODULE = "EmbeddedDocumentActivity.isDisplayingSecondaryAccessModule";

	private static final String SECONDARY_ACCESS_MODULE = "secondaryAccessModule";

	private static final String CONTAINER_ID = "containerID";
	private static final String CONTAINER_VIEW = "containerView";
	private static final String CONTAINER_KEYPAD_FORCED = "containerKeypadForced";

	/**
	 * Keys for intent extras that the launching code supplies; onCreate and checkContent read them
	 * back.
	 */
	static final String TAB_NAME = "EmbeddedDocumentActivity.tabName";
	static final String ROOT_TITLE = "EmbeddedDocumentActivity.rootTitle";
	static final String DOCUMENT_CONTENT = "EmbeddedDocumentActivity.documentContent";
	static final String FORCE_KEYPAD = "EmbeddedDocumentActivity.forceKeypad";
	static final String USE_KEYPAD_SWITCH = "EmbeddedDocumentActivity.useKeypadSwitch";
	static final String HTML_TAB_CONTENT = "EmbeddedDocumentActivity.htmlTabContent";
	static final String HTML_FILE_NAME = "EmbeddedDocumentActivity.htmlFileName";

	private static final String HAS_ROOT_FRAGMENT = "hasRootFragment";

	/**
	 * Request code for a container intro; its result is handled whatever the result code is.
	 */
	private static final int REQUEST_INTRO = 1;
	/**
	 * Request code for an exhibit's first presentation; the exhibit view only follows when the
	 * result is RESULT_OK.
	 */
	private static final int REQUEST_EXHIBIT_INTRO = 2;

	/**
	 * Container ID used when there is no container, as for the document-wide forced keypad;
	 * toggleAccessModule passes a container ID on only when it is above this value.
	 */
	private static final int NO_ID = 0;

	private static final String EXHIBIT_ID = "exhibitId";

	private static final String REPLACED_FRAGMENT_TAG = "replacedFragmentTag";

	private String activeLanguageCode;
	private String rootTitle;
	private String tabName;
	private Bundle docContent;
	private boolean forceRootKeypad;
	private boolean useKeypadSwitch;
	private CharSequence displayedTitle;
	private boolean isContentChecked;
	/**
	 * True while the secondary module is laid over the primary one, which is then detached under
	 * replacedFragmentTag.
	 */
	private boolean isDisplayingSecondaryAccessModule;
	/**
	 * Identifier of the current container's secondary access module: "keypad", "list", an attach
	 * access identifier, or null when the container has none.
	 */
	private String secondaryAccessModule;
	/**
	 * Container whose access module is on screen, or whose intro activity is running;
	 * onActivityResult looks the container up again by this ID.
	 */
	private int containerID;
	private boolean containerKeypadForced;
	private boolean isDisplayingBackButton;
	/**
	 * False until the first fragment is shown; that fragment gets no back stack entry, and every
	 * later one does.
	 */
	private boolean hasRootFragment = false;

	/**
	 * Tag of the primary access module that was detached while the secondary one is shown, so it
	 * can be attached again.
	 */
	private String replacedFragmentTag;
	/**
	 * Exhibit whose first presentation was started for a result, kept so onActivityResult can open
	 * that exhibit.
	 */
	private int exhibitId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = this.getIntent();
		// Launch options come from the intent each time; the navigation state below comes only
		// from the saved bundle.
		rootTitle = intent.getStringExtra(ROOT_TITLE);
		tabName = intent.getStringExtra(TAB_NAME);
		docContent = intent.getBundleExtra(DOCUMENT_CONTENT);
		forceRootKeypad = intent.getBooleanExtra(FORCE_KEYPAD, false);
		useKeypadSwitch = intent.getBooleanExtra(USE_KEYPAD_SWITCH, false);

		if (savedInstanceState != null) {
			activeLanguageCode = savedInstanceState.getString(ACTIVE_LANGUAGE);
			displayedTitle = savedInstanceState.getCharSequence(DISPLAYED_TITLE);
			isDisplayingSecondaryAccessModule = savedInstanceState.getBoolean(IS_DISPLAYING_SECONDARY_ACCESS_MODULE, false);
			secondaryAccessModule = savedInstanceState.getString(SECONDARY_ACCESS_MODULE);
			containerKeypadForced = savedInstanceState.getBoolean(CONTAINER_KEYPAD_FORCED);
			replacedFragmentTag = savedInstanceState.getString(REPLACED_FRAGMENT_TAG);
			isDisplayingBackButton = savedInstanceState.getBoolean(IS_DISPLAYING_BACK_BUTTON);
			containerID = savedInstanceState.getInt(CONTAINER_ID);
			exhibitId = savedInstanceState.getInt(EXHIBIT_ID);
			hasRootFragment = savedInstanceState.getBoolean(HAS_ROOT_FRAGMENT);
		}

		// Only activities started with a tab name get back-button events from the parent;
		// onDestroy unregisters under the same name.
		if (tabName != null) {
			// Attach the back button listener, so that we can respond to button events.
			((SOPHiATabbedActivity)getParent()).addBackButtonHandler(tabName, this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the title that setTitle last stored, since the parent shows a single title for
		// all of its tabs.
		getParent().setTitle(displayedTitle);

		// The flag is cleared in onPause, so the content is checked again on every resume; if the
		// service is not connected yet, onServiceConnected runs the check instead.
		if (!isContentChecked && isContentServiceAvailable()) {
			checkContent();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The download view, if present, is told about the post-resume separately.
		ContentDownloadFragment downloadFragment = (ContentDownloadFragment)getSupportFragmentManager().findFragmentByTag(DOWNLOAD_VIEW);
		if (downloadFragment != null) {
			downloadFragment.onPostResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		/*
		 * We do not want the switch to show up on a tab that doesn't contain the keypad access module.
		 */
		if (this.secondaryAccessModule != null || useKeypadSwitch && hasRootFragment && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			hideAccessModuleSwitch();
		}

		/*
		 * Force a content check on the next resume.
		 */
		this.isContentChecked = false;
	}

	@Override
	public void onServiceConnected(final ContentService contentService) {
		/*
		 * Check that the content is actually installed.
		 */
		if (checkContent()) {
			/*
			 * Restore the active language if the document has none yet.
			 */
			if (activeLanguageCode != null) {
				// A language restored from saved state is activated only if the document has none
				// active yet, so a choice made elsewhere is kept.
				Document document = contentService.getDocument(getDocumentIdentifier());
				if (document != null && document.getActiveLanguageCode() == null) {
					document.activateLanguageByCode(activeLanguageCode);
				}
			}

			/*
			 * Restore any existing state, just as if our content had just become available.
			 */
			if (isInitialLifeCycle()) {
				// Rebuilding the screens only when isInitialLifeCycle() reports true avoids
				// stacking new fragments onto ones that were restored with the activity.
				onContentAvailable();
			}
		}
	}

	/**
	 * Returns whether the document is installed. If it is missing, it replaces everything with a
	 * single download view and resets the navigation state; if present, it may show the access
	 * module switch again.
	 */
	private boolean checkContent() {
		/*
		 * Check that the content is actually installed.
		 */
		this.isContentChecked = true;

		final ContentService contentService = getContentService();
		final Document document = contentService.getDocument(getDocumentIdentifier());
		if (document == null) {
			/*
			 * Check if we're already displaying the download progress.
			 */
			ContentDownloadFragment downloadFragment = (ContentDownloadFragment)getSupportFragmentManager().findFragmentByTag(DOWNLOAD_VIEW);
			// A download view already on screen is kept as it is, so repeated checks while
			// downloading do not rebuild it.
			if (downloadFragment == null) {
				final FragmentManager fm = getSupportFragmentManager();
				// Clears the back stack before the download view replaces the content, so no
				// earlier screen can be returned to.
				fm.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				final Bundle tabContentBundle = getIntent().getBundleExtra(HTML_TAB_CONTENT);
				String preDownloadContentUrl = null;

				if (tabContentBundle != null) {
					AppConfig.TabContent tabContent = AppConfig.TabContent.fromBundle(tabContentBundle);
					final ContentIdentifier tabContentIdentifier = tabContent.getContentIdentifier();
					ContentState state = contentService.getContentState(tabContentIdentifier);
					if (state == ContentState.INSTALLED) {
						final String contentPath = contentService.getContentPath(tabContentIdentifier);
						preDownloadContentUrl = Uri.fromFile(new File(contentPath, getIntent().getStringExtra(HTML_FILE_NAME))).toString();
					} else {
						ContentIdentifier bestInstalled = contentService.findBestMatch(tabContentIdentifier);
						if (bestInstalled != null) {
							final String contentPath = contentService.getContentPath(bestInstalled);
							preDownloadContentUrl = Uri.fromFile(new File(contentPath, getIntent().getStringExtra(HTML_FILE_NAME))).toString();
						}
					}
				}

				Bundle bundle = new Bundle();
				// preDownloadContentUrl stays null when the tab has no content bundle or no
				// installed match.
				bundle.putString("htmlFile", preDownloadContentUrl);
				bundle.putBundle("documentContent", docContent);
				downloadFragment = new ContentDownloadFragment();
				downloadFragment.setArguments(bundle);
				fm.beginTransaction().replace(android.R.id.content, downloadFragment, DOWNLOAD_VIEW).commit();

				// Reset so the next displayNewFragment becomes the root again, with no back stack
				// entry; with nothing left to pop, the back arrow goes.
				hasRootFragment = false;
				setBackButtonVisibility(false);
				isDisplayingSecondaryAccessModule = false;
				replacedFragmentTag = null;
				setTitle(rootTitle);
			}
		} else if (this.secondaryAccessModule != null || useKeypadSwitch && hasRootFragment && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			showAccessModuleSwitch();
		}
		return document != null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves every navigation field that onCreate restores, so that popTopFragment and
		// toggleAccessModule still find the fragments that were restored with the activity.
		super.onSaveInstanceState(outState);
		if (activeLanguageCode != null) {
			outState.putString(ACTIVE_LANGUAGE, activeLanguageCode);
		}
		if (displayedTitle != null) {
			outState.putCharSequence(DISPLAYED_TITLE, displayedTitle);
		}
		outState.putBoolean(IS_DISPLAYING_BACK_BUTTON, isDisplayingBackButton);
		if (tabName != null) {
			outState.putString(TAB_NAME, tabName);
		}

		outState.putBoolean(IS_DISPLAYING_SECONDARY_ACCESS_MODULE, isDisplayingSecondaryAccessModule);
		outState.putString(SECONDARY_ACCESS_MODULE, secondaryAccessModule);

		outState.putInt(CONTAINER_ID, containerID);
		outState.putBoolean(CONTAINER_KEYPAD_FORCED, containerKeypadForced);
		outState.putString(REPLACED_FRAGMENT_TAG, replacedFragmentTag);

		outState.putInt(EXHIBIT_ID, exhibitId);
		outState.putBoolean(HAS_ROOT_FRAGMENT, hasRootFragment);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tabName != null) {
			((SOPHiATabbedActivity)getParent()).removeBackButtonListener(tabName);
		}
	}

	@Override
	public boolean handleBackButtonPressed() {
		if (isDisplayingBackButton) {
			return popTopFragment();
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// The hardware back key goes to the parent, which owns the back handling for all tabs.
		getParent().onBackPressed();
	}

	/**
	 * Pops one back stack step and then brings the switch, back arrow, tabs and orientation in
	 * line with the fragment now on top. Returns false, changing nothing, when the stack was
	 * empty.
	 */
	private boolean popTopFragment() {
		FragmentManager fm = getSupportFragmentManager();
		fm.findFragmentById(android.R.id.content);

		// Runs the pop at once, so the fragment on top can be inspected right after.
		final boolean popped = fm.popBackStackImmediate();

		if (popped) {
			// The secondary module is added without a back stack entry, so the pop leaves it in
			// place and it has to be removed here. The primary it detached, unless the pop removed
			// it, is attached again. Committed now, so the top is checked below.
			if (isDisplayingSecondaryAccessModule) {
				Fragment secondary = fm.findFragmentByTag(SECONDARY_ACCESS_MODULE);
				if (secondary != null) {
					Fragment primary = fm.findFragmentByTag(replacedFragmentTag);
					FragmentTransaction transaction = fm.beginTransaction().remove(secondary);
					if (primary != null) {
						transaction.attach(primary);
					}
					transaction.commitNow();
				}
				isDisplayingSecondaryAccessModule = false;
				replacedFragmentTag = null;
			}
			/*
			 * Once the back stack is empty, the back button is hidden and the keypad switch may be revealed.
			 */
			final boolean empty = 0 == fm.getBackStackEntryCount();
			if (empty) {
				this.setBackButtonVisibility(false);
				if (useKeypadSwitch) {
					showAccessModuleSwitch();
				}
			}

			/*
			 * We are now stepping back to the access module. Check if there's anything under us on the access module stack...
			 */
			Fragment topFragment = fm.findFragmentById(android.R.id.content);
			// An attach access module takes the full screen: tabs and navigation are hidden and
			// any orientation is allowed, as in displayNewFragment.
			if (topFragment instanceof AttachAccessModule) {
				((SOPHiATabbedActivity)getParent()).hideTabsAndNavigation();
				requestOrientation(ActivityOrientation.UNSPECIFIED);
			} else {
				if (topFragment instanceof AccessModule) {
					// The switch state is rebuilt from the container of the module now on top. For
					// example, a list module whose container has a keypad as secondary sets
					// secondaryAccessModule to "keypad" and shows the switch again for that
					// container's ID.
					SACOContainer container = ((AccessModule)topFragment).getContainer();
					if (container != null) {
						secondaryAccessModule = ModelUtil.getSecondaryAccessModule(container);
						isDisplayingSecondaryAccessModule = SECONDARY_ACCESS_MODULE.equals(topFragment.getTag());
						containerID = container.getId();
						// With the keypad switch, an empty stack keeps the switch, now for this
						// container.
						if (secondaryAccessModule != null || empty && useKeypadSwitch) {
							showAccessModuleSwitch();
						} else {
							hideAccessModuleSwitch();
						}
					} else {
						secondaryAccessModule = null;
						isDisplayingSecondaryAccessModule = false;
						containerID = 0;
						// With no container, the switch is hidden only when screens remain to pop
						// and there is no keypad switch.
						if (!empty && !useKeypadSwitch) {
							hideAccessModuleSwitch();
						}
					}
				} else {
					// Other screens, such as the tour selection, belong to no container: only the
					// keypad switch stays, for the document-wide keypad.
					secondaryAccessModule = null;
					containerID = NO_ID;
					if (useKeypadSwitch) {
						showAccessModuleSwitch();
					} else {
						hideAccessModuleSwitch();
					}
				}
				((SOPHiATabbedActivity)getParent()).showTabsAndNavigation();
				restoreOrientation();
			}
		}
		return popped;
	}

	/**
	 * Shows a fragment in the content view. The first call makes it the root without a back stack
	 * entry; later calls add an entry and show the back arrow. For example, language selection as
	 * root, then tour selection, then an access module leaves two entries, so two pops return to
	 * the language selection.
	 */
	private void displayNewFragment(Fragment newFragment, String fragmentTag) {
		// Attach access modules run full screen with free orientation; every other screen restores
		// the tabs and the activity's orientation.
		if (newFragment instanceof AttachAccessModule) {
			((SOPHiATabbedActivity)getParent()).hideTabsAndNavigation();
			requestOrientation(ActivityOrientation.UNSPECIFIED);
		} else {
			((SOPHiATabbedActivity)getParent()).showTabsAndNavigation();
			restoreOrientation();
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(android.R.id.content, newFragment, fragmentTag);
		if (!hasRootFragment) {
			/*
			 * Do not add ourself to the back stack. We cannot go back.
			 */
			hasRootFragment = true;
		} else {
			/*
			 * Add ourself to the back stack - we can go back to this point! And we should have the back arrow activated.
			 */
			transaction.addToBackStack(null);
			setBackButtonVisibility(true);
		}
		// The commit runs asynchronously, so the switch below is updated before the new fragment
		// is actually on screen.
		transaction.commit();
		// Callers set secondaryAccessModule before calling this method, as
		// displayContainerImmediately does, so the switch matches the new screen.
		if (!useKeypadSwitch && secondaryAccessModule == null) {
			hideAccessModuleSwitch();
		} else {
			showAccessModuleSwitch();
		}
	}

	/**
	 * Hides the middle navigation-bar button and drops its listener, so a hidden button cannot
	 * still toggle.
	 */
	private void hideAccessModuleSwitch() {
		((SOPHiATabbedActivity)getParent()).getNavigationBar().setButtonVisibility(2, false).getMiddleButton().setOnClickListener(null);
	}

	private void showAccessModuleSwitch() {
		// The container ID is captured now, so a click toggles for the container current when the
		// switch was shown, even if containerID changes later.
		final int id = this.containerID;
		updateAccessModuleToggleIcon();
		((SOPHiATabbedActivity)getParent()).getNavigationBar().setButtonVisibility(2, true).getMiddleButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAccessModule(id);
			}
		});
	}

	/**
	 * Switches between primary and secondary module without touching the back stack. Showing the
	 * secondary detaches the current fragment, keeping its tag, and adds the new module on top;
	 * switching back removes it and attaches the primary again.
	 */
	private void toggleAccessModule(final int containerId) {
		FragmentManager fm = getSupportFragmentManager();
		if (isDisplayingSecondaryAccessModule) {
			Fragment secondary = fm.findFragmentByTag(SECONDARY_ACCESS_MODULE);
			Fragment primary = fm.findFragmentByTag(replacedFragmentTag);
			fm.beginTransaction().remove(secondary).attach(primary).commit();
			replacedFragmentTag = null;
		} else {
			Fragment accessModule = fm.findFragmentById(android.R.id.content);
			replacedFragmentTag = accessModule.getTag();
			Bundle bundle = new Bundle();
			bundle.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
			bundle.putString(BaseDocumentFragment.DOCUMENT_LANGUAGE, activeLanguageCode);
			if (containerId > 0) {
				bundle.putInt(AccessModule.CONTAINER_ID, containerId);
			}

			Fragment keypad;
			// The module type follows secondaryAccessModule: null or "keypad" gives a keypad,
			// "list" a list, and any other value is looked up as an attach access identifier in
			// the document.
			if (secondaryAccessModule == null || "keypad".equals(secondaryAccessModule)) {
				keypad = new KeypadAccessModule();
			} else if ("list".equals(secondaryAccessModule)) {
				keypad = new ListAccessModule();
			} else {
				final Document document = this.getContentService().getDocument(getDocumentIdentifier());
				final SACOAttachAccess attachAccessModule = document.findFirst(SACOAttachAccess.class, "identifier", secondaryAccessModule);
				if (attachAccessModule != null) {
					bundle.putString(AttachAccessModule.ATTACH_ACCESS_IDENTIFIER, secondaryAccessModule);
					keypad = new AttachAccessModule();
				} else {
					// Fall back to the keypad if no matching attach module exists.
					Log.e(TAG, String.format("No attach module found for the ID '%s'", secondaryAccessModule));
					keypad = new KeypadAccessModule();
				}
			}
			keypad.setArguments(bundle);
			// Detaching instead of removing keeps the primary fragment and its state, so it comes
			// back unchanged when toggled back or when popTopFragment removes the secondary.
			fm.beginTransaction().detach(accessModule).add(android.R.id.content, keypad, SECONDARY_ACCESS_MODULE).commit();
		}
		// Flipped after both branches, so the icon update below sees the new state.
		isDisplayingSecondaryAccessModule = !isDisplayingSecondaryAccessModule;
		updateAccessModuleToggleIcon();
	}

	private void updateAccessModuleToggleIcon() {
		// Example: with the keypad switch on and the primary module showing, the keypad icon
		// appears; once the secondary is shown, the list icon appears unless the secondary is a
		// list, which keeps the keypad icon.
		boolean showKeypadIcon = (useKeypadSwitch && !isDisplayingSecondaryAccessModule) ||
				("keypad".equals(secondaryAccessModule) && !isDisplayingSecondaryAccessModule)
				|| ("list".equals(secondaryAccessModule) && isDisplayingSecondaryAccessModule);
		((SOPHiATabbedActivity)getParent()).getNavigationBar().setButtonIcon(2,
				showKeypadIcon ? R.string.icon_keypad : R.string.icon_list_ul);
	}

	@Override
	public void onContentAvailable() {
		Log.d(TAG, "Content is available - attempting to display it.");

		/*
		 * Content became available (from the download view).
		 */
		final Document doc = getContentService().getDocument(getDocumentIdentifier());

		((SOPHiATabbedActivity)getParent()).onDocumentAvailabilityChanged(getDocumentIdentifier(), true);

		/*
		 * Get all the languages known to this document. If there is only one, we do not show the language selection.
		 */
		this.activeLanguageCode = null;
		// The document identifier is taken again from the loaded document's info, so later lookups
		// use the identifier of the installed document.
		this.setDocumentIdentifier(doc.getInfo().identifier);
		final List<SACOLanguage> languages = doc.getLanguages();
		// The language list is skipped when there is only one language, or when the root keypad is
		// forced; then the first language is used directly.
		if (languages.size() > 1 && !forceRootKeypad) {
			Bundle bundle = new Bundle();
			bundle.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
			if (rootTitle != null) {
				bundle.putCharSequence(BaseDocumentFragment.DISPLAY_TITLE, rootTitle);
			}
			LanguageSelectionFragment languageSelection = new LanguageSelectionFragment();
			languageSelection.setArguments(bundle);
			displayNewFragment(languageSelection, LANGUAGE_SELECTION);
		} else {
			onLanguageSelected(doc, languages.get(0));
		}
	}

	@Override
	public void onLanguageSelected(final Document document, final SACOLanguage selectedLanguage) {
		/*
		 * Start out by activating the selected language in the document.
		 */
		this.activeLanguageCode = selectedLanguage.getLangCode();
		document.activateLanguage(selectedLanguage);

		/*
		 * If we are forcing the keypad, just go directly to it.
		 */
		if (forceRootKeypad) {
			setTitle(rootTitle);
			// The forced root keypad belongs to no container, so displayContainer goes straight to
			// a document-wide keypad.
			displayContainer(getDocumentIdentifier(), null, forceRootKeypad);
		} else {
			/*
			 * Check if we have welcome text that we should show the visitor.
			 */
			SACOLanguage lang = selectedLanguage;
			// The welcome view calls onLanguageViewSelection when the visitor moves on, which then
			// shows the root containers.
			if (lang.getHelpPresentation() != null) {
				Bundle bundle = new Bundle();
				bundle.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
				bundle.putString(BaseDocumentFragment.DOCUMENT_LANGUAGE, activeLanguageCode);
				if (rootTitle != null) {
					bundle.putCharSequence(BaseDocumentFragment.DISPLAY_TITLE, rootTitle);
				}
				LanguageViewFragment hintFragment = new LanguageViewFragment();
				hintFragment.setArguments(bundle);
				displayNewFragment(hintFragment, LANGUAGE_VIEW);
			} else {
				/*
				 * No welcome text, display the root tours we have.
				 */
				displayRootContainers();
			}
		}
	}

	@Override
	public void onTourSelected(DocumentIdentifier documentIdentifier, SACOContainer tour) {
		displayTour(documentIdentifier, tour);
	}

	@Override
	public void onTourStarted(DocumentIdentifier documentIdentifier, SACOContainer tour) {
		// The tour view has already played the intro.
		this.containerKeypadForced = false;
		displayContainerImmediately(tour);
	}

	/**
	 * Root containers are those whose parent container ID is null. Exactly one is opened directly
	 * as a tour; zero or several go to the tour selection.
	 */
	private void displayRootContainers() {
		/*
		 * Get the root containers. If there is only one tour in the content, we do not show the tour selection.
		 */
		final List<SACOContainer> rootItems = getContentService().getDocument(getDocumentIdentifier()).find(SACOContainer.class, new Filter("sacocontainer_parentcontainer_id", null));
		if (rootItems.size() == 1) {
			onTourSelected(getDocumentIdentifier(), rootItems.get(0));
		} else {
			Bundle tourSelectionBundle = new Bundle();
			tourSelectionBundle.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
			tourSelectionBundle.putString(BaseDocumentFragment.DOCUMENT_LANGUAGE, activeLanguageCode);
			// The root title is passed only when the tour selection becomes the root screen.
			if (!hasRootFragment && rootTitle != null) {
				tourSelectionBundle.putCharSequence(BaseDocumentFragment.DISPLAY_TITLE, rootTitle);
			}
			TourSelectionFragment tourSelection = new TourSelectionFragment();
			tourSelection.setArguments(tourSelectionBundle);
			displayNewFragment(tourSelection, TOUR_SELECTION);
		}
	}

	private void displayTour(final DocumentIdentifier documentIdentifier, final SACOContainer tour) {
		final SACOGuidingPresentation intro = tour.getIntroPresentation();
		// A missing or auto-start intro skips the tour view; displayContainer still plays an
		// auto-start intro as an activity.
		if (intro == null || intro.getAutoStart()) {
			displayContainer(documentIdentifier, tour, false);
		} else {
			TourFragment tourView = new TourFragment();
			Bundle bundle = new Bundle();
			bundle.putBundle(TourFragment.DOCUMENT_IDENTIFIER, documentIdentifier.getBundle());
			bundle.putString(BaseDocumentFragment.DOCUMENT_LANGUAGE, activeLanguageCode);
			bundle.putInt(TourFragment.TOUR_ID, tour.getId());
			tourView.setArguments(bundle);
			displayNewFragment(tourView, TOUR_VIEW);
		}
	}

	/**
	 * Stores the target container, then plays its intro activity if it has one, with the result
	 * handled in onActivityResult, or shows its access module at once. A null container is valid
	 * only with forceKeypad.
	 */
	private void displayContainer(final DocumentIdentifier documentIdentifier, final SACOContainer container, final boolean forceKeypad) {
		/*
		 * If the container has an intro, show it first; otherwise go directly to the access module.
		 */
		this.containerID = container != null ? container.getId() : NO_ID;
		this.containerKeypadForced = forceKeypad;
		if (container != null) {
			final SACOGuidingPresentation intro = container.getIntroPresentation();
			if (intro != null) {
				final Intent startIntent = GuidingPresentationActivity.createIntroIntent(this, intro, getDocumentIdentifier());
				startIntent.putExtra(EmbeddedDocumentActivity.FORCE_KEYPAD, forceKeypad);
				startActivityForResult(startIntent, REQUEST_INTRO);
			} else {
				displayContainerImmediately(container);
			}
		} else if (forceKeypad) {
			// The forced root keypad has no container: it is the document-wide keypad.
			displayContainerImmediately(null);
		} else {
			Toast.makeText(this, "Invalid container", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the access module for a container, which is null only when the keypad is forced; the
	 * forced check comes first, so a null container never reaches getPrimaryAccessModule.
	 */
	private void displayContainerImmediately(final SACOContainer container) {
		/*
		 * Select the right access module.
		 */
		AccessModule accessModule;
		// Forced keypad or a keypad primary gives a keypad, an attach primary gives an attach
		// module, and anything else gives a list.
		if (containerKeypadForced || container.getPrimaryAccessModule() instanceof SACOKeypadAccess) {
			accessModule = new KeypadAccessModule();
		} else if (container.getPrimaryAccessModule() instanceof SACOAttachAccess) {
			accessModule = new AttachAccessModule();
		} else {
			accessModule = new ListAccessModule();
		}

		/*
		 * Check if there is a secondary access module that should be displayed. If so, remember the fact.
		 */
		if (!containerKeypadForced) {
			// A forced keypad never offers a secondary module; otherwise the container's secondary
			// identifier drives the switch.
			this.secondaryAccessModule = ModelUtil.getSecondaryAccessModule(container);
		} else {
			this.secondaryAccessModule = null;
		}
		this.containerID = container != null ? container.getId() : NO_ID;
		// Every new access module starts on its primary view.
		this.isDisplayingSecondaryAccessModule = false;
		Bundle bundle = new Bundle();
		bundle.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
		bundle.putString(BaseDocumentFragment.DOCUMENT_LANGUAGE, activeLanguageCode);
		bundle.putInt(AccessModule.CONTAINER_ID, containerID);
		accessModule.setArguments(bundle);
		displayNewFragment(accessModule, CONTAINER_VIEW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		/*
		 * Check the request code for the guiding presentation intro.
		 */
		if (requestCode == REQUEST_INTRO) {
			/*
			 * Welcome screen is done - display the container.
			 */
			final Document tourDoc = getContentService().getDocument(getDocumentIdentifier());
			SACOContainer container = tourDoc.findFirst(SACOContainer.class, "id", containerID);
			displayContainerImmediately(container);
		} else if (requestCode == REQUEST_EXHIBIT_INTRO && resultCode == RESULT_OK) {
			final Document tourDoc = getContentService().getDocument(getDocumentIdentifier());
			// Uses the exhibit ID stored before the presentation started, which survives
			// recreation through the saved state.
			SACOExhibit exhibit = tourDoc.findFirst(SACOExhibit.class, "id", exhibitId);
			displayExhibitImmediately(exhibit);
		}
	}

	@Override
	public void handlePluginAction(AttachAccessModule source, AttachAccessModule.PluginAction action, String command) {
		switch(action) {
			case NAV_BACK:
				popTopFragment();
				break;
			case NAV_KEYPAD:
				// Shows the same container again with the keypad forced, as a new back stack step
				// on top of the attach module.
				displayContainer(this.getDocumentIdentifier(), source.getContainer(), true);
				break;
			case NAV_SETTINGS:
				((SOPHiATabbedActivity)getParent()).displayStoreSettings();
				break;
			case SELECT_CONTAINER:
			case SELECT_EXHIBIT:
			case SELECT_ENTITY:
				onEntitySelected(source.getContainer().getDocument(), command);
				break;
			// Log actions are accepted and ignored, so they do not reach the warning below.
			case LOG:
				break;
			default:
				Log.w(TAG, "Unhandled plugin action: " + action.commandText);
				break;
		}
	}

	/**
	 * A missing entity is only logged; the screen stays unchanged.
	 */
	private void onEntitySelected(final Document doc, final String identifier) {
		final SACOEntity entity = doc.findByIdentifier(identifier);
		if (entity != null) {
			this.onChildSelected(null, entity);
		} else {
			Timber.w("Failed locate entity '%s'", identifier);
		}
	}

	@SuppressWarnings("WeakerAccess")
	@Override
	public void onChildSelected(SACOContainer parentContainer, SACOEntity selectedEntity) {
		if (selectedEntity instanceof SACOContainer) {
			displayContainer(getDocumentIdentifier(), (SACOContainer)selectedEntity, false);
		} else if (selectedEntity instanceof SACOPresentation) {
			RoutingUtils.displayPresentation(this, getDocumentIdentifier(), (SACOPresentation)selectedEntity);
		} else if (selectedEntity instanceof SACOExhibit) {
			displayExhibit((SACOExhibit)selectedEntity);
		} else {
			Toast.makeText(this, selectedEntity.getClass().getSimpleName() + " is currently not supported.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * exhibitId is stored first so onActivityResult can open this exhibit after its first
	 * presentation. An exhibit with no presentations opens nothing.
	 */
	private void displayExhibit(SACOExhibit exhibit) {
		exhibitId = exhibit.getId();

		// Sorted as a copy, so the exhibit's own presentation list stays in its order.
		final List<SACOPresentation> presentations = new LinkedList<>(exhibit.getPresentations());
		final int count = presentations.size();
		if (count == 0) {
			return;
		}
		final boolean showPresentation = exhibit.getAutoStartFirstPresentation();
		// The first presentation plays up front only when the exhibit both auto-starts it and has
		// it marked hidden by ModelUtil.
		final boolean hasPresentationToShow = showPresentation && ModelUtil.getHideFirstPresentation(exhibit);
		final boolean hasSubsequentPresentations = (count - 1) > 0;
		if (hasPresentationToShow) {
			Collections.sort(presentations, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
			// Example: with one presentation, it simply plays and no exhibit view follows; with
			// three, it plays for a result and the exhibit view opens after a RESULT_OK.
			if (!hasSubsequentPresentations) {
				RoutingUtils.displayPresentation(this, getDocumentIdentifier(), presentations.get(0));
			} else {
				RoutingUtils.displayPresentationForResult(this, getDocumentIdentifier(), presentations.get(0), REQUEST_EXHIBIT_INTRO);
			}
		} else {
			displayExhibitImmediately(exhibit);
		}
	}

	private void displayExhibitImmediately(SACOExhibit exhibit) {
		Bundle bundle = new Bundle();
		bundle.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
		bundle.putString(BaseDocumentFragment.DOCUMENT_LANGUAGE, activeLanguageCode);
		bundle.putInt(ExhibitFragment.EXHIBIT_ID, exhibit.getId());
		ExhibitFragment fragment = new ExhibitFragment();
		fragment.setArguments(bundle);
		displayNewFragment(fragment, EXHIBIT_VIEW);
	}

	@Override
	public void setTitle(CharSequence title) {
		displayedTitle = title;
		getParent().setTitle(title);
	}

	/**
	 * Keeps the flag in step with the parent's arrow; handleBackButtonPressed pops only while it
	 * is true.
	 */
	private void setBackButtonVisibility(boolean visible) {
		isDisplayingBackButton = visible;
		((SOPHiATabbedActivity)getParent()).setBackButtonVisible(visible);
	}

	@Override
	public void onLanguageViewSelection() {
		displayRootContainers();
	}

	@Override
	public boolean isDisplayingBackButton() {
		return isDisplayingBackButton;
	}

}

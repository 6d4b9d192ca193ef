package de.ixlavan.sophia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.ixlavan.sophia.AdditionalPresentationActivity;
import de.ixlavan.sophia.BasePresentationActivity;
import de.ixlavan.sophia.ContainerViewActivity;
import de.ixlavan.sophia.EmbeddedDocumentActivity;
import de.ixlavan.sophia.ExhibitViewActivity;
import de.ixlavan.sophia.GuidingPresentationActivity;
import de.ixlavan.sophia.HTMLActivity;
import de.ixlavan.sophia.HtmlContentActivity;
import de.ixlavan.sophia.SOPHiABaseActivity;
import de.ixlavan.sophia.SOPHiADocumentActivity;
import de.ixlavan.sophia.SOPHiATabbedActivity;
import de.ixlavan.sophia.StandardPresentationActivity;
import de.ixlavan.sophia.TourSelectionActivity;
import de.ixlavan.sophia.TourViewActivity;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOAdditionalPresentation;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.presentation.PresentationInfo;

import java.io.File;
import java.util.List;

import timber.log.Timber;

/**
 * Utility class for routing to different {@link Activity}s inside the app. This is the central place where the app can be redirected to another document or section.
 *
 */
public class RoutingUtils {
    
    /**
     * Only static helpers; never instantiated.
     */
    private RoutingUtils() {
    }
    
    /**
     * Selects a document as the active one while ensuring that the default document is set.
     *
     * @param documentInfo   The document that should be activated.
     * @param context        A context instance needed from various underlying methods.
     * @param contentService The the content service used to load the document definition from.
     *
     * @return <code>true</code> if the document could be activated, <code>false</code> otherwise.
     */
    public static boolean selectDocument(DocumentInfo documentInfo, Context context, ContentService contentService) {
        // Null or obsolete documents are rejected before any app state changes, so the default and
        // active documents stay as they were.
        if (documentInfo == null || documentInfo.isObsolete()) {
            return false;
        }
        
        // When no default exists yet, the first document selected becomes the default.
        if (!AppState.hasDefaultDocument(context)) {
            // check if default document is set
            AppState.setDefaultDocument(documentInfo, context);
        } else {
            // fix default document info for obsolete default documents (crossUpdate)
            DocumentIdentifier defaultDocumentIdentifier = AppState.getDefaultDocumentIdentifier(context);
            // The stored default identifier is looked up again; a null result means the content
            // service no longer knows that document.
            DocumentInfo defaultDocumentInfo = contentService.getDocumentInfo(defaultDocumentIdentifier);
            if (defaultDocumentInfo == null || !defaultDocumentInfo.canBeOpened()) {
                // default document set is invalid or unavailable => (re)set document
                AppState.setDefaultDocument(documentInfo, context);
            } else if (defaultDocumentInfo != null && !defaultDocumentInfo.identifier.equals(defaultDocumentIdentifier)) {
                // new version of default document available (old version is obsolete) => reset default document
                AppState.setDefaultDocument(defaultDocumentInfo, context);
            }
        }
        
        // set document as active document
        AppState.setActiveDocument(documentInfo, context);
        
        // redirect to first view of the selected document
        displayRootContainers(context, contentService.getDocument(documentInfo.getIdentifier()));
        
        // True only means the start was requested; the new activity is launched asynchronously by
        // Android.
        return true;
    }

    /**
     * Maps the presentation subtype to its activity. The extra keys are plain strings, so renaming
     * one requires the receiving activity to read the same string.
     */
    private static Intent createPresentationIntent(Context context, DocumentIdentifier documentIdentifier, SACOPresentation presentation) {
        Class<?> activityClass = null;
        if (presentation instanceof SACOStandardPresentation) {
            activityClass = StandardPresentationActivity.class;
        } else if (presentation instanceof SACOGuidingPresentation) {
            activityClass = GuidingPresentationActivity.class;
        } else if (presentation instanceof SACOAdditionalPresentation) {
            activityClass = AdditionalPresentationActivity.class;
        }
        if (activityClass != null) {
            return new Intent(context, activityClass)
                    .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, documentIdentifier.getBundle())
                    .putExtra(BasePresentationActivity.PRESENTATION_INFO, new PresentationInfo(presentation).getBundle())
                    .putExtra(SOPHiADocumentActivity.DOCUMENT_LANGUAGE, presentation.getLanguage().getLangCode());
        }
        // Reached for a null presentation or any other subtype, because instanceof is false for
        // both.
        return null;
    }

    /**
     * Redirects to a {@link StandardPresentationActivity},
     * {@link GuidingPresentationActivity},
     * or {@link AdditionalPresentationActivity} depending on a {@link SACOPresentation} instance.
     * The started activity is called with a <code>requestCode</code>, so that the caller will be notified when the started activity has finished.
     *
     * @param currentActivity The actual activity in which this method is called.
     * @param documentId      The {@link DocumentIdentifier} of the loaded document.
     * @param presentation    The {@link SACOPresentation} of the next file.
     * @param requestCode     If >= 0, this activity will be started.  When this activity completes, its onActivityResult(int, int, Intent) will be called with the given requestCode.
     */
    public static void displayPresentationForResult(Activity currentActivity, DocumentIdentifier documentId, SACOPresentation presentation, int requestCode) {
        currentActivity.startActivityForResult(createPresentationIntent(currentActivity, documentId, presentation), requestCode);
    }

    /**
     * Redirects to a {@link StandardPresentationActivity},
     * {@link GuidingPresentationActivity},
     * or {@link AdditionalPresentationActivity} depending on a {@link SACOPresentation} instance.
     *
     * @param context      Context instance needed from various underlying methods.
     * @param documentId   The {@link DocumentIdentifier} of the loaded document.
     * @param presentation The {@link SACOPresentation} of the next file.
     */
    public static void displayPresentation(Context context, DocumentIdentifier documentId, SACOPresentation presentation) {
        context.startActivity(createPresentationIntent(context, documentId, presentation));
    }

    /**
     * Redirects to a {@link ExhibitViewActivity}.
     *
     * @param context    Context instance needed from various underlying methods.
     * @param documentId The {@link DocumentIdentifier} of the loaded document.
     * @param exhibit    The {@link SACOExhibit} for the {@link ExhibitViewActivity} to show.
     */
    public static void displayExhibit(Context context, DocumentIdentifier documentId, SACOExhibit exhibit) {
        // Only the exhibit id and the document bundle are passed; the receiving activity has to
        // resolve the entity again.
        Intent intent = new Intent(context, ExhibitViewActivity.class);
        intent.putExtra(ExhibitViewActivity.EXTRA_KEY_EXHIBIT_ID, exhibit.getId())
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, documentId.getBundle());
        context.startActivity(intent);
    }

    private static Intent getTourIntent(Context context, DocumentIdentifier documentIdentifier, SACOContainer container) {
        // The tour view is used only for an intro presentation that does not auto-start. With no
        // intro, or one that auto-starts, the plain container view opens instead.
        SACOGuidingPresentation introPresentation = container.getIntroPresentation();
        if (introPresentation != null && !introPresentation.getAutoStart()) {
            Intent intent = new Intent(context, TourViewActivity.class);
            intent.putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, documentIdentifier.getBundle());
            intent.putExtra(TourViewActivity.EXTRA_KEY_TOUR_ID, container.getId());
            return intent;
        } else {
            return getContainerIntent(context, documentIdentifier, container);
        }
    }

    private static Intent getContainerIntent(Context context, DocumentIdentifier documentIdentifier, SACOContainer container) {
        Intent intent = new Intent(context, ContainerViewActivity.class);
        intent.putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, documentIdentifier.getBundle());
        intent.putExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, container.getId());
        return intent;
    }

    private static Intent getRootContainerIntent(final Context context, final Document document) {
        // Root containers are the ones whose parent-container column is null.
        List<SACOContainer> rootContainers = document.find(SACOContainer.class, new Filter("sacocontainer_parentcontainer_id", null));
        Intent intent;
        // Exactly one root skips the selection screen and opens that root directly. Zero or
        // several roots go to TourSelectionActivity.
        if (rootContainers.size() == 1) {

            intent = getTourIntent(context, document.getInfo().identifier, rootContainers.get(0));
            // The root screen is the first one in the new task, so back navigation is hidden
            // there.
            intent.putExtra(SOPHiABaseActivity.EXTRA_HIDE_NAVIGATION_BACK, true);
        } else {
            intent = new Intent(context, TourSelectionActivity.class);
            intent.putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, document.getInfo().identifier.getBundle());
        }
        // The whole task is replaced, so screens of a previously shown document are dropped.
        // CLEAR_TASK only takes effect together with NEW_TASK, and NEW_TASK also lets a
        // non-activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * The document must be non-null, because building the intent dereferences it.
     */
    public static void displayRootContainers(final Context context, final Document document) {
        context.startActivity(getRootContainerIntent(context, document));
    }

    public static void displayTour(Context context, DocumentIdentifier documentIdentifier, SACOContainer container) {
        context.startActivity(getTourIntent(context, documentIdentifier, container));
    }

    public static void displayContainer(Context context, DocumentIdentifier documentIdentifier, SACOContainer container) {
        context.startActivity(getContainerIntent(context, documentIdentifier, container));
    }

    /**
     * Displays a content item referenced by its identifier.
     * After the type of the referenced entity is determined (container, presentation or exhibit) the method calls the specialized route method for it.
     *
     * @param context    The context identifying currently opened activity, used to resolve the content service.
     * @param documentId The {@link DocumentIdentifier} of the loaded document.
     * @param intentId   The ID of the content item to display.
     */

    public static void displayContentItem(Context context, DocumentIdentifier documentId, String intentId) {
        // determine content service based on calling activity
        ContentService contentService = null;
        // The content service comes from the calling activity. An embedded activity takes it from
        // its tabbed parent, so that parent has to be a SOPHiATabbedActivity. Any other context
        // type only logs an error and navigates nowhere.
        if (context instanceof EmbeddedDocumentActivity) {
            SOPHiATabbedActivity tabbedActivity = (SOPHiATabbedActivity) ((EmbeddedDocumentActivity) context).getParent();
            contentService = tabbedActivity.getContentService();
        } else if (context instanceof HTMLActivity) {
            HTMLActivity htmlActivity = (HTMLActivity) context;
            contentService = htmlActivity.getContentService();
        } else if (context instanceof HtmlContentActivity) {
            HtmlContentActivity htmlActivity = (HtmlContentActivity) context;
            contentService = htmlActivity.getContentService();
        }

        if (contentService == null) {
            Timber.e("Failed to resolve the content service");
            return;
        }

        // load referenced document
        Document document = contentService.getDocument(documentId);
        if (document == null) {
            Timber.e("Failed to resolve document '%s'", documentId);
            return;
        }

        // determine intent (Container, Presentation or Exhibit)
        SACOEntity entity = document.findByIdentifier(intentId);
        // A missing id (null) and unsupported entity types fall through to the log in the last
        // branch.
        if (entity instanceof SACOContainer) {
            SACOContainer container = (SACOContainer) entity;
            displayContainer(context, documentId, container);
        } else if (entity instanceof SACOPresentation) {
            SACOPresentation presentation = (SACOPresentation) entity;
            displayPresentation(context, documentId, presentation);
        } else if (entity instanceof SACOExhibit) {
            SACOExhibit exhibit = (SACOExhibit) entity;
            displayExhibit(context, documentId, exhibit);
        } else {
            Timber.e("Unsupported entity type: %s", entity == null ? null : entity.getClass().getSimpleName());
        }
    }

    /**
     * Starts {@link HtmlContentActivity} for loaded {@link ContentInfo} object.
     *
     * @param context     The context where the method is called.
     * @param contentInfo The {@link ContentInfo} that will be displayed.
     */
    public static void displayHtmlContent(Context context, ContentInfo contentInfo) {
        AppState.clearDefaultDocument(context);
        Uri uri = Uri.fromFile(new File(contentInfo.contentPath.getPath() + "/index.html"));
        context.startActivity(new Intent(context, HtmlContentActivity.class)
                .putExtra(HtmlContentActivity.HTML_URI, uri.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }


}

/*
 * Shows a container's access modules below a navigation bar, after first playing the container's
 * intro presentation when it has one. On the first lifecycle pass, once the content service
 * connects, it either starts the intro and waits for its result or builds the modules directly;
 * both paths end in initializeAccessModules. The primary module type comes from the container or a
 * forced keypad, and the secondary one from the model. The navigation bar's right button toggles
 * between them by replacing the single fragment tagged MODULE_TAG. Selections made in modules are
 * routed by entity type to other screens.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.ixlavan.sophia.access.AccessModule;
import de.ixlavan.sophia.access.AttachAccessModule;
import de.ixlavan.sophia.access.KeypadAccessModule;
import de.ixlavan.sophia.access.ListAccessModule;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.model.SACOAccess;
import de.ixlavan.sophia.model.SACOAttachAccess;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOKeypadAccess;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;

import timber.log.Timber;

/**
 * Activity for displaying a {@link de.ixlavan.sophia.model.SACOContainer} object. If the
 * container defines an intro {@link SACOGuidingPresentation}, it is presented before the
 * access modules are shown.
 */
public class ContainerViewActivity extends SOPHiABaseActivity implements
        AccessModule.AccessModuleHandler, AttachAccessModule.PluginActionHandler {

    /**
     * Required intent extra; getContainerId throws when it is missing or negative.
     */
    public static final String EXTRA_KEY_CONTAINER_ID = "SOPHiAndroid.containerId";

    /**
     * When true, the primary module is a keypad, whatever the container defines.
     */
    private static final String EXTRA_FORCE_KEYPAD_USAGE = "ContainerViewActivity.forceKeypadUse";

    /**
     * Set by TourViewActivity, whose start button has already played the intro.
     */
    static final String EXTRA_INTRO_SHOWN = "ContainerViewActivity.introShown";

    /**
     * Saved-state keys for the secondary module name and for which module is showing. A recreated
     * activity skips initialization, so these are its only source for the toggle.
     */
    private static final String SECONDARY_MODULE = "ContainerViewActivity.secondaryAccessModule";
    private static final String DISPLAYING_PRIMARY_MODULE = "ContainerViewActivity.displayingPrimaryModule";

    private static final String MODULE_TAG = "primary access module";
    private static final String LOG_TAG = "ContainerViewActivity";

    /**
     * Request code for the intro. Any result, including a cancel, leads on to the access modules.
     */
    private static final int REQUEST_INTRO = 1;

    /**
     * Compared against "list" and "keypad"; any other value is treated as an attach access
     * identifier, and null means there is no secondary module.
     */
    private String secondaryAccessModule;
    /**
     * Tracks which module occupies the fragment slot; each toggle flips it.
     */
    private boolean displayingPrimaryModule = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);

        if (savedInstanceState != null) {
            secondaryAccessModule = savedInstanceState.getString(SECONDARY_MODULE);
            displayingPrimaryModule = savedInstanceState.getBoolean(DISPLAYING_PRIMARY_MODULE);
        }
    }

    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);
        // Only on the first lifecycle pass, so a recreated activity neither replays the intro nor
        // rebuilds the modules; it only sets up the navigation bar again.
        if (isInitialLifeCycle()) {
            // Throws when the container id extra is missing, because getContainerId rejects it.
            SACOContainer container = service.getDocument(getDocumentIdentifier()).findFirst(SACOContainer.class, "id", getContainerId());
            SACOGuidingPresentation introPresentation = container.getIntroPresentation();

            // The intro is skipped when the caller has already played it.
            if (introPresentation != null && !getIntent().getBooleanExtra(EXTRA_INTRO_SHOWN, false)) {
                Intent intro = GuidingPresentationActivity.createIntroIntent(this, introPresentation, getDocumentIdentifier());
                // The modules are built later, in onActivityResult, once the intro returns.
                startActivityForResult(intro, REQUEST_INTRO);

            } else {
                initializeAccessModules(container);
            }
        } else {
            // The restored modules keep their state, but the new navigation bar needs its toggle.
            initNavigationBar();
        }
    }

    private void initializeAccessModules(SACOContainer container) {
        createPrimaryAccessModule();
        // The secondary name is set before initNavigationBar, which decides from it whether the
        // toggle is shown.
        secondaryAccessModule = ModelUtil.getSecondaryAccessModule(container);
        initNavigationBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so a completed, skipped or canceled intro all continue
        // to the modules.
        if (requestCode == REQUEST_INTRO) {
            Document document = getContentService().getDocument(getDocumentIdentifier());
            SACOContainer container = document.findFirst(SACOContainer.class, "id", getContainerId());
            initializeAccessModules(container);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Needed by a recreated activity, which does not rerun initializeAccessModules.
        outState.putBoolean(DISPLAYING_PRIMARY_MODULE, displayingPrimaryModule);
        outState.putString(SECONDARY_MODULE, secondaryAccessModule);
    }

    /**
     * Resolves a plugin target by identifier; a target that cannot be found is only logged.
     */
    private void onEntitySelected(Document document, String target) {
        SACOEntity entity = document.findByIdentifier(target);
        if (entity != null) {
            // No container is passed, since onChildSelected routes only on the child's type.
            onChildSelected(null, entity);
        } else {
            Timber.w("Failed locate entity '%s'", target);
        }
    }

    @Override
    public void onChildSelected(SACOContainer container, SACOEntity child) {
        if (child instanceof SACOContainer) {
            RoutingUtils.displayContainer(this, getDocumentIdentifier(), (SACOContainer) child);
        } else if (child instanceof SACOPresentation) {
            RoutingUtils.displayPresentation(this, getDocumentIdentifier(), (SACOPresentation) child);
        } else if (child instanceof SACOExhibit) {
            RoutingUtils.displayExhibit(this, getDocumentIdentifier(), (SACOExhibit) child);
        } else {
            Toast.makeText(this, child.getClass().getSimpleName() + " is currently not supported.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void handlePluginAction(AttachAccessModule source, AttachAccessModule.PluginAction action, String target) {
        switch (action) {
            // LOG and NAV_SETTINGS are accepted without any action.
            case LOG:
                break;
            case NAV_BACK:
                finish();
                break;
            case NAV_KEYPAD:

                // Opens a new instance of this activity for the same container with the keypad
                // forced, on top of the current one, whose intro has played.
                Intent keypad = new Intent(ContainerViewActivity.this, ContainerViewActivity.class)
                        .putExtra(DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle())
                        .putExtra(EXTRA_KEY_CONTAINER_ID, source.getContainer().getId())
                        .putExtra(EXTRA_FORCE_KEYPAD_USAGE, true)
                        .putExtra(EXTRA_INTRO_SHOWN, true);

                startActivity(keypad);
                break;
            case NAV_SETTINGS:
                break;
            // All three selection actions resolve the target through the same identifier lookup.
            case SELECT_CONTAINER:
            case SELECT_EXHIBIT:
            case SELECT_ENTITY:
                onEntitySelected(source.getContainer().getDocument(), target);
                break;
            default:
                Log.w(LOG_TAG, "Unhandled plugin action: " + action.commandText);
                break;
        }
    }

    private void initNavigationBar() {
        // Button 4 becomes the toggle when the secondary module is list, keypad or an attach
        // access plugin present in this document. Otherwise the toggle stays hidden and the
        // battery is shown instead.
        boolean showToggleButton = true;

        if (secondaryAccessModule != null) {

            if ("list".equals(secondaryAccessModule)) {
                navigationBar.setButtonIcon(4, R.string.icon_list_ul);
            } else if ("keypad".equals(secondaryAccessModule)) {
                navigationBar.setButtonIcon(4, R.string.icon_keypad);
            } else {
                // make sure that the specified plugin exists in this document
                Document document = getContentService().getDocument(getDocumentIdentifier());
                SACOAttachAccess secondaryAccessPlugin = document.findFirst(SACOAttachAccess.class, "identifier", secondaryAccessModule);

                if (secondaryAccessPlugin != null) {
                    navigationBar.setButtonIcon(4, R.string.icon_keypad);
                } else {
                    showToggleButton = false;
                    displayBattery();
                }
            }

        } else {
            showToggleButton = false;
            displayBattery();
        }

        // The click listener is attached only when the toggle is shown.
        if (showToggleButton) {
            navigationBar.setButtonVisibility(4, true);
            navigationBar.getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleAccessModules();
                }
            });
        }
    }

    private void setModuleToggleButtonIconFromCurrent() {
        // The icon is taken from the module still shown before the swap. For example, if the list
        // is showing, the button gets the list icon and then the secondary module replaces the
        // list, so the button shows the module a tap returns to.
        Fragment module = getSupportFragmentManager().findFragmentByTag(MODULE_TAG);
        if (module != null) {
            // Every module that is not a list, including attach modules, gets the keypad icon.
            if (module instanceof ListAccessModule) {
                navigationBar.setButtonIcon(4, R.string.icon_list_ul);
            } else {
                navigationBar.setButtonIcon(4, R.string.icon_keypad);
            }
        }
    }

    private void toggleAccessModules() {
        setModuleToggleButtonIconFromCurrent();

        if (displayingPrimaryModule) {
            createSecondaryAccessModule();
        } else {
            createPrimaryAccessModule();
        }

        // Flipped after the replacement is committed, and saved in onSaveInstanceState.
        displayingPrimaryModule = !displayingPrimaryModule;
    }

    private int getContainerId() {
        // -1 stands for a missing extra, so any negative value is rejected.
        int containerId = getIntent().getIntExtra(EXTRA_KEY_CONTAINER_ID, -1);
        if (containerId < 0) {
            throw new IllegalArgumentException("Cannot proceed without a valid container");
        }
        return containerId;
    }

    private void createPrimaryAccessModule() {
        DocumentIdentifier identifier = getDocumentIdentifier();

        int containerId = getContainerId();

        Document document = getContentService().getDocument(identifier);
        SACOContainer container = document.findFirst(SACOContainer.class, "id", containerId);
        AccessModule module = null;

        // A forced keypad wins over the container's own setting. A primary access that is neither
        // keypad nor attach, including none at all, falls back to the list module.
        boolean forceKeypad = getIntent().getBooleanExtra(EXTRA_FORCE_KEYPAD_USAGE, false);
        SACOAccess primaryAccess = container.getPrimaryAccessModule();

        if (forceKeypad || primaryAccess instanceof SACOKeypadAccess) {
            module = new KeypadAccessModule();
        } else if (primaryAccess instanceof SACOAttachAccess) {
            module = new AttachAccessModule();
        } else {
            module = new ListAccessModule();
        }

        Bundle arguments = new Bundle();
        arguments.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, identifier.getBundle());
        arguments.putInt(AccessModule.CONTAINER_ID, containerId);
        module.setArguments(arguments);

        // Attach modules hide the navigation bar, and with it the toggle button; keypad and list
        // modules show it.
        navigationBar.setVisibility(module instanceof AttachAccessModule ? View.GONE : View.VISIBLE);

        // Replacing under the same tag keeps exactly one module in the slot, which
        // setModuleToggleButtonIconFromCurrent finds by that tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, module, MODULE_TAG).commit();
    }

    private void createSecondaryAccessModule() {
        Bundle arguments = new Bundle();
        AccessModule module;

        // Any name other than keypad or list is passed to an attach module as its identifier.
        if ("keypad".equals(secondaryAccessModule)) {
            module = new KeypadAccessModule();
        } else if("list".equals(secondaryAccessModule)) {
            module = new ListAccessModule();
        } else {
            module = new AttachAccessModule();
            arguments.putString(AttachAccessModule.ATTACH_ACCESS_IDENTIFIER, secondaryAccessModule);
        }

        arguments.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
        arguments.putInt(AccessModule.CONTAINER_ID, getContainerId());
        module.setArguments(arguments);

        navigationBar.setVisibility(module instanceof AttachAccessModule ? View.GONE : View.VISIBLE);

        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, module, MODULE_TAG).commit();
    }
}

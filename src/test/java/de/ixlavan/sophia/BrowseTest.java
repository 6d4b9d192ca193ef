/*
 * Robolectric tests of browsing museum documents, covering routing, tour selection, tour views,
 * container access modules, exhibits and the embedded document tab. setUp switches on museum mode,
 * writes the default test document and a German-only one-tour document named single, then
 * registers the web and content services. Most tests start activities through start(), which sets
 * up the activity and drains the main looper, and then read the next activity launch that the
 * application shadow has recorded. A presentation's outcome is faked by handing receiveResult an
 * intent built by result(). The tab tests go through openDocumentTab instead, which leaves museum
 * mode, installs a guide document and parents an EmbeddedDocumentActivity to a real tabbed
 * activity.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import de.ixlavan.sophia.access.AttachAccessModule;
import de.ixlavan.sophia.access.KeypadAccessModule;
import de.ixlavan.sophia.access.ListAccessModule;
import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.ExhibitFragment;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.presentation.PresentationState;
import de.ixlavan.sophia.service.web.WebService;
import de.ixlavan.sophia.testutil.TestDocuments;
import de.ixlavan.sophia.testutil.TestServices;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.Keypad;
import de.ixlavan.sophia.widget.ListView;

/**
 * Document browsing: routing into a museum document, tours, containers with their
 * list, keypad and attach modules, exhibits, and the document tab.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Version 1 of the default test document; documentIntent and the routing tests address it.
     */
    private static final DocumentIdentifier MUSEUM = new DocumentIdentifier(TestDocuments.DEFAULT_NAME, 1);

    private Application app;
    private ContentService contentService;
    /**
     * Set only by openDocumentTab, so it is null in tests that open no tab; the tab test drives it
     * through pause, save and destroy to simulate a rotation.
     */
    private ActivityController<EmbeddedDocumentActivity> tabController;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Museum mode is on for every test until openDocumentTab turns it off.
        AppState.setMuseumMode(app, true);
        File documentsDir = AppConfig.getExternalDocumentsDir(app);
        // An empty JSON object is written as the config file in the same directory that receives
        // the test documents.
        Files.writeString(new File(documentsDir, "SOPHiA-Config.json").toPath(), "{}");
        TestDocuments.createDefault(documentsDir);
        // One tour in German only: its intro waits for the start button.
        TestDocuments.create(documentsDir, "single", 1, """
                INSERT INTO language (id, langcode, displayname, sortorder) VALUES (1, 'de', 'Deutsch', 1), (2, 'en', 'English', 2);
                INSERT INTO sacoentity (id, type, identifier, language_id, displayname, sortorder,
                        sacocontainer_parentcontainer_id, sacocontainer_intropresentation_id) VALUES
                    (1, 'SACOContainer', 'tour.only', 1, 'Einziger Rundgang', 1, NULL, 20);
                INSERT INTO sacoentity (id, type, identifier, language_id, displayname, sacopresentation_autostart) VALUES
                    (20, 'SACOGuidingPresentation', 'pres.intro', 1, 'Willkommen', 0);
                """, new HashMap<>());
        // Services are registered after the documents are written; tests that add a document later
        // call updateAvailableDocuments on the content service.
        TestServices.register(WebService.class);
        contentService = TestServices.register(ContentService.class);
    }

    // --- routing into a document ---------------------------------------------------------------

    @Test
    public void selectDocumentOpensTheTourSelectionForSeveralToursAndTheTourViewForOne() {
        // The default document has several tours, so routing starts the tour selection as a new
        // task that clears the old one.
        assertTrue(RoutingUtils.selectDocument(contentService.getDocumentInfo(MUSEUM), app, contentService));
        Intent selection = shadowOf(app).getNextStartedActivity();
        assertEquals(TourSelectionActivity.class.getName(), selection.getComponent().getClassName());
        // Only the two task flags are masked out, so any other flags on the intent do not affect
        // the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                selection.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        // The single document holds one tour with id 1, so routing skips the selection and opens
        // that tour directly, with back navigation hidden.
        DocumentIdentifier single = new DocumentIdentifier("single", 1);
        assertTrue(RoutingUtils.selectDocument(contentService.getDocumentInfo(single), app, contentService));
        Intent tour = shadowOf(app).getNextStartedActivity();
        assertEquals(TourViewActivity.class.getName(), tour.getComponent().getClassName());
        // A default of -1 makes a missing extra fail against the expected id.
        assertEquals(1, tour.getIntExtra(TourViewActivity.EXTRA_KEY_TOUR_ID, -1));
        assertTrue(tour.getBooleanExtra(SOPHiABaseActivity.EXTRA_HIDE_NAVIGATION_BACK, false));
        assertEquals(single, AppState.getActiveDocumentIdentifier(app));
    }

    @Test
    public void tourSelectionIsTheTaskRootAndOpensTheChosenTour() {
        RoutingUtils.selectDocument(contentService.getDocumentInfo(MUSEUM), app, contentService);
        // The selection activity is started with the exact intent that routing produced.
        TourSelectionActivity activity = start(TourSelectionActivity.class, shadowOf(app).getNextStartedActivity());

        // As the task root, the selection hides the navigation bar's left button.
        assertFalse(navigationBar(activity).getLeftButton().isShown());
        ListView<?> list = (ListView<?>) fragment(activity).getView();
        // Each tour is listed once per language, so rows 0 and 2 are the German tours and row 3 is
        // the English garden.
        assertEquals(List.of("Hauptrundgang", "Main tour", "Garten", "Garden"), rowTitles(list));

        // The main tour has an intro that waits for the start button, the garden has none.
        click(list, 0);
        // Row 0 has an intro that waits for the start button, so it opens the tour view; row 2 has
        // no intro and goes straight to container 2.
        Intent tourView = shadowOf(app).getNextStartedActivity();
        assertEquals(TourViewActivity.class.getName(), tourView.getComponent().getClassName());
        assertEquals(1, tourView.getIntExtra(TourViewActivity.EXTRA_KEY_TOUR_ID, -1));
        click(list, 2);
        Intent container = shadowOf(app).getNextStartedActivity();
        assertEquals(ContainerViewActivity.class.getName(), container.getComponent().getClassName());
        assertEquals(2, container.getIntExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, -1));

        // An English tour after a German visitor's tour opens in English.
        contentService.getDocument(MUSEUM).activateLanguageByCode("de");
        click(list, 3);
        Keypad keypad = (Keypad) module(start(ContainerViewActivity.class, shadowOf(app).getNextStartedActivity())).getView();
        type(keypad, "200");
        assertEquals("Mask", text(keypad, R.id.keypad_detail));
    }

    @Test
    public void aStartedTourPlaysItsIntroOnceAndOpensItsContainer() {
        TourViewActivity tour = start(TourViewActivity.class, documentIntent(TourViewActivity.class)
                .putExtra(TourViewActivity.EXTRA_KEY_TOUR_ID, 1));
        // The navigation title is the first visible text that navigationTitle finds in the bar,
        // here the tour's German name.
        assertEquals("Hauptrundgang", navigationTitle(tour));
        TextView startButton = fragment(tour).getView().findViewById(R.id.start_button);
        assertEquals("Los", startButton.getText().toString());

        startButton.performClick();
        // The intro is passed the document language, which is German here.
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(GuidingPresentationActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("de", intro.getStringExtra(SOPHiADocumentActivity.DOCUMENT_LANGUAGE));
        // A cancelled intro keeps the tour view.
        shadowOf(tour).receiveResult(intro, Activity.RESULT_CANCELED, result(PresentationState.CANCELED));
        // After a cancelled intro nothing new is started, so the tour view stays open.
        assertNull(shadowOf(app).getNextStartedActivity());

        startButton.performClick();
        intro = shadowOf(app).getNextStartedActivity();
        // A completed intro leads on to the tour's container.
        shadowOf(tour).receiveResult(intro, Activity.RESULT_OK, result(PresentationState.COMPLETE));
        Intent containerIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ContainerViewActivity.class.getName(), containerIntent.getComponent().getClassName());
        ContainerViewActivity container = start(ContainerViewActivity.class, containerIntent);
        // Starting the container launches nothing further, so the intro that just finished is not
        // replayed.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(module(container) instanceof ListAccessModule);
    }

    @Test
    public void helpOfATourPlaysTheLanguagesHelpInThatLanguage() {
        TourViewActivity tour = start(TourViewActivity.class, documentIntent(TourViewActivity.class)
                .putExtra(TourViewActivity.EXTRA_KEY_TOUR_ID, 1));
        fragment(tour).getView().findViewById(R.id.help_button).performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals("de", help.getStringExtra(SOPHiADocumentActivity.DOCUMENT_LANGUAGE));
        // The help presentation id is read back from the same bundle key that result() writes.
        assertEquals(30, PresentationInfo.fromBundle(help.getBundleExtra("BasePresentationActivity.presentationInfo")).id);
    }

    // --- container view and its access modules ------------------------------------------------

    @Test
    public void listModuleListsTheChildrenAndOpensAnExhibit() {
        ContainerViewActivity container = openContainer(1);
        // The container's intro plays first; the list follows whatever its result.
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(GuidingPresentationActivity.class.getName(), intro.getComponent().getClassName());
        shadowOf(container).receiveResult(intro, Activity.RESULT_CANCELED, result(PresentationState.CANCELED));
        // The list module appears only after the looper has been drained following the result.
        idle();

        ListView<?> list = (ListView<?>) module(container).getView();
        // The children of container 1, listed in sort order.
        assertEquals(List.of("Vase", "Lageplan"), rowTitles(list));
        assertEquals("Hauptrundgang", navigationTitle(container));
        click(list, 0);
        Intent exhibitIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ExhibitViewActivity.class.getName(), exhibitIntent.getComponent().getClassName());

        ExhibitViewActivity exhibit = start(ExhibitViewActivity.class, exhibitIntent);
        assertEquals("Vase", navigationTitle(exhibit));
        // The exhibit lists its presentations in its own content fragment.
        assertEquals(List.of("Die Vase"), rowTitles((ListView<?>) fragment(exhibit).getView()));
    }

    @Test
    public void backBeforeTheIntroHasLoadedCancelsItAndTheListFollows() {
        ContainerViewActivity container = openContainer(1);
        Intent intro = shadowOf(app).getNextStartedActivity();
        // The media player service is registered only after the intro intent has been captured and
        // before the presentation activity is built.
        TestServices.register(de.ixlavan.sophia.player.DefaultMediaPlayerService.class);
        // Not idled: the services have not connected, so the intro has no presentation yet.
        ActivityController<GuidingPresentationActivity> controller =
                Robolectric.buildActivity(GuidingPresentationActivity.class, intro).create().start().resume();
        GuidingPresentationActivity guiding = controller.get();
        // Back is consumed even though no presentation has loaded yet, and it finishes the
        // activity with RESULT_CANCELED.
        assertTrue(guiding.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(guiding.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(guiding).getResultCode());
        controller.pause().stop().destroy();

        // The container receives the real result intent that the finished presentation set, not a
        // faked one.
        shadowOf(container).receiveResult(intro, Activity.RESULT_CANCELED, shadowOf(guiding).getResultIntent());
        idle();
        assertTrue(module(container) instanceof ListAccessModule);
    }

    @Test
    public void keypadOpensTheEntityOfATypedCodeAndRefusesAnUnknownCode() {
        // The keypad is the primary module of container 2.
        ContainerViewActivity container = openContainer(2);
        Keypad keypad = (Keypad) module(container).getView();

        // 999 is not a known code, so select starts nothing and the detail line shows the
        // invalid-code string.
        type(keypad, "999");
        keypad.findViewById(R.id.keypad_select).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.keypad_invalid_code), text(keypad, R.id.keypad_detail));

        // Codes of this container are three digits long: a fourth digit is not taken.
        type(keypad, "2000");
        // Typed after the refused 999, the digits 2000 leave the code at 200, with detail Maske;
        // selecting then opens exhibit 5.
        assertEquals("200", text(keypad, R.id.keypad_code));
        assertEquals("Maske", text(keypad, R.id.keypad_detail));
        keypad.findViewById(R.id.keypad_select).performClick();
        Intent exhibit = shadowOf(app).getNextStartedActivity();
        assertEquals(ExhibitViewActivity.class.getName(), exhibit.getComponent().getClassName());
        assertEquals(5, exhibit.getIntExtra(ExhibitViewActivity.EXTRA_KEY_EXHIBIT_ID, -1));

        // A code of another container is refused, even though the document knows it.
        keypad.reset();
        type(keypad, "100");
        keypad.findViewById(R.id.keypad_select).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void containerToggleSwitchesToTheSecondaryModuleAndBackAlsoAfterRecreation() {
        // The controller is kept rather than using start(), so that the activity can be recreated
        // later.
        ActivityController<ContainerViewActivity> controller = Robolectric.buildActivity(ContainerViewActivity.class,
                documentIntent(ContainerViewActivity.class).putExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, 1)).setup();
        idle();
        // Completes the intro of container 1 so that its primary list module is added.
        shadowOf(controller.get()).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, result(PresentationState.COMPLETE));
        idle();

        // The right button toggles the modules; the switched module is still found under the tag
        // that module() looks up.
        navigationBar(controller.get()).getRightButton().performClick();
        idle();
        assertTrue(module(controller.get()) instanceof KeypadAccessModule);

        // The choice of the keypad survives recreation, and the toggle still returns to the list
        // afterwards.
        controller.recreate();
        idle();
        assertTrue(module(controller.get()) instanceof KeypadAccessModule);
        navigationBar(controller.get()).getRightButton().performClick();
        idle();
        assertTrue(module(controller.get()) instanceof ListAccessModule);
    }

    @Test
    public void attachModuleLoadsItsBundlesIndexAndActsOnSaLinks() {
        // Container 3 uses the attach module, whose view is a WebView.
        ContainerViewActivity container = openContainer(3);
        AttachAccessModule module = (AttachAccessModule) module(container);
        WebView webView = (WebView) module.getView();

        File index = new File(contentService.getDocument(MUSEUM).getInfo().contentPath, "attach/map/index.html");
        // The page is the index.html file in the attach/map folder under the document's content
        // path, loaded as a file URL, and the navigation bar is hidden.
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, navigationBar(container).getVisibility());

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sa://presentExhibit/exhibit.vase"));
        Intent exhibit = shadowOf(app).getNextStartedActivity();
        assertEquals(ExhibitViewActivity.class.getName(), exhibit.getComponent().getClassName());
        assertEquals(4, exhibit.getIntExtra(ExhibitViewActivity.EXTRA_KEY_EXHIBIT_ID, -1));

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sa://log/50%2525%20done"));
        // The log path is decoded once, so %2525 becomes %25 and %20 becomes a space, giving 50%25
        // done under the AttachLog tag.
        assertEquals("50%25 done", ShadowLog.getLogsForTag("AttachLog").get(0).msg);

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sa://didPressNavBackButton"));
        // didPressNavBackButton finishes the container.
        assertTrue(container.isFinishing());
    }

    @Test
    public void attachModulePausedBeforeItsPageLoadedCallsThePluginOnceLoaded() {
        ActivityController<ContainerViewActivity> controller = Robolectric.buildActivity(ContainerViewActivity.class,
                documentIntent(ContainerViewActivity.class).putExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, 3)).setup();
        idle();
        // The pause and resume happen before onPageFinished is ever called for the page.
        controller.pause().resume();
        WebView webView = (WebView) module(controller.get()).getView();

        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // After the page finishes, the last URL the WebView loaded contains SOPHiAttach., which
        // shows the call made once loading ends.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("SOPHiAttach."));
    }

    @Test
    public void keypadFromAnAttachPageOfAContainerWithIntroDoesNotPlayTheIntroAgain() {
        // Copies the default rows and gives container 3 intro presentation 20 in a separate
        // document named intro.
        TestDocuments.create(AppConfig.getExternalDocumentsDir(app), "intro", 1, TestDocuments.DEFAULT_ROWS
                + ";UPDATE sacoentity SET sacocontainer_intropresentation_id = 20 WHERE id = 3;", TestDocuments.defaultFiles());
        contentService.updateAvailableDocuments();
        ContainerViewActivity container = start(ContainerViewActivity.class, new Intent(app, ContainerViewActivity.class)
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, new DocumentIdentifier("intro", 1).getBundle())
                .putExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, 3));
        // The intro of container 3 is completed before its attach page is used.
        shadowOf(container).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, result(PresentationState.COMPLETE));
        idle();
        WebView webView = (WebView) module(container).getView();
        // The keypad button on the attach page starts another container view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sa://didPressKeyPadButton"));

        ContainerViewActivity keypad = start(ContainerViewActivity.class, shadowOf(app).getNextStartedActivity());
        // That second container starts nothing on creation, so the intro is not played again, and
        // its module is the keypad.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(module(keypad) instanceof KeypadAccessModule);
    }

    // --- exhibits -----------------------------------------------------------------------------

    @Test
    public void anExhibitPlaysItsHiddenFirstPresentationBeforeListingTheRest() {
        // Exhibit 4 autostarts its first presentation and hides it from its list, and a second
        // presentation, Details, is added with sort order 2.
        String rows = TestDocuments.DEFAULT_ROWS + """
                ;UPDATE sacoentity SET sacoexhibit_autostartfirstpresentation = 1 WHERE id = 4;
                INSERT INTO setting (entity_id, key, value) VALUES (4, 'hideFirstPresentation', 'true');
                INSERT INTO sacoentity (id, type, identifier, language_id, displayname, sortorder,
                        sacopresentation_presentable_id, sacostandardpresentation_exhibit_id) VALUES
                    (10, 'SACOStandardPresentation', 'pres.vase.detail', 1, 'Details', 2, 60, 4);
                """;
        TestDocuments.create(AppConfig.getExternalDocumentsDir(app), "autostart", 1, rows, TestDocuments.defaultFiles());
        contentService.updateAvailableDocuments();
        Intent intent = new Intent(app, ExhibitViewActivity.class)
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, new DocumentIdentifier("autostart", 1).getBundle())
                .putExtra(ExhibitViewActivity.EXTRA_KEY_EXHIBIT_ID, 4);
        ExhibitViewActivity exhibit = start(ExhibitViewActivity.class, intent);

        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(StandardPresentationActivity.class.getName(), first.getComponent().getClassName());
        // The autostarted presentation has id 6, while the list shows only Details because the
        // first one is hidden.
        assertEquals(6, PresentationInfo.fromBundle(first.getBundleExtra("BasePresentationActivity.presentationInfo")).id);
        assertEquals(List.of("Details"), rowTitles((ListView<?>) fragment(exhibit).getView()));

        // Leaving the first presentation early also leaves the exhibit.
        shadowOf(exhibit).receiveResult(first, Activity.RESULT_CANCELED, null);
        assertTrue(exhibit.isFinishing());
    }

    // --- the document tab ---------------------------------------------------------------------

    @Test
    public void documentTabGoesFromLanguageToToursToTheAccessModuleAndSwitchesModules() {
        // Without a forced keypad, the tab opens on the language list.
        EmbeddedDocumentActivity tab = openDocumentTab(false, TestDocuments.DEFAULT_ROWS);
        SOPHiATabbedActivity tabs = (SOPHiATabbedActivity) tab.getParent();
        ListView<?> languages = (ListView<?>) current(tab).getView();
        // Languages appear in their sort order.
        assertEquals(List.of("Deutsch", "English"), rowTitles(languages));
        click(languages, 0);
        idle();
        // German has a help presentation, so its welcome view comes first; help plays it in German.
        current(tab).getView().findViewById(R.id.help_button).performClick();
        assertEquals("de", shadowOf(app).getNextStartedActivity().getStringExtra(SOPHiADocumentActivity.DOCUMENT_LANGUAGE));
        current(tab).getView().findViewById(R.id.start_button).performClick();
        idle();
        ListView<?> tours = (ListView<?>) current(tab).getView();
        // After the welcome view only German tours remain, one row per tour.
        assertEquals(List.of("Hauptrundgang", "Garten"), rowTitles(tours));
        click(tours, 0);
        idle();
        // Below the tab's root, the shared navigation bar shows its back button.
        assertTrue(tabs.getNavigationBar().getLeftButton().isShown());

        // The tour view plays the intro; the container then opens without playing it again.
        current(tab).getView().findViewById(R.id.start_button).performClick();
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(GuidingPresentationActivity.class.getName(), intro.getComponent().getClassName());
        shadowOf(tab).receiveResult(intro, Activity.RESULT_OK, result(PresentationState.COMPLETE));
        idle();
        // Once the intro completes, nothing else is started and the container's list module is
        // shown inside the tab.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(current(tab) instanceof ListAccessModule);

        // The middle button switches to the container's secondary module, the keypad, and back.
        View moduleSwitch = tabs.getNavigationBar().getMiddleButton();
        assertTrue(moduleSwitch.isShown());
        moduleSwitch.performClick();
        idle();
        assertTrue(current(tab) instanceof KeypadAccessModule);
        moduleSwitch.performClick();
        idle();
        assertTrue(current(tab) instanceof ListAccessModule);

        // The tab host recreates the tab after a rotation: the switch stays.
        Bundle state = new Bundle();
        // The tab is saved and destroyed, then rebuilt with the same intent and parent and
        // restored from the saved state.
        tabController.pause().saveInstanceState(state).stop().destroy();
        ActivityController<EmbeddedDocumentActivity> recreated = Robolectric.buildActivity(EmbeddedDocumentActivity.class, tab.getIntent());
        shadowOf(recreated.get()).setParent(tabs);
        recreated.setup(state);
        idle();
        assertTrue(tabs.getNavigationBar().getMiddleButton().isShown());
    }

    // One language and one tour without intro: the tab opens the tour's list module at once.
    private static final String ONE_TOUR_WITHOUT_INTRO = TestDocuments.DEFAULT_ROWS + """
            ;DELETE FROM sacoentity WHERE language_id = 2 OR id = 2;
            DELETE FROM language WHERE id = 2;
            UPDATE language SET helppresentation_id = NULL;
            UPDATE sacoentity SET sacocontainer_intropresentation_id = NULL WHERE id = 1;
            """;

    @Test
    public void backFromAnExhibitOfTheSwitchedModuleShowsThePrimaryModuleAgain() {
        // With one language and no intro, the tab opens directly on the tour's list module.
        EmbeddedDocumentActivity tab = openDocumentTab(false, ONE_TOUR_WITHOUT_INTRO);
        SOPHiATabbedActivity tabs = (SOPHiATabbedActivity) tab.getParent();
        assertTrue(current(tab) instanceof ListAccessModule);
        tabs.getNavigationBar().getMiddleButton().performClick();
        idle();
        Keypad keypad = (Keypad) current(tab).getView();
        // 100 entered in the switched keypad opens the vase as an exhibit fragment inside the tab.
        type(keypad, "100");
        keypad.findViewById(R.id.keypad_select).performClick();
        idle();
        assertTrue(current(tab) instanceof ExhibitFragment);

        tabs.getNavigationBar().getLeftButton().performClick();
        idle();
        // Back from the exhibit returns to the primary list module rather than the keypad, with
        // the bar and the module switch visible.
        assertTrue(current(tab) instanceof ListAccessModule);
        assertTrue(current(tab).getView().isShown());
        assertTrue(tabs.getNavigationBar().isShown());
        assertTrue(tabs.getNavigationBar().getMiddleButton().isShown());
    }

    @Test
    public void backToARootModuleWithoutSecondaryModuleKeepsTheKeypadSwitch() {
        // One tour without intro or secondary module: its list module is the tab's root.
        EmbeddedDocumentActivity tab = openDocumentTab(false, ONE_TOUR_WITHOUT_INTRO + "DELETE FROM setting WHERE entity_id = 1;");
        SOPHiATabbedActivity tabs = (SOPHiATabbedActivity) tab.getParent();
        // Row 0 of the root list module opens an exhibit inside the tab.
        click((ListView<?>) current(tab).getView(), 0);
        idle();
        assertTrue(current(tab) instanceof ExhibitFragment);

        tabs.getNavigationBar().getLeftButton().performClick();
        idle();
        View moduleSwitch = tabs.getNavigationBar().getMiddleButton();
        // After back, the root module still offers the switch, and the switch opens a keypad.
        assertTrue(moduleSwitch.isShown());
        moduleSwitch.performClick();
        idle();
        assertTrue(current(tab) instanceof KeypadAccessModule);
    }

    @Test
    public void keypadSwitchBackAtTheTourSelectionAcceptsTheCodesOfEveryTour() {
        EmbeddedDocumentActivity tab = openDocumentTab(false, TestDocuments.DEFAULT_ROWS);
        SOPHiATabbedActivity tabs = (SOPHiATabbedActivity) tab.getParent();
        // Picks German, then leaves its welcome view with the start button.
        click((ListView<?>) current(tab).getView(), 0);
        idle();
        current(tab).getView().findViewById(R.id.start_button).performClick();
        idle();
        // The garden tour opens its keypad; back at the tour selection the switch is for no tour.
        click((ListView<?>) current(tab).getView(), 1);
        idle();
        tabs.getNavigationBar().getLeftButton().performClick();
        idle();
        tabs.getNavigationBar().getMiddleButton().performClick();
        idle();
        Keypad keypad = (Keypad) current(tab).getView();
        type(keypad, "100");
        // At the tour selection the keypad is tied to no tour, so 100, a code of the main tour,
        // resolves to Vase.
        assertEquals("Vase", text(keypad, R.id.keypad_detail));
    }

    @Test
    public void aTabWithItsKeypadForcedShowsTheDocumentWideKeypad() {
        // With the keypad forced, the tab's first fragment is already the keypad.
        EmbeddedDocumentActivity tab = openDocumentTab(true, TestDocuments.DEFAULT_ROWS);
        Keypad keypad = (Keypad) current(tab).getView();

        // Codes of every tour are accepted; the exhibit opens inside the tab.
        type(keypad, "100");
        assertEquals("Vase", text(keypad, R.id.keypad_detail));
        keypad.findViewById(R.id.keypad_select).performClick();
        idle();
        assertTrue(current(tab) instanceof ExhibitFragment);
    }

    // --- helpers ------------------------------------------------------------------------------

    /**
     * The bundled config's content tab (store mode) on the guide document installed with the rows, optionally
     * with its keypad forced as the tab config's keypad override does.
     */
    private EmbeddedDocumentActivity openDocumentTab(boolean forceKeypad, String rows) {
        // The tab is only built outside museum mode.
        AppState.setMuseumMode(app, false);
        DocumentIdentifier guide = new DocumentIdentifier("de.ixlavan.sophia.guide", 1);
        // The guide document is written under contents in the app's files directory, not under the
        // external documents directory.
        File guideDir = TestDocuments.create(new File(app.getFilesDir(), "contents"), guide.id, 1,
                rows, TestDocuments.defaultFiles());
        // A new content service is registered and this guide is marked installed at that
        // directory; the service from setUp is not used for the tab.
        ContentService service = TestServices.register(ContentService.class);
        service.updateContentState(guide, de.ixlavan.sophia.content.ContentState.INSTALLED, guideDir.getPath(), null);

        SOPHiATabbedActivity tabs = Robolectric.buildActivity(SOPHiATabbedActivity.class).setup().get();
        // Selects the Guide tab, whose name matches the TAB_NAME extra passed below.
        tabs.getTabHost().setCurrentTabByTag("Guide");
        idle();
        // Robolectric cannot launch a tab's activity, so the tab is built as the tab host would
        // build it, with the tab screen as its parent.
        Intent intent = new Intent(app, EmbeddedDocumentActivity.class)
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, guide.getBundle())
                .putExtra(EmbeddedDocumentActivity.ROOT_TITLE, "Audio guide")
                .putExtra(EmbeddedDocumentActivity.TAB_NAME, "Guide")
                .putExtra(EmbeddedDocumentActivity.FORCE_KEYPAD, forceKeypad)
                .putExtra(EmbeddedDocumentActivity.USE_KEYPAD_SWITCH, true);
        ActivityController<EmbeddedDocumentActivity> controller = Robolectric.buildActivity(EmbeddedDocumentActivity.class, intent);
        // The parent must be set before setup so that the tab can reach the tabbed activity
        // through getParent during creation.
        shadowOf(controller.get()).setParent(tabs);
        EmbeddedDocumentActivity tab = controller.setup().get();
        idle();
        // Kept so that a test can destroy and recreate this tab.
        tabController = controller;
        return tab;

    }


    /**
     * A launch intent that carries the default document's identifier bundle.
     */
    private Intent documentIntent(Class<?> type) {
        return new Intent(app, type).putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, MUSEUM.getBundle());
    }

    /**
     * Starts a container view of the default document, including any intro it launches.
     */
    private ContainerViewActivity openContainer(int id) {
        return start(ContainerViewActivity.class, documentIntent(ContainerViewActivity.class)
                .putExtra(ContainerViewActivity.EXTRA_KEY_CONTAINER_ID, id));
    }

    /**
     * setup moves the activity to the resumed, visible state, and the idle afterwards runs the
     * work it posted before assertions read its views.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as fragment transactions and posted
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent result(PresentationState state) {
        // Only the state is set, under the bundle key that the presentation activities and the
        // help test use.
        PresentationInfo info = new PresentationInfo(null);
        info.state = state;
        return new Intent().putExtra("BasePresentationActivity.presentationInfo", info.getBundle());
    }

    private static Fragment fragment(FragmentActivity activity) {
        // Activities that hold a single fragment keep it in content_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    private static Fragment module(ContainerViewActivity activity) {
        // The container keeps its shown module under this tag, including after a toggle or
        // recreation.
        return activity.getSupportFragmentManager().findFragmentByTag("primary access module");
    }

    private static Fragment current(FragmentActivity activity) {
        // Tab fragments are placed directly in the activity's content view.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static de.ixlavan.sophia.widget.NavigationBar navigationBar(Activity activity) {
        return activity.findViewById(R.id.navigation_bar);
    }

    private static String navigationTitle(Activity activity) {
        // Depth-first search that returns the first non-empty text, or null when the bar shows
        // none.
        List<String> texts = new ArrayList<>();
        collectTexts(navigationBar(activity), texts);
        return texts.isEmpty() ? null : texts.get(0);
    }

    private static void collectTexts(View view, List<String> texts) {
        // Icon views are skipped so that glyph text is never taken as the title.
        if (view instanceof de.ixlavan.sophia.widget.FontIcon) {
            return;
        }
        // Only a TextView's own visibility is checked, so a visible text inside a hidden group is
        // still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The custom list widget wraps a platform ListView as a direct child; the first one found is
     * returned.
     */
    private static android.widget.ListView rows(ListView<?> list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof android.widget.ListView) {
                return (android.widget.ListView) list.getChildAt(i);
            }
        }
        // Fails the test when the widget has no row list.
        throw new AssertionError("no rows");
    }

    private static List<String> rowTitles(ListView<?> list) {
        android.widget.ListView rows = rows(list);
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter rather than from the row views, so rows that are not laid
        // out are still counted.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            // Any item that is not an entity is cast to a language, so any other item type fails
            // with a ClassCastException.
            titles.add(item instanceof SACOEntity ? ((SACOEntity) item).getDisplayName() : ((SACOLanguage) item).getDisplayName());
        }
        return titles;
    }

    private static void click(ListView<?> list, int position) {
        // Clicks with no row view, passing the position as the item id too.
        rows(list).performItemClick(null, position, position);
    }

    private static void type(Keypad keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            // Each digit key is found by its tag, the digit as a string.
            keypad.findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

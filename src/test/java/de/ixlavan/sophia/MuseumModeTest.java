/*
 * Robolectric tests for museum mode as entered from the launcher. setUp writes a config with the
 * global SAPPGlobalScanDocuments flag into the external documents folder, registers the web and
 * content services, and clears the DocumentStatistics singleton by reflection. Each test places
 * the documents it needs in that folder and launches SOPHiAndroidActivity. launch waits out the
 * splash delay and returns the next started intent, which the helpers check with assertStarted and
 * build into the selection, tours, HTML or management screen. Taps and clicks then drive the
 * document choice, the admin code check, setting the default and the statistics CSV export.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.document.DocumentStatistics;
import de.ixlavan.sophia.fragment.DocumentInfoFragment;
import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.service.web.WebService;
import de.ixlavan.sophia.testutil.TestDocuments;
import de.ixlavan.sophia.testutil.TestServices;

/**
 * Museum mode, started from the launcher with an external SOPHiA folder: the start
 * checks, the document selection, the admin code and the document management with the
 * statistics export.
 */
@RunWith(RobolectricTestRunner.class)
public class MuseumModeTest {

    private Application app;
    /**
     * The external documents folder: the config, every test document and the exported CSV all live
     * here.
     */
    private File museumDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        museumDir = AppConfig.getExternalDocumentsDir(app);
        // No test here sets museum mode itself; the first assertion of the no-documents test
        // checks that the launch turned it on with this config in place.
        Files.writeString(new File(museumDir, "SOPHiA-Config.json").toPath(),
                "{\"SAPPConfigGlobal\": {\"SAPPGlobalScanDocuments\": true}}");
        TestServices.register(WebService.class);
        TestServices.register(ContentService.class);
        // The statistics are a process-wide singleton; each test starts with its own.
        Field instance = DocumentStatistics.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The private static field named instance is set to null; getDeclaredField throws
        // NoSuchFieldException if no such field exists.
        instance.set(null, null);
    }

    @Test
    public void startWithoutDocumentsShowsTheNoDocumentsDialog() {
        SOPHiAndroidActivity splash = launchWithoutWaiting();
        // Three seconds of looper time pass, so any delayed start from the splash would have
        // happened by now.
        idle(Duration.ofSeconds(3));

        assertTrue(AppState.inMuseumMode(app));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Robolectric's showDialog only records the id (it calls onCreateDialog(int), which the
        // app does not implement); the platform builds the dialog with onCreateDialog(int, Bundle).
        int dialogId = shadowOf(splash).getLastShownDialogId();
        // The only dialog shown has id 0, and it is built with a null Bundle.
        assertEquals(0, dialogId);
        AlertDialog dialog = (AlertDialog) splash.onCreateDialog(dialogId, null);
        dialog.show();
        assertEquals("No content documents found", shadowOf(dialog).getTitle().toString());
        // Confirming the dialog and running the looper must finish the splash.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pickedDocumentOpensItsToursBecomesDefaultAndOpensDirectlyOnTheNextStart() {
        createTwoDocuments();

        DocumentSelection selection = openSelection(launch());
        // pick clicks the row titled second.
        pick(selection, "second");

        assertToursOf("second", shadowOf(app).getNextStartedActivity());
        // The pick stores second version 1 as default, so the next launch skips the selection and
        // starts that document's tours.
        assertEquals(new DocumentIdentifier("second", 1), AppState.getDefaultDocumentIdentifier(app));

        assertToursOf("second", launch());
    }

    @Test
    public void aDefaultThatIsGoneFallsBackToTheSelection() {
        createTwoDocuments();
        // third is created, read and stored as default, then its folder is deleted; the default
        // now names a document that no longer exists, and the launch must show DocumentSelection.
        File third = TestDocuments.create(museumDir, "third", 1, TestDocuments.DEFAULT_ROWS, TestDocuments.defaultFiles());
        AppState.setDefaultDocument(DocumentInfo.readInfo(third, null), app);
        deleteDir(third);

        assertStarted(DocumentSelection.class, launch());
    }

    @Test
    public void htmlContentOpensInHtmlContentActivity() throws IOException {
        createTwoDocuments();
        File page = new File(museumDir, "page");
        page.mkdirs();
        // The identifier file holds name:version; the folder appears in the selection under the
        // name part, de.ixlavan.sophia.page.
        Files.writeString(new File(page, "content.identifier").toPath(), "de.ixlavan.sophia.page:2");
        Files.writeString(new File(page, "index.html").toPath(), "<html><body>Opening hours</body></html>");

        DocumentSelection selection = openSelection(launch());
        pick(selection, "de.ixlavan.sophia.page");

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertStarted(HtmlContentActivity.class, intent);
        HtmlContentActivity html = Robolectric.buildActivity(HtmlContentActivity.class, intent).setup().get();
        idle(Duration.ZERO);
        // The first fragment of HtmlContentActivity is the HTMLFragment, and its WebView must load
        // the folder's index.html as a file URI.
        HTMLFragment fragment = (HTMLFragment) html.getSupportFragmentManager().getFragments().get(0);
        String loaded = shadowOf((WebView) fragment.getView()).getLastLoadedUrl();
        assertEquals(Uri.fromFile(new File(page, "index.html")).toString(), loaded);
    }

    @Test
    public void doubleTapOnTheSplashAsksForTheCodeAndOnlyTheRightOneOpensManagement() {
        createTwoDocuments();
        SOPHiAndroidActivity splash = launchWithoutWaiting();
        View splashView = splash.findViewById(R.id.splash_screen);
        // Two taps 100 ms apart on the splash view form a double tap.
        tap(splashView);
        idle(Duration.ofMillis(100));
        tap(splashView);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertStarted(AdminAuthenticationActivity.class, intent);
        // The pending start of the selection was cancelled.
        idle(Duration.ofSeconds(3));
        // Three seconds pass and nothing further is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        AdminAuthenticationActivity auth = Robolectric.buildActivity(AdminAuthenticationActivity.class, intent).setup().get();
        EditText code = auth.findViewById(R.id.admin_code);
        code.setText("0000");
        auth.findViewById(R.id.admin_code_confirm).performClick();
        // A wrong code shows the admin_code_wrong toast, clears the field, starts nothing and
        // keeps the screen open.
        assertEquals(app.getString(R.string.admin_code_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("", code.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(auth.isFinishing());

        // The right code is the admin_code string resource; it starts DocumentManagementActivity
        // and finishes the authentication screen.
        code.setText(app.getString(R.string.admin_code));
        auth.findViewById(R.id.admin_code_confirm).performClick();
        assertStarted(DocumentManagementActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(auth.isFinishing());
    }

    @Test
    public void managementSetsTheDefaultOpensADocumentAndExportsThePlaybackCounts() throws IOException {
        createTwoDocuments();
        // The launch comes first and its returned intent is not used; management is then built
        // directly.
        launch();
        DocumentManagementActivity management = openManagement();
        // One fragment per document: two documents give two fragments.
        assertEquals(2, management.getSupportFragmentManager().getFragments().size());

        // Open works while no document is active yet.
        infoView(management, "second").findViewById(R.id.button_open).performClick();
        assertToursOf("second", shadowOf(app).getNextStartedActivity());

        // Setting museum as default stores museum version 1, starts a new
        // DocumentManagementActivity and finishes this one.
        infoView(management, "museum").findViewById(R.id.button_set_default).performClick();
        assertEquals(new DocumentIdentifier("museum", 1), AppState.getDefaultDocumentIdentifier(app));
        assertStarted(DocumentManagementActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(management.isFinishing());

        DocumentStatistics statistics = DocumentStatistics.getInstance(app);
        DocumentIdentifier museum = new DocumentIdentifier("museum", 1);
        // Two STARTED events and one COMPLETED for pres.vase must give 2 total plays followed by 1
        // in the exported line.
        statistics.logEvent(DocumentStatistics.StatisticsEvent.STARTED, museum, "pres.vase");
        statistics.logEvent(DocumentStatistics.StatisticsEvent.COMPLETED, museum, "pres.vase");
        statistics.logEvent(DocumentStatistics.StatisticsEvent.STARTED, museum, "pres.vase");
        management.findViewById(R.id.export_statistics).performClick();

        // The export writes exactly one file named SOPHiA_stats_*.csv into museumDir, here a
        // header line and the single museum/pres.vase line, separated by semicolons with the text
        // fields quoted.
        File[] csv = museumDir.listFiles((dir, name) -> name.startsWith("SOPHiA_stats_") && name.endsWith(".csv"));
        assertEquals(1, csv.length);
        List<String> lines = Files.readAllLines(csv[0].toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("\"Document\";\"Presentation\";\"Total Plays\""));
        assertTrue(lines.get(1), lines.get(1).startsWith("\"museum\";\"pres.vase\";2;1;"));
    }

    @Test
    public void anUnreadableDocumentCanBeNeitherPickedNorManaged() throws IOException {
        // The folder broken.sophia holds only SOPHiAContent.json, next to a valid default
        // document.
        File broken = new File(museumDir, "broken.sophia");
        broken.mkdirs();
        // Name and version are readable, the counts are missing: the document is obsolete.
        Files.writeString(new File(broken, "SOPHiAContent.json").toPath(),
                "{\"SODocumentName\": \"broken\", \"SODocumentVersion\": 1}");
        TestDocuments.createDefault(museumDir);

        DocumentSelection selection = openSelection(launch());
        // Picking it shows the document_cannot_be_opened toast and starts nothing.
        pick(selection, "broken");
        assertEquals(app.getString(R.string.document_cannot_be_opened), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        DocumentManagementActivity management = openManagement();
        // Opening management warns with the name and version, in parentheses, of the invalid
        // document.
        assertEquals("Document broken (1) seems to be invalid.", ShadowToast.getTextOfLatestToast());
        for (Fragment fragment : management.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            // The broken document's info has an empty name, and its open and set-default buttons
            // are disabled, while those of the valid document stay enabled.
            boolean isBroken = ((TextView) view.findViewById(R.id.info_doc_name)).getText().length() == 0;
            assertEquals(!isBroken, view.findViewById(R.id.button_open).isEnabled());
            assertEquals(!isBroken, view.findViewById(R.id.button_set_default).isEnabled());
        }
    }

    private void createTwoDocuments() {
        TestDocuments.createDefault(museumDir);
        TestDocuments.create(museumDir, "second", 1, TestDocuments.DEFAULT_ROWS, TestDocuments.defaultFiles());
    }

    private SOPHiAndroidActivity launchWithoutWaiting() {
        // The same MAIN intent with the LAUNCHER category that the home screen sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SOPHiAndroidActivity.class);
        SOPHiAndroidActivity splash = Robolectric.buildActivity(SOPHiAndroidActivity.class, intent).setup().get();
        idle(Duration.ZERO);
        return splash;
    }

    /**
     * Starts the app from the launcher and waits out the splash; returns the next started screen.
     */
    private Intent launch() {
        launchWithoutWaiting();
        // Waits app_splash_delay plus 100 ms so that the delayed start after the splash has run;
        // with a delay of 2000 ms that is 2100 ms.
        idle(Duration.ofMillis(app.getResources().getInteger(R.integer.app_splash_delay) + 100));
        return shadowOf(app).getNextStartedActivity();
    }

    private DocumentSelection openSelection(Intent intent) {
        assertStarted(DocumentSelection.class, intent);
        DocumentSelection selection = Robolectric.buildActivity(DocumentSelection.class, intent).setup().get();
        idle(Duration.ZERO);
        return selection;
    }

    private DocumentManagementActivity openManagement() {
        DocumentManagementActivity management = Robolectric.buildActivity(DocumentManagementActivity.class,
                new Intent(app, DocumentManagementActivity.class)).setup().get();
        idle(Duration.ZERO);
        return management;
    }

    /**
     * Clicks the row whose title is the given name, the way a tap on the row does.
     */
    private static void pick(DocumentSelection selection, String title) {
        // The list is the first child of content_container.
        ListView list = (ListView) ((ViewGroup) selection.findViewById(R.id.content_container)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no recycled view only to read its title;
            // performItemClick receives i as both position and id.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.item_title)).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("No row " + title);
    }

    /**
     * Only DocumentInfoFragments count; the match is on the exact info_doc_name text.
     */
    private static View infoView(DocumentManagementActivity management, String documentName) {
        for (Fragment fragment : management.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            if (fragment instanceof DocumentInfoFragment
                    && documentName.equals(((TextView) view.findViewById(R.id.info_doc_name)).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("No info of " + documentName);
    }

    private static void assertStarted(Class<?> activity, Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    private static void assertToursOf(String documentId, Intent intent) {
        assertStarted(TourSelectionActivity.class, intent);
        // The tours intent carries the identifier as a bundle extra under this key; only the id is
        // compared, not the version.
        DocumentIdentifier identifier = new DocumentIdentifier(intent.getBundleExtra("SOPHiADocumentActivity.documentIdentifier"));
        assertEquals(documentId, identifier.id);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Unlike the tap in DocumentScreensTest, this dispatches straight to the view at (5, 5) in
        // its own coordinates, with 50 ms between down and up.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void deleteDir(File dir) {
        // Deletes depth-first, files before their folder, since a directory must be empty before
        // delete succeeds; delete results are not checked.
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                deleteDir(file);
            } else {
                file.delete();
            }
        }
        dir.delete();
    }
}

/*
 * Checks three things. The first is how DefaultDocumentResolver picks an installed document
 * version from ContentService state and the configured content versions. The second is how
 * RoutingUtils.selectDocument stores the default and active document in AppState so that a fresh
 * ContentService finds them again. The third is how DocumentStatistics persists logged events and
 * exports them as a CSV file. Setup turns auto-check off before any service is registered.
 */
package de.ixlavan.sophia.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.config.DefaultConfigService;
import de.ixlavan.sophia.document.DefaultDocumentResolver;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.document.DocumentStatistics;
import de.ixlavan.sophia.testutil.TestDocuments;
import de.ixlavan.sophia.testutil.TestServices;
import de.ixlavan.sophia.util.ResourceUtil;
import de.ixlavan.sophia.util.RoutingUtils;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Which installed document version is used, the default and active document kept in AppState,
 * and the statistics export.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentDocumentsTest {

    /**
     * Content id of the guide document. In the bundled config it is set to version 1.
     */
    private static final String GUIDE = "de.ixlavan.sophia.guide";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Keeps the registered ContentService from starting a config check on its own.
        AppState.setAutoCheckForUpdates(app, false);
    }

    private void installed(ContentService service, String id, int version) {
        // Marks id and version as INSTALLED under a made-up path. No files exist there; only the
        // service's state changes.
        service.updateContentState(new DocumentIdentifier(id, version), ContentState.INSTALLED, "/content/" + id + version, null);
    }

    @Test
    public void resolverPicksTheConfiguredVersionOrTheHighestInstalled() throws Exception {
        ContentService service = TestServices.register(ContentService.class);
        installed(service, GUIDE, 1);
        installed(service, GUIDE, 3);
        installed(service, "other.doc", 2);
        installed(service, "other.doc", 4);

        // Guide versions 1 and 3 are installed, and version 1 is the configured one, so it is
        // chosen. "other.doc" has no config entry, so the highest installed version, 4, is chosen.
        assertEquals(new DocumentIdentifier(GUIDE, 1), new DefaultDocumentResolver(service, new DefaultConfigService(app)).resolveInstalledDocument(GUIDE));
        assertEquals(new DocumentIdentifier("other.doc", 4), new DefaultDocumentResolver(service, new DefaultConfigService(app)).resolveInstalledDocument("other.doc"));

        // a second configured version of the guide: the highest configured one is wanted
        String guide2 = ResourceUtil.readStream(app.getAssets().open("en_SOPHiA-Config.json"));
        // Cuts the "guide" entry from the asset text up to its first closing brace, renames it
        // "guide2" and sets version 2. This only works while that entry holds no nested object and
        // keeps the exact spacing "\"SAPPContentRemoteVersion\": 1"; otherwise replace changes
        // nothing.
        guide2 = guide2.substring(guide2.indexOf("\"guide\":"), guide2.indexOf("}", guide2.indexOf("\"guide\":")) + 1)
            .replace("\"guide\":", "\"guide2\":").replace("\"SAPPContentRemoteVersion\": 1", "\"SAPPContentRemoteVersion\": 2");
        ResourceUtil.writeTextFile(new File(AppConfig.getExternalDocumentsDir(app), "SOPHiA-Config.json"),
            "{\"SAPPConfigContent\": {" + guide2 + "}}");
        // The highest configured guide version is now 2, and only 1 and 3 are installed, so no
        // version resolves.
        assertNull(new DefaultDocumentResolver(service, new DefaultConfigService(app)).resolveInstalledDocument(GUIDE));
        installed(service, GUIDE, 2);
        assertEquals(new DocumentIdentifier(GUIDE, 2), new DefaultDocumentResolver(service, new DefaultConfigService(app)).resolveInstalledDocument(GUIDE));
    }

    @Test
    public void selectedDocumentsAreKeptAsDefaultAndActive() throws Exception {
        File documentsDir = AppConfig.getExternalDocumentsDir(app);
        // Turns document scanning on through the external config, so the documents created below
        // in the same directory are listed.
        ResourceUtil.writeTextFile(new File(documentsDir, "SOPHiA-Config.json"), "{\"SAPPConfigGlobal\": {\"SAPPGlobalScanDocuments\": true}}");
        AppState.setMuseumMode(app, true);
        TestDocuments.createDefault(documentsDir);
        TestDocuments.create(documentsDir, "other", 1, TestDocuments.DEFAULT_ROWS, TestDocuments.defaultFiles());
        ContentService service = TestServices.register(ContentService.class);
        List<ContentInfo> infos = service.getExternalDocumentInfos();
        assertEquals(2, infos.size());
        DocumentInfo first = (DocumentInfo) infos.get(0);
        DocumentInfo second = (DocumentInfo) infos.get(1);

        // The first selection becomes the default document and the second the active one. A later
        // selection does not replace the default.
        assertTrue(RoutingUtils.selectDocument(first, app, service));
        assertTrue(RoutingUtils.selectDocument(second, app, service));

        assertEquals(first.identifier, AppState.getDefaultDocumentIdentifier(app));
        assertEquals(second.identifier, AppState.getActiveDocumentIdentifier(app));
        // A separately set-up service still returns the same DocumentInfo for the stored default
        // identifier.
        ContentService restarted = Robolectric.setupService(ContentService.class);
        assertEquals(first, restarted.getDocumentInfo(AppState.getDefaultDocumentIdentifier(app)));
    }

    @Test
    public void statisticsAreCountedAndExportedAsCsv() throws Exception {
        File exportDir = folder.newFolder("export");
        AppState.setStatisticsExportLocation(app, exportDir);
        DocumentStatistics statistics = DocumentStatistics.getInstance(app);
        DocumentIdentifier document = new DocumentIdentifier("museum", 1);
        // Two starts and one completion for the vase, and one skip for the mask.
        statistics.logEvent(DocumentStatistics.StatisticsEvent.STARTED, document, "pres.vase");
        statistics.logEvent(DocumentStatistics.StatisticsEvent.STARTED, document, "pres.vase");
        statistics.logEvent(DocumentStatistics.StatisticsEvent.COMPLETED, document, "pres.vase");
        statistics.logEvent(DocumentStatistics.StatisticsEvent.SKIPPED, document, "pres.mask");
        // logEvent writes the counters to this file, so they survive until an export.
        File saved = new File(app.getFilesDir(), "data/stats.json");
        assertTrue(saved.isFile());

        statistics.export();

        File[] exported = exportDir.listFiles();
        assertEquals(1, exported.length);
        // The export file name carries a timestamp with date and time down to seconds, and it is
        // the only file in the export folder.
        assertTrue(exported[0].getName().matches("SOPHiA_stats_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.csv"));
        String csv = ResourceUtil.readTextFile(exported[0]);
        assertTrue(csv, csv.startsWith("\"Document\";\"Presentation\";\"Total Plays\";"));
        // The vase row shows Total Plays 2 followed by 1. The skip shows up as a 1 in the mask
        // row's fifth column.
        assertTrue(csv, csv.contains("\"museum\";\"pres.vase\";2;1;0;0;0;"));
        assertTrue(csv, csv.contains("\"museum\";\"pres.mask\";0;0;1;0;0;"));
        // A successful export deletes the saved counters.
        assertFalse(saved.exists());
    }
}

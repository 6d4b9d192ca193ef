/*
 * Checks how AppConfig.read picks its config: the bundled asset, the copy installed in the files
 * dir, and an external config file that is merged in. It also checks that ContentService's config
 * checks against a local ContentServer save a higher served revision as a pending update, which
 * only AppConfig.applyUpdate makes active. Each test reads through AppConfig.read(app, true)
 * again, so every assertion sees what is on disk at that moment. The server tests point the config
 * server URL preference at the local server before registering WebService and ContentService. They
 * go through check(), which blocks until the callback has reported a result.
 */
package de.ixlavan.sophia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.ixlavan.sophia.SOPHiAndroidActivity;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.service.web.WebService;
import de.ixlavan.sophia.stubs.ContentServer;
import de.ixlavan.sophia.testutil.TestServices;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app config: the bundled asset, its installed copy, the external override of museum mode,
 * and updates from the config server (the stand-in in stubs/ on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * One name serves three places: the bundled asset, the installed copy in getFilesDir(), and
     * the path requested from the config server.
     */
    private static final String CONFIG_NAME = "en_SOPHiA-Config.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Parses the asset anew on each call, so changes made by variant() never leak into later
     * reads.
     */
    private JSONObject bundled() throws Exception {
        return new JSONObject(ResourceUtil.readStream(app.getAssets().open(CONFIG_NAME)));
    }

    /**
     * The bundled config with another revision and first tab title.
     */
    private JSONObject variant(int revision, String firstTabTitle) throws Exception {
        JSONObject config = bundled();
        config.getJSONObject("SAPPConfigGlobal").put("SAPPGlobalConfigRevision", revision);
        config.getJSONArray("SAPPConfigTabs").getJSONObject(0).put("SAPPTabTitle", firstTabTitle);
        return config;
    }

    private String firstTabName() throws Exception {
        // Reads the config from scratch each time, so the result reflects the installed and
        // pending files as they are now.
        return AppConfig.read(app, true).getTabConfigs().get(0).tabName;
    }

    @Test
    public void bundledConfigIsInstalledAndReplacedByAHigherBundledRevision() throws Exception {
        // The bundled config has revision 1 and two tabs, HTML then Document. Reading it also
        // writes the installed copy checked below.
        AppConfig config = AppConfig.read(app, true);
        assertEquals(2, config.getTabConfigs().size());
        assertTrue(config.getTabConfigs().get(0) instanceof AppConfig.HTMLTabConfig);
        assertTrue(config.getTabConfigs().get(1) instanceof AppConfig.DocumentTabConfig);
        assertEquals(1, config.settings.configRevision);
        File installed = new File(app.getFilesDir(), CONFIG_NAME);
        assertTrue(installed.isFile());

        // Installed revision 5 beats bundled revision 1, so the installed copy's title wins.
        ResourceUtil.writeTextFile(installed, variant(5, "Installed").toString());
        assertEquals("Installed", firstTabName());

        // Installed revision 0 is below bundled revision 1, so the bundled "Welcome" wins. The
        // second read shows the result holds on a repeated read.
        ResourceUtil.writeTextFile(installed, variant(0, "Older").toString());
        assertEquals("Welcome", firstTabName());
        assertEquals("Welcome", firstTabName());
    }

    @Test
    public void externalConfigIsMergedInMuseumMode() throws Exception {
        // Sets one global flag, adds one HTML content "local.page", and gives a single tab.
        JSONObject external = new JSONObject("{\"SAPPConfigGlobal\": {\"SAPPGlobalScanDocuments\": true},"
            + " \"SAPPConfigContent\": {\"local\": {\"SAPPContentType\": \"HTML\", \"SAPPContentID\": \"local.page\","
            + " \"SAPPContentDisplayName\": \"Local\", \"SAPPContentRemoteVersion\": 1, \"SAPPContentRemoteURL\": \"\","
            + " \"SAPPContentRemoteSize\": 0, \"SAPPContentRemoteHash\": \"\", \"SAPPContentWWANDownload\": true,"
            + " \"SAPPContentLocalFileName\": \"local\"}},"
            + " \"SAPPConfigTabs\": [{\"SAPPTabType\": \"html\", \"SAPPTabTitle\": \"Local\", \"SAPPTabNavigationTitle\": \"Local\","
            + " \"SAPPTabIconRemoteURL\": \"\", \"SAPPTabHTMLContentID\": \"local.page\"}]}");
        ResourceUtil.writeTextFile(new File(AppConfig.getExternalDocumentsDir(app), "SOPHiA-Config.json"), external.toString());

        AppConfig config = AppConfig.read(app, true);

        // The result shows a merge: the flag is added, the content count grows from the bundled 2
        // to 3, the single external tab replaces the bundled tab list, and the bundled revision 1
        // is kept.
        assertTrue(config.settings.scanForLocalDocuments);
        assertEquals(3, config.getTabContents().size());
        assertEquals(1, config.getTabConfigs().size());
        assertEquals("Local", config.getTabConfigs().get(0).tabName);
        assertEquals(1, config.settings.configRevision);
    }

    @Test
    public void startFinishesWhenTheConfigIsUnreadable() throws Exception {
        // An installed copy that is not valid JSON makes the start activity finish during
        // create().
        ResourceUtil.writeTextFile(new File(app.getFilesDir(), CONFIG_NAME), "{ broken");

        SOPHiAndroidActivity activity = Robolectric.buildActivity(SOPHiAndroidActivity.class).create().get();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void higherServerRevisionIsSavedAsPendingUpdateAndApplied() throws Exception {
        File served = folder.newFolder("served");
        ContentServer server = new ContentServer(served, 0);
        try {
            app.getSharedPreferences(WebService.PREFERENCES_NAME, 0).edit()
                .putString(WebService.PREF_CONFIG_SERVER_URL, "http://127.0.0.1:" + server.getPort()).commit();
            // Auto-check is off, so only the two explicit check() calls below reach the server.
            AppState.setAutoCheckForUpdates(app, false);
            TestServices.register(WebService.class);
            ContentService contentService = TestServices.register(ContentService.class);
            File pending = AppConfig.getPendingUpdateFile(app);

            // The served revision equals the bundled one, so no update is reported and no pending
            // file is written.
            ResourceUtil.writeTextFile(new File(served, CONFIG_NAME), variant(1, "Same").toString());
            assertEquals("success false", check(contentService));
            assertFalse(pending.exists());

            // Served revision 2 is higher: it is saved as pending, but read() still returns the
            // bundled "Welcome" until applyUpdate runs.
            ResourceUtil.writeTextFile(new File(served, CONFIG_NAME), variant(2, "Updated").toString());
            assertEquals("success true", check(contentService));
            assertTrue(pending.exists());
            assertEquals("Welcome", firstTabName());
            assertTrue(server.requests.get(0).startsWith("GET /" + CONFIG_NAME));

            // applyUpdate consumes the pending file, and from then on the update's title and
            // revision are what read() returns.
            assertTrue(AppConfig.applyUpdate(app));
            assertFalse(pending.exists());
            assertEquals("Updated", firstTabName());
            assertEquals(2, AppConfig.read(app, true).settings.configRevision);
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedCheckWaitsForTheNextInterval() throws Exception {
        File served = folder.newFolder("served");
        ContentServer server = new ContentServer(served, 0);
        try {
            app.getSharedPreferences(WebService.PREFERENCES_NAME, 0).edit()
                .putString(WebService.PREF_CONFIG_SERVER_URL, "http://127.0.0.1:" + server.getPort()).commit();
            TestServices.register(WebService.class);
            // auto-check is on by default: the service checks at once, the server has no config
            TestServices.register(ContentService.class);
            // The served folder is empty, so this first check fails. The last-update timestamp
            // being set shows the attempt has finished.
            TestServices.waitFor(() -> AppState.getLastUpdateTimestamp(app) > 0, 5000);
            // Leaves time for any retry to show up. A single request below means the failed check
            // is not repeated before the next interval.
            Thread.sleep(500);
            TestServices.waitFor(() -> true, 0);

            assertEquals(1, server.requests.size());
            assertFalse(AppConfig.getPendingUpdateFile(app).exists());
        } finally {
            server.stop();
        }
    }

    /**
     * Filled by the callback, possibly from another thread; check() clears the list before each
     * use and reads only entry 0.
     */
    private final List<String> results = new ArrayList<>();
    private final ContentService.OnConfigUpdateCompletedCallback callback = new ContentService.OnConfigUpdateCompletedCallback() {
        @Override
        public void onSuccess(boolean updateAvailable) {
            results.add("success " + updateAvailable);
        }

        @Override
        public void onFail() {
            results.add("fail");
        }
    };

    /**
     * Returns "success true", "success false" or "fail" for one config check, waiting at most
     * 10000 ms for the callback.
     */
    private String check(ContentService contentService) throws IOException {
        results.clear();
        contentService.checkForConfigUpdates(callback);
        TestServices.waitFor(() -> !results.isEmpty(), 10000);
        return results.get(0);
    }
}

/*
 * Tests the store settings screen against content served by the base class's stub server: one row
 * per visible content with its state, update, cancel, the manual config check, and the document
 * management screen in store mode. installAndUpdateConfig builds the common start state by
 * installing page and news 1 and then writing a newer config. The cancel test swaps the news 2 URL
 * for a local HttpServer that stalls mid-transfer, so the download is still running when cancel is
 * pressed. Rows are read from the content_settings list by their labels, and tests wait on their
 * state labels with runUntil.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.installer.InstallerMonitorAdapter;
import de.ixlavan.sophia.installer.InstallerService;
import de.ixlavan.sophia.testutil.TestServices;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The store settings: a row per content with its state, update and cancel, and the config update
 * check.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSettingsTest extends StoreScreensTestBase {

    private ContentService contentService;
    /**
     * The config entry of the bundled page, kept so later configs can refer to the same content.
     */
    private String page;
    private String newsV2;

    /**
     * "page" and "news" 1 installed; the config then lists page, news 2, a remote "later" and a
     * hidden "secret".
     */
    private void installAndUpdateConfig() throws Exception {
        // The page zip is local, while news 1 sits in the served folder and is downloaded from the
        // stub server.
        page = bundledPage();
        String newsV1 = content("HTML", "news", 1, zip(new File(served, "news1.zip"), "news/index.html", "1"), "news", "");
        writeConfig(configJson(100, page + "," + newsV1, htmlTab("Home", "page")));
        contentService = startServices();
        InstallerService installer = TestServices.register(InstallerService.class);
        // Installs each content of the current config with a monitor that only receives callbacks.
        for (AppConfig.TabContent content : AppConfig.read(app, true).getTabContents()) {
            installer.upgrade(content, new InstallerMonitorAdapter());
        }
        // Waits until exactly one version of news and one of page are installed.
        runUntil(() -> contentService.getInstalledContentVersions("news").length == 1 && contentService.getInstalledContentVersions("page").length == 1);
        newsV2 = content("HTML", "news", 2, zip(new File(served, "news2.zip"), "news/index.html", "2"), "news", "");
        // Revision 101 replaces the config in place: news moves to version 2, "later" is new and
        // never installed, and "secret" carries the hidden flag through the extra text.
        writeConfig(configJson(101, page + "," + newsV2
                + "," + content("HTML", "later", 1, zip(new File(served, "later.zip"), "later/index.html", "3"), "later", "")
                + "," + content("HTML", "secret", 1, zip(new File(served, "secret.zip"), "secret/index.html", "4"), "secret", ", \"SAPPContentHidden\": true"),
                htmlTab("Home", "page")));
    }

    private static Map<String, View> rows(StoreSettingsActivity settings) {
        // A LinkedHashMap keeps the rows in screen order, keyed by their label.
        Map<String, View> rows = new LinkedHashMap<>();
        LinearLayout list = settings.findViewById(R.id.content_settings);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.content_label)).getText().toString(), row);
        }
        return rows;
    }

    private static String state(View row) {
        return ((TextView) row.findViewById(R.id.content_state_label)).getText().toString();
    }

    @Test
    public void rowsShowEachContentsStateAndUpdateInstallsTheNewVersion() throws Exception {
        installAndUpdateConfig();
        StoreSettingsActivity settings = Robolectric.buildActivity(StoreSettingsActivity.class).setup().get();
        // Three rows are expected: later, news and page; the hidden "secret" gets none.
        runUntil(() -> rows(settings).size() == 3);

        Map<String, View> rows = rows(settings);
        assertEquals("[later, news, page]", rows.keySet().toString());
        assertEquals("Not installed", state(rows.get("later")));
        assertTrue(state(rows.get("news")).startsWith("Update available"));
        assertEquals("Installed (version 1)", state(rows.get("page")));
        // A content that is not installed shows no update button.
        assertFalse(rows.get("later").findViewById(R.id.update_content_button).isShown());

        // Updating news installs version 2 from the stub server.
        rows.get("news").findViewById(R.id.update_content_button).performClick();
        runUntil(() -> "Installed (version 2)".equals(state(rows.get("news"))));
        // Only one news version is left afterwards, so version 1 goes when version 2 is installed.
        assertEquals(1, contentService.getInstalledContentVersions("news").length);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        installAndUpdateConfig();
        // news 2 comes from a server that sends half of it and then stalls until released, so the
        // download is still running when cancel is pressed.
        byte[] zip = Files.readAllBytes(new File(served, "news2.zip").toPath());
        CountDownLatch release = new CountDownLatch(1);
        HttpServer stalling = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stalling.createContext("/", exchange -> {
            // The full length is announced but only half is sent, so the client keeps waiting for
            // the rest.
            exchange.sendResponseHeaders(200, zip.length);
            exchange.getResponseBody().write(zip, 0, zip.length / 2);
            exchange.getResponseBody().flush();
            try {
                // The handler thread blocks here until the test releases it after the cancel.
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        stalling.start();
        // Same file as writeConfig uses; the news 2 URL in it is pointed at the stalling server.
        Path config = new File(app.getFilesDir(), AppConfig.getPendingUpdateFile(app).getName().substring("update_".length())).toPath();
        Files.writeString(config, Files.readString(config).replace(server.url("news2.zip"),
                "http://127.0.0.1:" + stalling.getAddress().getPort() + "/news2.zip"));
        StoreSettingsActivity settings = Robolectric.buildActivity(StoreSettingsActivity.class).setup().get();
        runUntil(() -> rows(settings).size() == 3);
        View news = rows(settings).get("news");
        // The identifier of news version 2, used to ask the installer and content service about
        // that download.
        ContentIdentifier v2 = AppConfig.read(app, true).getTabContents().stream()
                .filter(content -> content.id.equals("news") && content.version == 2).findFirst().get().getContentIdentifier();
        InstallerService installer = TestServices.register(InstallerService.class);

        news.findViewById(R.id.update_content_button).performClick();
        // The row changes to Downloading at once on the click.
        assertEquals("Downloading…", state(news));
        news.findViewById(R.id.cancel_content_button).performClick();
        // Releasing after the cancel lets the stalled handler end so the server can stop.
        release.countDown();
        // Waits until no installer for version 2 is left and the row is back at Update available.
        runUntil(() -> installer.getInstaller(v2) == null && state(news).startsWith("Update available"));
        stalling.stop(0);

        // The cancelled download must not end up installed.
        assertTrue(contentService.getContentState(v2) != ContentState.INSTALLED);
    }

    @Test
    public void manualCheckSavesANewerServerConfigAsThePendingUpdate() throws Exception {
        String page = bundledPage();
        writeConfig(configJson(100, page, htmlTab("Home", "page")));
        // The server holds a config with revision 200, above the 100 of the current one, under the
        // name the check fetches.
        Files.write(new File(served, "en_SOPHiA-Config.json").toPath(),
                configJson(200, page, htmlTab("Later", "page")).getBytes(StandardCharsets.UTF_8));
        startServices();
        StoreSettingsActivity settings = Robolectric.buildActivity(StoreSettingsActivity.class).setup().get();

        ((Switch) settings.findViewById(R.id.auto_update_switch)).setChecked(true);
        // Turning the switch on stores the automatic check setting, which setUp had turned off.
        assertTrue(AppState.getAutoCheckForUpdates(app));
        settings.findViewById(R.id.check_updates_button).performClick();
        TextView status = settings.findViewById(R.id.check_updates_status);
        // The status text shows settings_update_saved once the server config has been kept.
        runUntil(() -> app.getString(R.string.settings_update_saved).equals(status.getText().toString()));

        File pending = AppConfig.getPendingUpdateFile(app);
        // The pending update file now holds the server's revision 200, while the current config is
        // left as it was.
        assertEquals(200, new JSONObject(new String(Files.readAllBytes(pending.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("SAPPConfigGlobal").getInt("SAPPGlobalConfigRevision"));
    }

    @Test
    public void adminInStoreModeManagesNoExternalDocuments() throws Exception {
        writeConfig(configJson(100, bundledPage(), htmlTab("Home", "page")));
        startServices();
        // In store mode the document management screen opens but shows no document fragments.
        DocumentManagementActivity management = Robolectric.buildActivity(DocumentManagementActivity.class).setup().get();
        // Lets posted work run before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(management.isFinishing());
        assertEquals(0, management.getSupportFragmentManager().getFragments().size());
    }
}

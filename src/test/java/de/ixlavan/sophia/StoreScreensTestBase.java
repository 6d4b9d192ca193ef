/*
 * Shared fixtures for the store-mode screen tests. Before each test, setUp gives Robolectric a
 * file system with free space, turns off automatic update checks, grants the notification
 * permission and reports a connected Wi-Fi network. It also starts a ContentServer on a temporary
 * "served" folder and stores that server's address as the config server URL; tearDown stops the
 * server. Helpers build zips and config JSON as strings, write the config where the app reads it,
 * register the services and pump the main looper until a condition holds. Another helper starts a
 * tab's child activity by hand.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.installer.InstallerService;
import de.ixlavan.sophia.service.download.DownloadService;
import de.ixlavan.sophia.service.web.WebService;
import de.ixlavan.sophia.stubs.ContentServer;
import de.ixlavan.sophia.testutil.TestServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * For the tests of the store mode screens: a config in the app's files, zips made from text, the
 * stubs/ server, the app's services, Wi-Fi, and the tab activities Robolectric's TabHost does not
 * start.
 */
public abstract class StoreScreensTestBase {

    /**
     * Gives each test new files; the served folder and every zip made by the tests live in it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    /**
     * Folder whose files the ContentServer serves; content() gives zips placed here a server URL.
     */
    protected File served;
    protected ContentServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Registers 1 << 20 = 1,048,576 blocks as total, free and available for "/", so free-space
        // checks before a download or install find enough room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // Keeps the app from checking for a new config on its own while a test runs.
        AppState.setAutoCheckForUpdates(app, false);
        // Granted up front so notifications can be posted without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The active network is a connected Wi-Fi network; the content entries also allow
        // downloads over mobile data.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        served = folder.newFolder("served");
        // 0 is passed as the port, and the port actually used is read back with getPort for the
        // URLs.
        server = new ContentServer(served, 0);
        // commit writes at once, so the URL is set before any service reads these preferences.
        app.getSharedPreferences(WebService.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(WebService.PREF_CONFIG_SERVER_URL, "http://127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp so it does not outlive the test.
        server.stop();
    }

    /** A zip of text files, given as path, text, path, text... */
    protected static File zip(File file, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The arguments come in path and text pairs, so their count must be even; an odd count
            // fails on entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                // Texts are written as UTF-8 bytes, one entry per pair.
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /** A zip of a directory's files, under the directory's name. */
    protected static File zipDir(File file, File dir) throws IOException {
        // Files.walk lists the directory itself and every level below it; the stream is closed
        // with the zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)); Stream<Path> paths = Files.walk(dir.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Only regular files become entries; directories are implied by the entry paths.
                if (Files.isRegularFile(path)) {
                    // Entries keep the directory's name as prefix, so a dir "page" with file
                    // css/a.css gives "page/css/a.css".
                    out.putNextEntry(new ZipEntry(dir.getName() + "/" + dir.toPath().relativize(path)));
                    out.write(Files.readAllBytes(path));
                    out.closeEntry();
                }
            }
        }
        return file;
    }

    /** A content entry of the config for a zip; a zip in the served folder gets its server URL. */
    protected String content(String type, String id, int version, File zip, String localName, String extra) throws Exception {
        // A zip in the served folder is fetched over HTTP, any other zip by its absolute local
        // path.
        String url = zip.getParentFile().equals(served) ? server.url(zip.getName()) : zip.getAbsolutePath();
        // The MD5 digest is read as a positive number and printed as 32 hex digits with leading
        // zeros, so a digest starting 0x0a keeps its "0a".
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip.toPath()))));
        // The entry key is the id followed by the version, such as "news2"; extra is appended as
        // given, so it must begin with a comma.
        return "\"" + id + version + "\": {\"SAPPContentType\": \"" + type + "\", \"SAPPContentID\": \"" + id
                + "\", \"SAPPContentDisplayName\": \"" + id + "\", \"SAPPContentRemoteVersion\": " + version
                + ", \"SAPPContentRemoteURL\": \"" + url + "\", \"SAPPContentRemoteSize\": " + zip.length()
                + ", \"SAPPContentRemoteHash\": \"" + hash + "\", \"SAPPContentWWANDownload\": true"
                + ", \"SAPPContentLocalFileName\": \"" + localName + "\"" + extra + "}";
    }

    protected static String htmlTab(String name, String contentId) {
        // The navigation title is the name plus " title", and the tab always opens index.html of
        // the named content.
        return "{\"SAPPTabType\": \"html\", \"SAPPTabTitle\": \"" + name + "\", \"SAPPTabNavigationTitle\": \"" + name
                + " title\", \"SAPPTabIconRemoteURL\": \"\", \"SAPPTabHTMLContentID\": \"" + contentId
                + "\", \"SAPPTabHTMLFileName\": \"index.html\"}";
    }

    protected static String configJson(int revision, String contents, String tabs) {
        // The imprint refers to content "page" with index.html, so the contents passed in are
        // expected to include a "page" entry; callers join several contents or tabs with commas.
        return "{\"SAPPConfigVersion\": 1, \"SAPPConfigGlobal\": {\"SAPPGlobalScanDocuments\": false, \"SAPPGlobalConfigRevision\": "
                + revision + ", \"SAPPGlobalImprintHTMLContentID\": \"page\", \"SAPPGlobalImprintHTMLFileName\": \"index.html\"},"
                + " \"SAPPConfigContent\": {" + contents + "}, \"SAPPConfigTabs\": [" + tabs + "]}";
    }

    /** The app's config in its files (above the bundled revision, so it is the one read). */
    protected void writeConfig(String json) throws IOException {
        // The file name is the pending update file's name without "update_", so "update_c.json"
        // would give "c.json".
        String name = AppConfig.getPendingUpdateFile(app).getName().substring("update_".length());
        Files.write(new File(app.getFilesDir(), name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** A bundled page content "page" with index.html, as a local zip. */
    protected String bundledPage() throws Exception {
        // The zip sits in the folder root, not in served, so it is read from its local path;
        // newFile throws if page.zip already exists, so this may run once per test.
        return content("HTML", "page", 1, zip(folder.newFile("page.zip"), "page/index.html", "<p>Home</p>"), "page", "");
    }

    protected ContentService startServices() {
        // Registers the web, content, download and installer services in this order and then
        // waits, with 5000 as limit, for the installer to report ready.
        TestServices.register(WebService.class);
        ContentService contentService = TestServices.register(ContentService.class);
        TestServices.register(DownloadService.class);
        InstallerService installerService = TestServices.register(InstallerService.class);
        TestServices.waitFor(installerService::isReady, 5000);
        return contentService;
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    protected static void runUntil(BooleanSupplier condition) {
        // A wall-clock limit of 20 s; past it the next check fails the test with the message
        // below.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // Each round advances the looper's clock by 50 ms, which also fires posted delays.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real 10 ms sleep gives background work such as downloads time to progress
                // between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static boolean showsText(View view, String text) {
        // A TextView with the exact text counts only if it is shown; a hidden match returns false
        // and the search goes on elsewhere.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        // Searches the children depth first and stops at the first shown match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected Intent nextStarted() {
        // Takes the next recorded activity start off Robolectric's queue, or gives null when none
        // is left.
        return shadowOf(app).getNextStartedActivity();
    }

    protected SOPHiATabbedActivity openTabs() {
        SOPHiATabbedActivity tabs = Robolectric.buildActivity(SOPHiATabbedActivity.class).setup().get();
        // Waits until the tab host has a current tab, which the screen may pick only after looper
        // work.
        runUntil(() -> shadowOf(tabs.getTabHost()).getCurrentTabSpec() != null);
        return tabs;
    }

    /** Robolectric's TabHost starts no tab activity: the current tab's one is started as the tab's child. */
    protected static <T extends Activity> T startCurrentTab(TabActivity tabs, Class<T> type) {
        // The child's intent is the one stored in the current tab's spec.
        Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        ActivityController<T> child = Robolectric.buildActivity(type, intent);
        // The tab activity is set as the child's parent, as with a real tab host.
        shadowOf(child.get()).setParent(tabs);
        // Runs the child through create, start and resume; its window is then put into the tab
        // content area so its views can be found and shown.
        child.create().start().postCreate(null).resume().postResume();
        ((ViewGroup) tabs.findViewById(android.R.id.tabcontent)).addView(child.get().getWindow().getDecorView());
        return child.get();
    }
}

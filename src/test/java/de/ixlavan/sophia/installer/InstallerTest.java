/*
 * Installs contents through InstallerService with ContentService and DownloadService registered,
 * and checks the resulting ContentState, directories and identifier files. Remote zips are built
 * into a folder that a local ContentServer serves, with their real size and MD5 placed in a
 * TabContent, so each download passes or fails on purpose. install() waits for COMPLETE or
 * CANCELLED. Other tests attach their own monitors to observe concurrency or waiting states. Most
 * tests call startServices() first; the zip and extractor tests need no services.
 */
package de.ixlavan.sophia.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.service.download.DownloadService;
import de.ixlavan.sophia.stubs.ContentServer;
import de.ixlavan.sophia.testutil.TestServices;
import de.ixlavan.sophia.util.ResourceUtil;
import de.ixlavan.sophia.util.task.ContentExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Installing contents through InstallerService, as the start and the download screen do: bundled
 * zips, remote zips from a local server (size and MD5 checked), removal of older versions, and
 * downloads that wait for a connection.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File served;
    private ContentServer server;
    private ContentService contentService;
    private InstallerService installerService;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Reports 1 << 20 = 1,048,576 total, free and available blocks for "/", so installs do not
        // fail on a free-space check.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // Keeps registered services from contacting a config server on their own.
        AppState.setAutoCheckForUpdates(app, false);
        served = folder.newFolder("served");
        // Port 0 lets the server take any free port. Tests build URLs with server.url.
        server = new ContentServer(served, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void startServices() {
        contentService = TestServices.register(ContentService.class);
        TestServices.register(DownloadService.class);
        installerService = TestServices.register(InstallerService.class);
        // Installs are only started once the installer service reports ready, waiting at most 5000
        // ms.
        TestServices.waitFor(installerService::isReady, 5000);
    }

    /**
     * Starts one installer and blocks until it reaches COMPLETE or CANCELLED, up to 20000 ms.
     * Other states such as STARTED are ignored.
     */
    private Installer.InstallerState install(AppConfig.TabContent content) {
        AtomicReference<Installer.InstallerState> end = new AtomicReference<>();
        Installer installer = installerService.createInstaller(content, false);
        installer.addInstallerMonitor(new InstallerMonitorAdapter() {
            @Override
            public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
                if (state == Installer.InstallerState.COMPLETE || state == Installer.InstallerState.CANCELLED) {
                    end.set(state);
                }
            }
        });
        installer.start();
        TestServices.waitFor(() -> end.get() != null, 20000);
        return end.get();
    }

    /**
     * A zip served by the local server holding index.html with the given text.
     */
    private File servedZip(String name, String text) throws IOException {
        File zip = new File(served, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("page/index.html"));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    /**
     * "%032x" pads to 32 hex digits, because BigInteger drops leading zero bytes: a digest that
     * starts with 0x0f would otherwise give 31 digits.
     */
    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * Builds a TabContent from the Bundle keys that fromBundle reads. "allowWWAN" is true so the
     * download is allowed over mobile data.
     */
    private static AppConfig.TabContent htmlContent(String id, int version, String url, long size, String hash, String localPath) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "HTML");
        bundle.putString("id", id);
        bundle.putInt("version", version);
        bundle.putString("url", url);
        bundle.putLong("size", size);
        bundle.putString("hash", hash);
        bundle.putString("localPath", localPath);
        bundle.putBoolean("allowWWAN", true);
        return AppConfig.TabContent.fromBundle(bundle);
    }

    private AppConfig.TabContent remote(String id, int version, String zipName, String localPath) throws Exception {
        File zip = servedZip(zipName, "<p>" + id + " " + version + "</p>");
        // Size and hash come from the zip as written, so a download of it passes both checks.
        return htmlContent(id, version, server.url(zipName), zip.length(), md5(zip), localPath);
    }

    private File installedDir(ContentIdentifier id) {
        String path = contentService.getContentPath(id);
        // Null when the service knows no path for the identifier.
        return path != null ? new File(path) : null;
    }

    @Test
    public void bundledContentsOfTheConfigAreInstalled() throws Exception {
        startServices();
        AppConfig config = AppConfig.read(app, true);
        assertEquals(2, config.getTabContents().size());
        // Started together, as the start screen starts them: their ends reach the monitors one at a time.
        AtomicInteger inside = new AtomicInteger();
        AtomicInteger mostInside = new AtomicInteger();
        AtomicInteger completed = new AtomicInteger();
        InstallerMonitor monitor = new InstallerMonitorAdapter() {
            @Override
            public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
                if (state == Installer.InstallerState.COMPLETE) {
                    mostInside.accumulateAndGet(inside.incrementAndGet(), Math::max);
                    LockSupport.parkNanos(300_000_000L);
                    inside.decrementAndGet();
                    completed.incrementAndGet();
                }
            }
        };
        for (AppConfig.TabContent content : config.getTabContents()) {
            installerService.upgradeSilently(content, monitor);
        }
        TestServices.waitFor(() -> completed.get() == 2, 20000);
        // A peak of 1 shows the two completions reached the monitor one after the other.
        assertEquals(1, mostInside.get());
        for (AppConfig.TabContent content : config.getTabContents()) {
            assertEquals(ContentState.INSTALLED, contentService.getContentState(content.getContentIdentifier()));
        }

        File info = installedDir(new ContentIdentifier("HTML", "de.ixlavan.sophia.info", 1));
        assertEquals(ResourceUtil.getContentDestination(app, "info"), info);
        assertTrue(new File(info, "index.html").isFile());
        // The identifier file records the content as "id:version".
        assertEquals("de.ixlavan.sophia.info:1", ResourceUtil.readTextFile(new File(info, ResourceUtil.CONTENT_IDENTIFIER_FILE_NAME)));
        DocumentInfo guide = contentService.getDocumentInfo(new DocumentIdentifier("de.ixlavan.sophia.guide", 1));
        assertNotNull(guide);
        assertEquals("Guide", guide.documentName);
        assertNotNull(contentService.getDocument(guide.getIdentifier()));
    }

    @Test
    public void remoteContentIsDownloadedAndInstalled() throws Exception {
        startServices();
        AppConfig.TabContent content = remote("remote.page", 1, "page.zip", "page");

        assertEquals(Installer.InstallerState.COMPLETE, install(content));

        assertEquals(ContentState.INSTALLED, contentService.getContentState(content.getContentIdentifier()));
        assertEquals("<p>remote.page 1</p>", ResourceUtil.readTextFile(new File(installedDir(content.getContentIdentifier()), "index.html")));
        assertTrue(server.requests.contains("GET /page.zip "));
    }

    @Test
    public void wrongSizeOrHashIsRefused() throws Exception {
        startServices();
        File zip = servedZip("bad.zip", "<p>bad</p>");
        // tooSmall announces one byte less than the zip has; wrongHash has the right size but a
        // different hash. Both installers must cancel.
        AppConfig.TabContent tooSmall = htmlContent("bad.size", 1, server.url("bad.zip"), zip.length() - 1, md5(zip), "badsize");
        AppConfig.TabContent wrongHash = htmlContent("bad.hash", 1, server.url("bad.zip"), zip.length(), "0123456789abcdef0123456789abcdef", "badhash");

        assertEquals(Installer.InstallerState.CANCELLED, install(tooSmall));
        assertEquals(Installer.InstallerState.CANCELLED, install(wrongHash));

        assertEquals(ContentState.UNAVAILABLE, contentService.getContentState(tooSmall.getContentIdentifier()));
        assertEquals(ContentState.UNAVAILABLE, contentService.getContentState(wrongHash.getContentIdentifier()));
        // The refused content leaves no directory behind.
        assertFalse(ResourceUtil.getContentDestination(app, "badhash").exists());
    }

    @Test
    public void newerVersionReplacesOlderOnes() throws Exception {
        startServices();
        AppConfig.TabContent v1 = remote("page", 1, "page1.zip", "page");
        AppConfig.TabContent v2 = remote("page", 2, "page2.zip", "page");
        // v1 and v2 share the local path "page", while v3 uses "page3".
        AppConfig.TabContent v3 = remote("page", 3, "page3.zip", "page3");
        assertEquals(Installer.InstallerState.COMPLETE, install(v1));
        File sharedDir = installedDir(v1.getContentIdentifier());

        // same directory: the older entry goes, the directory stays with the new version
        assertEquals(Installer.InstallerState.COMPLETE, install(v2));
        // Installing v2 into the same directory drops the v1 entry and rewrites the identifier
        // file to "page:2".
        assertEquals(ContentState.UNAVAILABLE, contentService.getContentState(v1.getContentIdentifier()));
        assertEquals("page:2", ResourceUtil.readTextFile(new File(sharedDir, ResourceUtil.CONTENT_IDENTIFIER_FILE_NAME)));

        // another directory: the older version's directory is deleted
        assertEquals(Installer.InstallerState.COMPLETE, install(v3));
        // v3 lives elsewhere, so the "page" directory is deleted. v3 remains the only installed
        // version, and the best match for v1.
        assertFalse(sharedDir.exists());
        ContentIdentifier[] installed = contentService.getInstalledContentVersions("page");
        assertEquals(1, installed.length);
        assertEquals(v3.getContentIdentifier(), installed[0]);
        assertEquals(v3.getContentIdentifier(), contentService.findBestMatch(v1.getContentIdentifier()));
    }

    @Test
    public void extractedZipIsClosedAfterwards() throws Exception {
        File zip = servedZip("closed.zip", "<p>closed</p>");
        assertTrue(ResourceUtil.getZipExtractedSize(zip) > 0);
        ResourceUtil.zipExtract(zip, folder.newFolder("closed"), null, null);

        // no file descriptor of the process is left on the zip
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(zip.getCanonicalPath().equals(fd.getCanonicalPath()));
        }
    }

    @Test
    public void assetExtractionFailsOnceTheContextIsGone() throws Exception {
        Context context = new ContextWrapper(app);
        // After the strong reference is dropped, the context is reachable only weakly. Up to 50
        // System.gc() calls must collect it, or the assertion below fails.
        WeakReference<Context> collected = new WeakReference<>(context);
        ContentExtractor extractor = new ContentExtractor(context, null);
        context = null;
        for (int i = 0; i < 50 && collected.get() != null; i++) {
            System.gc();
        }
        assertNull(collected.get());

        File target = folder.newFolder("info");
        // With its context gone, the extractor reports failure for the asset entry and writes
        // nothing into the target.
        assertFalse(extractor.extractEntries(new ContentExtractor.ContentEntry("file:///android_asset/info.zip", target, null)));
        assertEquals(0, target.list().length);
    }

    @Test
    public void downloadWaitsForConnection() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline part.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startServices();
        AppConfig.TabContent content = remote("offline.page", 1, "offline.zip", "offline");
        AtomicReference<Installer.InstallerState> end = new AtomicReference<>();
        installerService.upgradeSilently(content, new InstallerMonitorAdapter() {
            @Override
            public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
                end.set(state);
            }
        });

        // After a second without a connection, the installer still reports STARTED and the server
        // has seen no request.
        Thread.sleep(1000);
        TestServices.waitFor(() -> true, 0);
        assertEquals(Installer.InstallerState.STARTED, end.get());
        assertTrue(server.requests.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the network and sending the connectivity broadcast lets the waiting download
        // go ahead.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestServices.waitFor(() -> end.get() == Installer.InstallerState.COMPLETE, 20000);
        assertEquals(ContentState.INSTALLED, contentService.getContentState(content.getContentIdentifier()));
        // Once complete, the service no longer holds an installer for this content.
        assertNull(installerService.getInstaller(content.getContentIdentifier()));
    }
}

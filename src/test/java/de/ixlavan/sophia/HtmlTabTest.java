/*
 * Robolectric tests for HTMLActivity used as a tab, built on StoreScreensTestBase. Each test
 * writes a configuration with configJson that names content entries and an HTML tab, starts the
 * services, opens the tabs and starts the current tab's activity. It then passes runUntil a
 * condition on the tab's WebView having a loaded URL. From there the tests feed content, mail and
 * settings links to the WebView client's shouldOverrideUrlLoading, and check the fragment manager,
 * started intents, server requests, content state and evaluated JavaScript.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.fragment.ContentDownloadFragment;
import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.testutil.TestDocuments;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The HTML tab: its page, installed silently when missing, and content links that open a
 * document item, downloading the document first when it is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlTabTest extends StoreScreensTestBase {

    private static WebView webView(HTMLActivity html) {
        // The page is the view of the HTMLFragment in the html_fragment container, cast to
        // WebView.
        return (WebView) ((HTMLFragment) html.getSupportFragmentManager().findFragmentById(R.id.html_fragment)).getView();
    }

    @Test
    public void htmlTabInstallsItsMissingContentFromTheServerAndShowsThePage() throws Exception {
        // The served archive holds remote/index.html, so after install the page loaded is
        // index.html inside the content path, as a file URI.
        File zip = zip(new File(served, "remote.zip"), "remote/index.html", "<p>Remote</p>");
        writeConfig(configJson(100, content("HTML", "remote", 1, zip, "remote", ""), htmlTab("News", "remote")));
        ContentService contentService = startServices();

        HTMLActivity html = startCurrentTab(openTabs(), HTMLActivity.class);
        WebView page = webView(html);
        runUntil(() -> shadowOf(page).getLastLoadedUrl() != null);

        // The identifier is read back from the tab configuration, so the state and path checks use
        // the same id that the tab resolves.
        ContentIdentifier id = AppConfig.read(app, true).getTabContents().get(0).getContentIdentifier();
        assertEquals(ContentState.INSTALLED, contentService.getContentState(id));
        assertEquals(Uri.fromFile(new File(contentService.getContentPath(id), "index.html")).toString(), shadowOf(page).getLastLoadedUrl());
        // The first request the server recorded must be a GET for the archive.
        assertTrue(server.requests.get(0).startsWith("GET /remote.zip"));
    }

    @Test
    public void offlineTabPausedAndResumedInstallsItsContentWhenTheNetworkReturns() throws Exception {
        File zip = zip(new File(served, "remote.zip"), "remote/index.html", "<p>Remote</p>");
        writeConfig(configJson(100, content("HTML", "remote", 1, zip, "remote", ""), htmlTab("News", "remote")));
        startServices();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored; setting the active network to
        // null makes the device look offline while the tab starts.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        HTMLActivity html = startCurrentTab(openTabs(), HTMLActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The tab is paused and resumed while still offline; the page must still load after that
        // cycle once connectivity returns.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(html);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(html);
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // The saved network is restored and a CONNECTIVITY_ACTION broadcast is sent; the test
        // passes once the page reports a loaded URL.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        WebView page = webView(html);
        runUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
    }

    @Test
    public void contentLinkOpensTheItemThroughTheDownloadScreenWhenItsDocumentIsMissing() throws Exception {
        // The default test document is zipped from a fresh folder and served as museum.zip; both
        // config entries point to this same archive.
        File document = zipDir(new File(served, "museum.zip"), TestDocuments.createDefault(folder.newFolder("documents")));
        // A lower version listed first: the link downloads the highest, the one it opens.
        writeConfig(configJson(100, bundledPage() + "," + content("sophia", TestDocuments.DEFAULT_NAME, 0, document, "museum.sophia", "")
                + "," + content("sophia", TestDocuments.DEFAULT_NAME, 1, document, "museum.sophia", ""), htmlTab("Home", "page")));
        startServices();
        HTMLActivity html = startCurrentTab(openTabs(), HTMLActivity.class);
        WebView page = webView(html);
        runUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The link uses the sophiacontent scheme with the document name as host and the item path
        // after it.
        String link = "sophiacontent://" + TestDocuments.DEFAULT_NAME + "/exhibit/exhibit.vase";

        // True means the WebView does not load the link itself; with the document missing, a
        // ContentDownloadFragment must then occupy download_fragment.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        // Runs the pending transaction now so that the added fragment is found by id.
        html.getSupportFragmentManager().executePendingTransactions();
        assertTrue(html.getSupportFragmentManager().findFragmentById(R.id.download_fragment) instanceof ContentDownloadFragment);
        // A one-element array lets the lambda store the intent that satisfied the condition.
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = nextStarted()) != null);
        assertEquals(ExhibitViewActivity.class.getName(), next[0].getComponent().getClassName());
        // The download fragment is removed again after the item has been opened.
        runUntil(() -> html.getSupportFragmentManager().findFragmentById(R.id.download_fragment) == null);

        // Installed now: the link opens the item at once.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        // Now that the document is installed, the intent is present right after the call with no
        // looper run, and no download fragment is added.
        next[0] = nextStarted();
        assertEquals(ExhibitViewActivity.class.getName(), next[0].getComponent().getClassName());
        assertNull(html.getSupportFragmentManager().findFragmentById(R.id.download_fragment));
    }

    @Test
    public void mailLinkWithNoAppToOpenItIsConsumedWithoutCrashing() throws Exception {
        writeConfig(configJson(100, bundledPage(), htmlTab("Home", "page")));
        startServices();
        HTMLActivity html = startCurrentTab(openTabs(), HTMLActivity.class);
        WebView page = webView(html);
        runUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        // No app on the device handles the link.
        shadowOf(app).checkActivities(true);

        // With checkActivities on, starting an activity that no app resolves throws
        // ActivityNotFoundException; the link must still be claimed with true and not crash.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:info@example.org"));
    }

    @Test
    public void pageThatStartsLocationMonitoringGetsTheLocationsInItsJavascript() throws Exception {
        writeConfig(configJson(100, bundledPage(), htmlTab("Home", "page")));
        startServices();
        // Both location permissions are granted before the tab starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HTMLActivity html = startCurrentTab(openTabs(), HTMLActivity.class);
        WebView page = webView(html);
        runUntil(() -> shadowOf(page).getLastLoadedUrl() != null);

        // The settings link starts location monitoring; the simulated GPS fix must then reach the
        // page as a JavaScript call once the looper runs.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sophiasettings://startLocationMonitoring");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        String script = shadowOf(page).getLastEvaluatedJavascript();
        // Coordinates are written with six decimals, 52.5 as 52.500000 and 13.25 as 13.250000; the
        // script is the failure message.
        assertTrue(script, script.contains("window.onSophiaLocation({latitude: 52.500000, longitude: 13.250000"));
    }
}

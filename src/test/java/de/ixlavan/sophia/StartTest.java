/*
 * Drives the start screen and the tab screen in store mode through Robolectric, using the config,
 * zip and service helpers of StoreScreensTestBase. Most tests write a config, register the
 * services, build an activity and then pump the main looper with runUntil until a dialog, a
 * started activity, a finish or a current tab appears. Started activities are read with
 * nextStarted, which takes each recorded intent off the queue, so each start can be seen once. The
 * DelayedStarter test uses a plain host activity and advances the looper clock in fixed steps to
 * check its timing.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.startup.DelayedStarter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start in store mode: splash, bundled install, pending update, the tab screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StoreScreensTestBase {

    @Test
    public void splashShowsVersionInstallsBundledContentBehindDialogThenOpensTabs() throws Exception {
        writeConfig(configJson(100, bundledPage(), htmlTab("Home", "page")));
        // The services are registered before the activity is built, so they exist while it sets
        // up.
        ContentService contentService = startServices();

        SOPHiAndroidActivity start = Robolectric.buildActivity(SOPHiAndroidActivity.class).setup().get();

        assertEquals("Version 1.0", ((TextView) start.findViewById(R.id.app_version)).getText().toString());
        // The latest dialog is the one shown while the bundled page is installed; its text must be
        // the extracting_content string and visible.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(showsText(dialog.getWindow().getDecorView(), app.getString(R.string.extracting_content)));
        Intent[] next = new Intent[1];
        // The intent is kept in the array because nextStarted removes it from Robolectric's queue,
        // so a second call would return something else.
        runUntil(() -> (next[0] = nextStarted()) != null);
        assertEquals(SOPHiATabbedActivity.class.getName(), next[0].getComponent().getClassName());
        // The first content of the config is the bundled page; its identifier is used to ask the
        // content service about state and path.
        AppConfig.TabContent page = AppConfig.read(app, true).getTabContents().get(0);
        assertEquals(ContentState.INSTALLED, contentService.getContentState(page.getContentIdentifier()));
        // A finished install leaves index.html directly in the content's path, which is where the
        // html tab looks for it.
        assertTrue(new File(contentService.getContentPath(page.getContentIdentifier()), "index.html").isFile());
    }

    @Test
    public void pendingUpdateIsOfferedAndYesAppliesItWhileNoKeepsTheOldConfig() throws Exception {
        // Both configs use the same page content, so they differ only in revision and tab name.
        String page = bundledPage();
        writeConfig(configJson(100, page, htmlTab("Old", "page")));
        File pending = AppConfig.getPendingUpdateFile(app);
        // Revision 101 in the pending update file is above the 100 of the current config, so the
        // start screen offers it.
        Files.write(pending.toPath(), configJson(101, page, htmlTab("New", "page")).getBytes(StandardCharsets.UTF_8));
        startServices();

        Robolectric.buildActivity(SOPHiAndroidActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("An update is available. Would you like to apply it?", shadowOf(dialog).getMessage());
        // No comes first: the start must go on with the old tab and leave the pending file in
        // place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runUntil(() -> nextStarted() != null);
        assertEquals("Old", AppConfig.read(app, true).getTabConfigs().get(0).tabName);
        assertTrue(pending.exists());

        // A second start offers the same update again, because No kept the pending file.
        Robolectric.buildActivity(SOPHiAndroidActivity.class).setup();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Yes replaces the config with the update and deletes the pending file.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> nextStarted() != null);
        assertEquals("New", AppConfig.read(app, true).getTabConfigs().get(0).tabName);
        assertFalse(pending.exists());
    }

    @Test
    public void configThatCannotBeReadClosesTheStartAndTabScreensWithAMessage() throws Exception {
        String page = bundledPage();
        writeConfig(configJson(100, page, htmlTab("Home", "page")));
        // The update has a tab type the app does not know.
        Files.write(AppConfig.getPendingUpdateFile(app).toPath(),
                configJson(101, page, "{\"SAPPTabType\": \"video\"}").getBytes(StandardCharsets.UTF_8));
        startServices();
        // Both screens must show this same toast when they close.
        String message = "Cannot start the app without a valid configuration or content.";

        // Answering the update dialog with Yes leads to a config with an unknown tab type, after
        // which the start screen must finish.
        SOPHiAndroidActivity start = Robolectric.buildActivity(SOPHiAndroidActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(start::isFinishing);
        assertEquals(message, ShadowToast.getTextOfLatestToast());

        // Clears the toast left by the start screen, so the next assert sees only the tab screen's
        // own toast.
        ShadowToast.reset();
        // The tab screen is opened directly and reads the same config, so it must close the same
        // way.
        SOPHiATabbedActivity tabs = Robolectric.buildActivity(SOPHiATabbedActivity.class).setup().get();
        runUntil(tabs::isFinishing);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hiddenKeypadTabIsNeitherTheDefaultNorTheFallbackTab() throws Exception {
        // One small zip serves as the download for both documents a and b.
        File doc = zip(folder.newFile("doc.zip"), "doc/x", "x");
        // Template for a content tab with SAPPTabKeypadOverride set: %1$s fills title and
        // navigation title, %2$s the content id, and the trailing comma lets tabs be joined.
        String keypadTab = "{\"SAPPTabType\": \"content\", \"SAPPTabTitle\": \"%1$s\", \"SAPPTabNavigationTitle\": \"%1$s\","
                + " \"SAPPTabIconRemoteURL\": \"\", \"SAPPTabContentID\": \"%2$s\", \"SAPPTabKeypadOverride\": true},";
        // Tab order is A, B, Home; the content entries get the keys "a1" and "b1".
        writeConfig(configJson(100, bundledPage() + "," + content("sophia", "a", 1, doc, "a", "") + "," + content("sophia", "b", 1, doc, "b", ""),
                String.format(keypadTab, "A", "a") + String.format(keypadTab, "B", "b") + htmlTab("Home", "page")));
        ContentService contentService = startServices();
        // Only b version 1 is marked installed, directly in the content service and with no
        // download.
        DocumentIdentifier b = new DocumentIdentifier("b", 1);
        contentService.updateContentState(b, ContentState.INSTALLED, null, null);

        // A's document is not installed, so B is shown first.
        ActivityController<SOPHiATabbedActivity> tabs = Robolectric.buildActivity(SOPHiATabbedActivity.class).setup();
        TabHost host = tabs.get().getTabHost();
        // Waits until the tab host has picked a current tab.
        runUntil(() -> shadowOf(host).getCurrentTabSpec() != null);
        assertEquals("B", host.getCurrentTabTag());

        // B's document goes: the fallback skips A, which is still hidden.
        contentService.removeContent(b);
        // Pausing and resuming makes the screen choose its tab again; with B gone and A still not
        // installed, Home is the first tab left.
        tabs.pause().resume();
        assertEquals("Home", host.getCurrentTabTag());
    }

    @Test
    public void delayedStartWaitsForTheSplashAndIsDroppedOnceTheScreenFinished() {
        // A plain Activity is the host, so no splash or config is involved.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // The start is delayed by 1000 ms of looper time.
        DelayedStarter starter = new DelayedStarter(host.get(), 1000);
        starter.startDelayed(SOPHiATabbedActivity.class);
        // At 900 ms the delay has not run out, so nothing is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(nextStarted());
        // 900 plus 200 is 1100 ms, past the 1000 ms delay, so the start must have happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(nextStarted());

        // A second delayed start is scheduled and then its host finishes before it fires.
        starter.startDelayed(SOPHiATabbedActivity.class);
        host.get().finish();
        // Even 2000 ms later nothing starts, so a start is dropped once its host has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(nextStarted());
    }

    @Test
    public void tabScreenShowsTheConfigTabsAndBackGoesThroughTheTabHandlerAndHistory() throws Exception {
        // The first tab has no SAPPTabEnableLinks.
        writeConfig(configJson(100, bundledPage(), htmlTab("Home", "page") + "," + htmlTab("Map", "page")));
        startServices();
        // openTabs also waits until a current tab exists.
        SOPHiATabbedActivity tabs = openTabs();

        assertNotNull(shadowOf(tabs.getTabHost()).getSpecByTag("Home"));
        assertNotNull(shadowOf(tabs.getTabHost()).getSpecByTag("Map"));
        assertEquals("Home", tabs.getTabHost().getCurrentTabTag());
        // The tab's content is an intent for HTMLActivity; Robolectric's TabHost only records it
        // and does not start it.
        assertEquals(HTMLActivity.class.getName(),
                shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());

        int[] mapPresses = new int[1];
        // This handler consumes only the first press: the counter is 0 then, so it returns true;
        // from the second press on it returns false.
        tabs.addBackButtonHandler("Map", new SOPHiATabbedActivity.BackButtonHandler() {
            public boolean isDisplayingBackButton() {
                return true;
            }

            public boolean handleBackButtonPressed() {
                return mapPresses[0]++ == 0;
            }
        });
        // Registering null for the same tag does not take the first handler away, as the single
        // counted press below shows.
        tabs.addBackButtonHandler("Map", null);
        tabs.getTabHost().setCurrentTabByTag("Map");
        // The press goes to the Map handler, which consumes it, so the tab stays on Map.
        tabs.onBackPressed();
        assertEquals(1, mapPresses[0]);
        assertEquals("Map", tabs.getTabHost().getCurrentTabTag());

        // The press the handler consumed keeps the tab in the history.
        tabs.getTabHost().setCurrentTabByTag("Home");
        // Back from Home goes to Map, the tab before it in the history, and the screen stays open.
        tabs.onBackPressed();
        assertEquals("Map", tabs.getTabHost().getCurrentTabTag());
        assertFalse(tabs.isFinishing());
    }
}

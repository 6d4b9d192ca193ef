/*
 * Robolectric tests for the screens a museum visitor reaches from a document's language selection.
 * setUp puts the app in museum mode, writes an empty config and the default test document into the
 * external documents folder, and registers the web and content services. Each test starts
 * LanguageSelectionActivity for document museum version 1, either directly or through openImprint,
 * which clicks a row's info decorator and builds ImprintActivity from the intent that the
 * selection started. Views are found by walking the view tree with collect, and time-dependent
 * behaviour is driven by advancing the main looper with idle.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.service.web.WebService;
import de.ixlavan.sophia.testutil.TestDocuments;
import de.ixlavan.sophia.testutil.TestServices;
import de.ixlavan.sophia.widget.BatteryView;
import de.ixlavan.sophia.widget.ListItem;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.NavigationBar;

/**
 * Language selection and imprint of a museum document: the screens, the volume
 * keys, the battery view and its double tap.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentScreensTest {

    /**
     * Taken from the Robolectric runtime in setUp; it is the context for services, broadcasts and
     * the documents folder.
     */
    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Museum mode is switched on before any file is written or any activity is built.
        AppState.setMuseumMode(app, true);
        File documentsDir = AppConfig.getExternalDocumentsDir(app);
        // The config holds an empty JSON object; the default test document is created next to it
        // in the same folder.
        Files.writeString(new File(documentsDir, "SOPHiA-Config.json").toPath(), "{}");
        TestDocuments.createDefault(documentsDir);
        // Both services are registered in setUp, so they are in place before the first activity of
        // any test is built.
        TestServices.register(WebService.class);
        TestServices.register(ContentService.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void languageSelectionListsTheDocumentsLanguagesImmersively() {
        LanguageSelectionActivity activity = startLanguageSelection();

        // The titles are read from each row's item_title view in tree order, so both the set and
        // the order of the two languages are checked.
        assertEquals(List.of("Deutsch", "English"), rowTitles(activity));
        // The document's languageSelectionBanner file is decoded and shown above the rows.
        List<ListView> lists = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), ListView.class, lists);
        // The banner is the first child of the first ListView found in the decor tree.
        View banner = lists.get(0).getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        ImageView image = (ImageView) ((ViewGroup) banner).getChildAt(0);
        // NATIVE graphics mode gives the decoded bitmap real pixel data, so the top-left pixel can
        // be compared against an exact ARGB value.
        assertEquals(0xff336699, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(
                activity.getWindow(), activity.getWindow().getDecorView());
        // The window is immersive: hidden system bars come back only transiently on a swipe, and
        // the window keeps the screen on.
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test
    public void imprintOpenedFromALanguagesInfoShowsThatLanguagesImprint() {
        ImprintActivity imprint = openImprint("English");

        NavigationBar navigationBar = imprint.findViewById(R.id.navigation_bar);
        assertTrue(texts(navigationBar).contains("Imprint"));
        assertEquals(View.VISIBLE, navigationBar.getLeftButton().getVisibility());
        // The imprint page lives in an HTMLFragment tagged ImprintActivity.html and is loaded as
        // data with a base URL, so the HTML text itself is compared below.
        HTMLFragment fragment = (HTMLFragment) imprint.getSupportFragmentManager().findFragmentByTag("ImprintActivity.html");
        WebView webView = (WebView) fragment.getView();
        assertEquals("<h1>Imprint</h1><p>Sample museum</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void volumeKeysStepTheVolumeAndShowTheVolumeDialog() {
        ImprintActivity imprint = openImprint("Deutsch");
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        // The music stream starts at 5, so each press moves one step: up gives 6, two downs give
        // 4, and the later down gives 3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        assertTrue(imprint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The key-up is dispatched without a check; the two following key-downs count as two
        // separate steps.
        imprint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        imprint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        imprint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A listener that shows the level itself (the player overlay) keeps the dialog away.
        idle(Duration.ofSeconds(3));
        // Three seconds of looper time after the last press, the dialog that the first press
        // showed must be hidden again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The listener stays registered on the activity's volume controller for the rest of the
        // test.
        imprint.getVolumeController().addVolumeChangeListener(level -> true);
        imprint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void batteryViewFollowsTheBatteryLevelAlsoWhenShownAgain() {
        ImprintActivity imprint = openImprint("Deutsch");
        // Level 37 of scale 50 is 37 * 100 / 50 = 74 percent, so the battery view's only non-empty
        // text must be 74%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 37).putExtra("scale", 50));
        // A zero idle runs the broadcast delivery that is already queued without moving the clock.
        idle(Duration.ZERO);
        assertEquals(List.of("74%"), texts(batteryView(imprint)));

        // displayBattery is called again on the shown activity; the next broadcast, 20 of 100,
        // must still update the view to 20%.
        imprint.displayBattery();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("scale", 100));
        idle(Duration.ZERO);
        assertEquals(List.of("20%"), texts(batteryView(imprint)));
    }

    @Test
    public void doubleTapOnTheBatteryOpensAdminAuthenticationButASingleTapDoesNot() {
        ImprintActivity imprint = openImprint("Deutsch");
        BatteryView battery = batteryView(imprint);

        // Two taps 500 ms apart count as two single taps, so no activity may be started.
        tap(battery);
        idle(Duration.ofMillis(500));
        tap(battery);
        idle(Duration.ofMillis(500));
        assertNull(shadowOf(imprint).getNextStartedActivity());

        // Taps 100 ms apart form a double tap; AdminAuthenticationActivity is started by the
        // second tap itself, with no idle after it.
        tap(battery);
        idle(Duration.ofMillis(100));
        tap(battery);
        Intent started = shadowOf(imprint).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(AdminAuthenticationActivity.class.getName(), started.getComponent().getClassName());
    }

    private LanguageSelectionActivity startLanguageSelection() {
        // The document identifier is passed as a bundle under DOCUMENT_IDENTIFIER, here for id
        // museum and version 1.
        Intent intent = new Intent(app, LanguageSelectionActivity.class)
                .putExtra(LanguageSelectionActivity.DOCUMENT_IDENTIFIER, new DocumentIdentifier("museum", 1).getBundle());
        // setup() takes the activity through create, start and resume; the zero idle then runs
        // work posted during those steps.
        LanguageSelectionActivity activity = Robolectric.buildActivity(LanguageSelectionActivity.class, intent).setup().get();
        idle(Duration.ZERO);
        return activity;
    }

    /**
     * Taps the info decoration of a language row, as a museum visitor does, and starts the
     * activity the language selection asks for.
     */
    private ImprintActivity openImprint(String language) {
        LanguageSelectionActivity selection = startLanguageSelection();
        // A row matches when one of its non-empty texts equals the language; get() throws if no
        // row matches.
        ListItem row = rows(selection.getWindow().getDecorView()).stream()
                .filter(item -> texts(item).contains(language)).findFirst().get();
        // The decorator must be visible before it is clicked, and the click must start
        // ImprintActivity, whose intent is then used unchanged to build it.
        assertEquals(View.VISIBLE, row.getDecorator().getVisibility());
        row.getDecorator().performClick();
        Intent intent = shadowOf(selection).getNextStartedActivity();
        assertEquals(ImprintActivity.class.getName(), intent.getComponent().getClassName());
        ImprintActivity imprint = Robolectric.buildActivity(ImprintActivity.class, intent).setup().get();
        idle(Duration.ZERO);
        return imprint;
    }

    private static BatteryView batteryView(ImprintActivity imprint) {
        // Reads the activity's navigationBar field directly and casts its right button to
        // BatteryView.
        return (BatteryView) imprint.navigationBar.getRightButton();
    }

    /**
     * A tap on the middle of the view, dispatched from the window root as the screen does.
     */
    private static void tap(View view) {
        int[] location = new int[2];
        // The centre is computed in window coordinates, so a dispatch from the root goes through
        // normal hit testing down to the view; for example, a 100x40 view at (10, 20) is tapped at
        // (60, 40).
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // ACTION_UP carries an event time 50 ms after ACTION_DOWN.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idle(Duration duration) {
        // idleFor advances the main looper's clock by the duration and runs every task due by
        // then; Duration.ZERO runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static List<String> rowTitles(LanguageSelectionActivity activity) {
        List<String> titles = new ArrayList<>();
        for (ListItem row : rows(activity.getWindow().getDecorView())) {
            titles.add(((TextView) row.findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Rows come back in the depth-first order of the tree.
     */
    static List<ListItem> rows(View root) {
        List<ListItem> rows = new ArrayList<>();
        collect(root, ListItem.class, rows);
        return rows;
    }

    /**
     * Includes root itself when it is a TextView and drops empty texts, so blank views do not
     * break exact list comparisons such as List.of("74%").
     */
    static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        texts.removeIf(String::isEmpty);
        return texts;
    }

    /**
     * Pre-order walk: a matching view is added before its children, and a ViewGroup that matches
     * is still descended into, so nested matches are found as well.
     */
    private static <V> void collect(View view, Class<V> type, List<V> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}

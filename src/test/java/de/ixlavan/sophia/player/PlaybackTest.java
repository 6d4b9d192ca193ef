/*
 * Runs presentation activities end to end under Robolectric and checks what they play, what result
 * they return and what they count. setUp builds a small document from SQL rows and placeholder
 * media files, gives each file a fixed duration in ShadowMediaPlayer, and installs the document in
 * a real ContentService. It also makes that service and DefaultMediaPlayerService bindable, so
 * activities reach the same instances the tests inspect. Each test starts a presentation from a
 * plain caller activity, rebuilds the started activity from the recorded intent, and advances the
 * main looper to drive playback. It then checks the newest player shadow, the activity's result,
 * and the counts stored in stats.json.
 */
package de.ixlavan.sophia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.ixlavan.sophia.AdditionalPresentationActivity;
import de.ixlavan.sophia.BasePresentationActivity;
import de.ixlavan.sophia.GuidingPresentationActivity;
import de.ixlavan.sophia.R;
import de.ixlavan.sophia.ResumeAppFromBackgroundActivity;
import de.ixlavan.sophia.StandardPresentationActivity;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentStatistics;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOPresentation;
import de.ixlavan.sophia.presentation.PresentationInfo;
import de.ixlavan.sophia.presentation.PresentationState;
import de.ixlavan.sophia.testutil.TestDocuments;
import de.ixlavan.sophia.util.ResourceUtil;
import de.ixlavan.sophia.util.RoutingUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Presentations opened as RoutingUtils opens them, playing the document's own media through the
 * real media player service and DefaultPlayer on Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Playback length in milliseconds given to every media file in setUp, and the seek bar's
     * expected maximum. Tests idle for this long, or 500 ms more, to let a presentation play to
     * its end.
     */
    private static final int DURATION = 3000;

    /**
     * Standard 10 has intro 20, outro 21 and additional 11; 12 has no media file; 13 is a video;
     * 14 ends by itself (auto dismiss) with nothing around it; 15 shows its summary first.
     */
    private static final String ROWS = """
        INSERT INTO language (id, langcode, displayname) VALUES (1, 'de', 'Deutsch');
        INSERT INTO sacoentity (id, type, identifier, path) VALUES
            (60, 'SACOPAudio', 'a.talk', 'media/talk.mp3'), (61, 'SACOPAudio', 'a.intro', 'media/intro.mp3'),
            (62, 'SACOPVideo', 'v.film', 'media/film.mp4'), (63, 'SACOPAudio', 'a.outro', 'media/outro.mp3'),
            (64, 'SACOPAudio', 'a.more', 'media/more.mp3'), (65, 'SACOPAudio', 'a.gone', 'media/gone.mp3');
        INSERT INTO sacoentity (id, type, identifier, language_id, displayname, sacopresentation_presentable_id,
                sacopresentation_autostart, sacostandardpresentation_intro_id, sacostandardpresentation_outro_id,
                sacostandardpresentation_autodismiss, sacoadditionalpresentation_standardpresentation_id) VALUES
            (10, 'SACOStandardPresentation', 'pres.talk', 1, 'Talk', 60, 1, 20, 21, 0, NULL),
            (11, 'SACOAdditionalPresentation', 'pres.more', 1, 'More', 64, 0, NULL, NULL, 0, 10),
            (12, 'SACOStandardPresentation', 'pres.gone', 1, 'Gone', 65, 1, NULL, NULL, 0, NULL),
            (13, 'SACOStandardPresentation', 'pres.film', 1, 'Film', 62, 1, NULL, NULL, 1, NULL),
            (14, 'SACOStandardPresentation', 'pres.plain', 1, 'Plain', 60, 1, NULL, NULL, 1, NULL),
            (15, 'SACOStandardPresentation', 'pres.summary', 1, 'Summary', 60, 0, NULL, NULL, 1, NULL),
            (20, 'SACOGuidingPresentation', 'pres.intro', 1, 'Intro', 61, 0, NULL, NULL, 0, NULL),
            (21, 'SACOGuidingPresentation', 'pres.outro', 1, 'Outro', 63, 0, NULL, NULL, 0, NULL);
        """;
    /**
     * gone.mp3 is left out on purpose, so presentation 12 points at a file that is never written
     * and has no registered media info.
     */
    private static final String[] MEDIA = {"talk.mp3", "intro.mp3", "film.mp4", "outro.mp3", "more.mp3"};

    /**
     * Name and version match the create call in setUp, so this identifier finds the installed
     * document. Its id is also the top-level key that count reads in stats.json.
     */
    private final DocumentIdentifier documentId = new DocumentIdentifier("player", 1);
    /**
     * Filled in creation order by the create listener, so the last entry belongs to the most
     * recently created player.
     */
    private final List<ShadowMediaPlayer> mediaPlayers = new ArrayList<>();

    private Application app;
    private ContentService contentService;
    private DefaultMediaPlayerService playerService;
    private File documentDir;
    /**
     * Plain activity that starts presentations for result; its shadow records the intents the
     * presentations are checked against.
     */
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The statistics are a process-wide singleton: start each test with this test's files.
        Field instance = DocumentStatistics.class.getDeclaredField("instance");
        // The field is static, so the target argument below is null, and clearing it drops
        // whatever an earlier test left behind.
        instance.setAccessible(true);
        instance.set(null, null);

        Map<String, byte[]> files = new HashMap<>();
        for (String name : MEDIA) {
            // The bytes only need to exist on disk; duration and preparation come from the
            // MediaInfo registered for each file below.
            files.put("media/" + name, TestDocuments.text("media " + name));
        }
        // Writes the document to player plus the document extension under the docs folder of the
        // app's files dir, and returns that directory.
        documentDir = TestDocuments.create(new File(app.getFilesDir(), "docs"), "player", 1, ROWS, files);
        for (String name : MEDIA) {
            // Has to follow create, because media resolves paths inside documentDir. The second
            // MediaInfo argument is the preparation delay, zero here, so playback can start during
            // the first idle.
            ShadowMediaPlayer.addMediaInfo(media(name), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayers.add(shadow));

        // No config server here: the content service is not to look for updates.
        AppState.setAutoCheckForUpdates(app, false);
        // setupService runs onCreate. Update checks are switched off just above, because no config
        // server is reachable.
        contentService = Robolectric.setupService(ContentService.class);
        // Marks the document as installed at documentDir, so getDocument can open it for
        // presentation and for the activities.
        contentService.updateContentState(documentId, ContentState.INSTALLED, documentDir.getAbsolutePath(), null);
        playerService = Robolectric.setupService(DefaultMediaPlayerService.class);
        bindable(ContentService.class, contentService.onBind(null));
        // Both binders are registered after the services exist, so a bindService call from any
        // activity gets these exact instances.
        bindable(DefaultMediaPlayerService.class, playerService.onBind(null));

        // setup drives the caller through create, start and resume, so it can start activities for
        // result.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Built the same way for the MediaInfo keys and for the assertions, so it compares equal to
     * the player's data source when the app plays that file.
     */
    private DataSource media(String name) {
        return DataSource.toDataSource(app, Uri.fromFile(new File(documentDir, "media/" + name)));
    }

    /**
     * Without this, bindService under Robolectric would not hand out the given binder for an
     * intent aimed at that service class.
     */
    private void bindable(Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, service), new ComponentName(app, service), binder);
    }

    private SACOPresentation presentation(int id) {
        // Looks up the entity by its id column, e.g. 14 gives pres.plain, which the tests later
        // count under that identifier.
        return contentService.getDocument(documentId).findFirst(SACOPresentation.class, "id", id);
    }

    /** Opens the presentation from the caller, as the browsing screens do. */
    private <T extends Activity> ActivityController<T> open(Class<T> type, int presentationId) {
        // Request code 1. RoutingUtils picks the activity class, and start checks it is the one
        // the test expects.
        RoutingUtils.displayPresentationForResult(caller, documentId, presentation(presentationId), 1);
        // Consumes the recorded intent, so a later call sees only activities started after this
        // one.
        return start(type, shadowOf(caller).getNextStartedActivityForResult().intent);
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // Fails fast if routing chose a different activity than the test names.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Runs the tasks posted during setup, such as binding and the start of an autostart
        // playback, without moving the clock forward.
        idle(0);
        return controller;
    }

    private static void idle(long millis) {
        // The main looper is paused under Robolectric, so time moves only here. Idling runs every
        // task due within millis, including the shadow player's preparation and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowMediaPlayer lastMediaPlayer() {
        // Throws if no player was created yet; tests check mediaPlayers.isEmpty when none is
        // expected.
        return mediaPlayers.get(mediaPlayers.size() - 1);
    }

    private static PresentationInfo result(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // A finished presentation must have called finish; this is checked before the result
        // intent is read.
        assertTrue(activity.isFinishing());
        // The result intent carries the final PresentationInfo bundle under PRESENTATION_INFO, and
        // its state is what tests compare.
        return PresentationInfo.fromBundle(shadow.getResultIntent().getBundleExtra(BasePresentationActivity.PRESENTATION_INFO));
    }

    private int count(String presentation, String event) throws Exception {
        // Stats live in data/stats.json under the app files dir, laid out as document id, then
        // presentables, then identifier, then event count.
        File file = new File(app.getFilesDir(), "data/stats.json");
        if (!file.exists()) {
            // No file yet means nothing was recorded, which counts as zero.
            return 0;
        }
        JSONObject presentables = new JSONObject(ResourceUtil.readTextFile(file))
                .getJSONObject(documentId.id).getJSONObject("presentables");
        // An identifier with no entry gives 0, but an entry lacking the event key makes getInt
        // throw a JSONException.
        return presentables.has(presentation) ? presentables.getJSONObject(presentation).getInt(event) : 0;
    }

    private static String playButton(Activity activity) {
        // The button shows the icon_play or icon_pause string, so its text tells whether the UI
        // thinks playback is running.
        return ((TextView) activity.findViewById(R.id.play_button)).getText().toString();
    }

    /** Plays a started guiding presentation to its end and hands its result to the activity that asked. */
    private void playGuidingFor(Activity requester, int expectedId) {
        // The requester must have started the guiding activity for result; this intent is reused
        // below to deliver the result.
        Intent intent = shadowOf(requester).getNextStartedActivityForResult().intent;
        GuidingPresentationActivity guiding = start(GuidingPresentationActivity.class, intent).get();
        assertEquals(expectedId, PresentationInfo.fromBundle(intent.getBundleExtra(BasePresentationActivity.PRESENTATION_INFO)).id);
        // Guiding presentations here have zero preparation delay, so DURATION plus 500 ms covers
        // playback to completion and the finish that follows.
        idle(DURATION + 500);
        assertEquals(PresentationState.COMPLETE, result(guiding).state);
        assertEquals(Activity.RESULT_OK, shadowOf(guiding).getResultCode());
        // Robolectric does not route results between activities by itself, so onActivityResult of
        // the requester is triggered by hand.
        shadowOf(requester).receiveResult(intent, Activity.RESULT_OK, shadowOf(guiding).getResultIntent());
    }

    @Test
    public void standardPresentationPlaysItsAudioWithPlayPauseAndProgress() throws Exception {
        // Presentation 14 autostarts and auto dismisses and has no intro or outro, so playback
        // begins during the idle in start.
        ActivityController<StandardPresentationActivity> controller = open(StandardPresentationActivity.class, 14);
        StandardPresentationActivity activity = controller.get();

        assertEquals(media("talk.mp3"), lastMediaPlayer().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastMediaPlayer().getState());
        assertEquals(app.getString(R.string.icon_pause), playButton(activity));
        idle(1000);
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        assertEquals(DURATION, seekBar.getMax());
        // After 1000 ms of 3000 the bar must show at least 750, a bound kept below the time
        // elapsed.
        assertTrue(seekBar.getProgress() >= 750);

        activity.findViewById(R.id.play_button).performClick();
        idle(0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, lastMediaPlayer().getState());
        assertEquals(app.getString(R.string.icon_play), playButton(activity));
        // Idling 5000 ms, longer than the whole file, while paused must not end the presentation.
        idle(5000);
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.play_button).performClick();
        // About 2000 ms remain after the pause, so DURATION is enough to reach completion and
        // dismissal.
        idle(DURATION);
        assertEquals(PresentationState.COMPLETE, result(activity).state);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Pausing and resuming did not count a second start.
        assertEquals(1, count("pres.plain", "started"));
        assertEquals(1, count("pres.plain", "completed"));
    }

    @Test
    public void standardPresentationPlaysIntroBeforeAndOffersAdditionalsAndOutroAfter() throws Exception {
        ActivityController<StandardPresentationActivity> controller = open(StandardPresentationActivity.class, 10);
        StandardPresentationActivity activity = controller.get();
        // The intro runs first, so the content player is not created until the intro's result
        // arrives.
        assertTrue(mediaPlayers.isEmpty());

        // Pausing first matches the content activity going behind the intro it started.
        controller.pause();
        playGuidingFor(activity, 20);
        // Resume after the intro result makes the content player start.
        controller.resume();
        idle(0);
        assertEquals(media("talk.mp3"), lastMediaPlayer().getDataSource());
        idle(DURATION + 500);

        // The options: the additional presentation, and continue to the outro.
        ListView list = activity.findViewById(R.id.guiding_list);
        // One row only: the additional presentation. Continuing to the outro is the separate
        // continue button.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The additional presentation is started without asking for a result.
        Intent additional = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdditionalPresentationActivity.class.getName(), additional.getComponent().getClassName());
        assertEquals(11, PresentationInfo.fromBundle(additional.getBundleExtra(BasePresentationActivity.PRESENTATION_INFO)).id);

        activity.findViewById(R.id.continue_button).performClick();
        playGuidingFor(activity, 21);
        // The standard activity finishes only after the outro's result has been delivered.
        assertEquals(PresentationState.COMPLETE, result(activity).state);
        assertEquals(1, count("pres.intro", "completed"));
        assertEquals(1, count("pres.talk", "started"));
        assertEquals(1, count("pres.talk", "completed"));
        assertEquals(1, count("pres.outro", "completed"));
    }

    @Test
    public void summaryStartPlaysTheContentWhichStaysAfterResume() {
        // Presentation 15 does not autostart, so it opens on its summary view in
        // content_container, and its first child starts playback.
        ActivityController<StandardPresentationActivity> controller = open(StandardPresentationActivity.class, 15);
        ViewGroup summary = controller.get().findViewById(R.id.content_container);
        summary.getChildAt(0).performClick();
        idle(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, lastMediaPlayer().getState());

        controller.pause().resume();
        idle(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, lastMediaPlayer().getState());
        // After resume the summary view has been removed, so playback goes on without showing it
        // again.
        assertNull(controller.get().findViewById(R.id.content_container));
    }

    @Test
    public void missingMediaFileEndsInErrorAndIsCounted() throws Exception {
        StandardPresentationActivity activity = open(StandardPresentationActivity.class, 12).get();

        // The media file does not exist, so the presentation fails during start's idle, before any
        // time passes.
        assertEquals(PresentationState.ERROR, result(activity).state);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(1, count("pres.gone", "error"));
    }

    @Test
    public void skippedIntroLeavesThePlayerToTheContent() {
        ActivityController<StandardPresentationActivity> controller = open(StandardPresentationActivity.class, 10);
        controller.pause();
        // Intro 20 is taken straight from the content activity without the playGuidingFor helper,
        // so it can be skipped.
        Intent intro = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        GuidingPresentationActivity guiding = start(GuidingPresentationActivity.class, intro).get();
        // The follow-up button ends the intro at once with SKIPPED, without playing it out.
        guiding.findViewById(R.id.followup_play_button).performClick();
        assertEquals(PresentationState.SKIPPED, result(guiding).state);

        // The finished intro is destroyed only after the content has started.
        shadowOf(controller.get()).receiveResult(intro, Activity.RESULT_OK, shadowOf(guiding).getResultIntent());
        controller.resume();
        idle(0);
        assertEquals(media("talk.mp3"), lastMediaPlayer().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastMediaPlayer().getState());
    }

    @Test
    public void guidingPresentationPlaysAndReturnsItsResult() {
        // The intro intent is built directly rather than through RoutingUtils, and request code 2
        // is used.
        Intent intent = GuidingPresentationActivity.createIntroIntent(caller,
                (SACOGuidingPresentation) presentation(20), documentId);
        caller.startActivityForResult(intent, 2);
        playGuidingFor(caller, 20);
        // The helper played the intro to completion, so the newest player is the intro's.
        assertEquals(media("intro.mp3"), lastMediaPlayer().getDataSource());
    }

    @Test
    public void guidingPresentationWithoutPresentationEndsInError() {
        // As the language view's help button opens it for a language without help presentation.
        Intent intent = new Intent(caller, GuidingPresentationActivity.class)
                .putExtra(GuidingPresentationActivity.DOCUMENT_IDENTIFIER, documentId.getBundle())
                .putExtra(BasePresentationActivity.PRESENTATION_INFO, new PresentationInfo(null).getBundle());
        GuidingPresentationActivity activity = start(GuidingPresentationActivity.class, intent).get();

        assertEquals(PresentationState.ERROR, result(activity).state);
        // With no presentation in the info, the activity ends in ERROR without creating any
        // player.
        assertTrue(mediaPlayers.isEmpty());
    }

    @Test
    public void backKeyCancelsAdditionalPresentationStopsPlaybackAndIsCounted() throws Exception {
        AdditionalPresentationActivity activity = open(AdditionalPresentationActivity.class, 11).get();
        assertEquals(ShadowMediaPlayer.State.STARTED, lastMediaPlayer().getState());

        // The back key is sent straight to onKeyDown rather than through the dispatch path.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(0);

        assertEquals(PresentationState.CANCELED, result(activity).state);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // END means the player was released, not only paused.
        assertEquals(ShadowMediaPlayer.State.END, lastMediaPlayer().getState());
        // Counted under the key cancelled, spelt that way in stats.json.
        assertEquals(1, count("pres.more", "cancelled"));
    }

    @Test
    public void followUpSkipEndsWithSkipped() throws Exception {
        StandardPresentationActivity activity = open(StandardPresentationActivity.class, 14).get();

        // Skipping from the follow-up button of a standard presentation finishes with RESULT_OK,
        // unlike the back key.
        activity.findViewById(R.id.followup_play_button).performClick();
        idle(0);

        assertEquals(PresentationState.SKIPPED, result(activity).state);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, count("pres.plain", "skipped"));
    }

    @Test
    public void notificationShowsWhileAudioPlaysInBackgroundAndTapBringsAppBack() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<StandardPresentationActivity> controller = open(StandardPresentationActivity.class, 14);

        // Pause and stop send the activity to the background while audio keeps playing, which
        // makes the service run in the foreground.
        controller.pause().stop();
        idle(500);
        assertEquals(ShadowMediaPlayer.State.STARTED, lastMediaPlayer().getState());
        Notification notification = shadowOf(playerService).getLastForegroundNotification();
        assertNotNull(notification);
        // The title is the presentation's display name, and the text is the document name passed
        // to create in setUp.
        assertEquals("Plain", shadowOf(notification).getContentTitle().toString());
        assertEquals("player", shadowOf(notification).getContentText().toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ResumeAppFromBackgroundActivity.class.getName(), tap.getComponent().getClassName());
        // Opening the notification's target activity finishes it again right away.
        assertTrue(Robolectric.buildActivity(ResumeAppFromBackgroundActivity.class, tap).create().get().isFinishing());

        controller.start().resume();
        idle(0);
        // Back in the foreground, no foreground notification remains, and playback continues.
        assertNull(shadowOf(playerService).getLastForegroundNotification());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastMediaPlayer().getState());
    }

    @Test
    public void withoutNotificationPermissionBackgroundPausesPlayback() {
        // Without permission to post notifications, going to the background pauses the audio
        // instead of showing a notification.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<StandardPresentationActivity> controller = open(StandardPresentationActivity.class, 14);

        controller.pause().stop();
        idle(0);

        assertEquals(ShadowMediaPlayer.State.PAUSED, lastMediaPlayer().getState());
        assertNull(shadowOf(playerService).getLastForegroundNotification());
    }

    @Test
    public void playTappedWhileTheAudioPreparesShowsPause() {
        // Re-registering the same data source with a 500 ms preparation delay replaces the zero
        // delay from setUp, so the player is still preparing after start.
        ShadowMediaPlayer.addMediaInfo(media("talk.mp3"), new ShadowMediaPlayer.MediaInfo(DURATION, 500));
        StandardPresentationActivity activity = open(StandardPresentationActivity.class, 14).get();
        assertEquals(app.getString(R.string.icon_play), playButton(activity));

        activity.findViewById(R.id.play_button).performClick();
        // The 500 ms idle finishes preparation; the play tapped during preparation then takes
        // effect.
        idle(500);
        assertEquals(ShadowMediaPlayer.State.STARTED, lastMediaPlayer().getState());
        assertEquals(app.getString(R.string.icon_pause), playButton(activity));
    }

    @Test
    public void videoPausesWhenLeftAndResumesWhereItWas() {
        ActivityController<StandardPresentationActivity> controller = open(StandardPresentationActivity.class, 13);
        // Lets the video play 1500 of its 3000 ms before leaving.
        idle(1500);

        controller.pause();
        idle(1000);
        assertEquals(ShadowMediaPlayer.State.PAUSED, lastMediaPlayer().getState());
        int position = lastMediaPlayer().getCurrentPositionRaw();
        // getCurrentPositionRaw reads the shadow's position directly; it stays at or past the 1500
        // ms already played.
        assertTrue(position >= 1500);

        controller.resume();
        idle(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, lastMediaPlayer().getState());
        // Resuming does not jump back to the start.
        assertTrue(lastMediaPlayer().getCurrentPositionRaw() >= position);
    }

    @Test
    public void videoGoesOnAfterRecreationAsOneStartedViewing() throws Exception {
        ActivityController<StandardPresentationActivity> controller = open(StandardPresentationActivity.class, 13);
        idle(1500);

        // The device turns to the landscape the video asks for: the activity is made again.
        controller.recreate();
        // Idling DURATION after recreation covers the remaining 1500 ms.
        idle(DURATION);

        // Two activity instances showed the film, yet it counts as one start and one completion.
        assertEquals(1, count("pres.film", "started"));
        assertEquals(1, count("pres.film", "completed"));
    }
}

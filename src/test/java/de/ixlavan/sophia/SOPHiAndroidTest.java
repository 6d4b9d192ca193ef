/*
 * Checks under Robolectric that the running Application sets a CrashLogger as the default
 * uncaught-exception handler and registers the playback notification channel. It also checks that
 * CrashLogger writes a thrown exception to a file under the "log" folder of external files. After
 * that, or when that folder cannot be made, the same throwable must reach the handler that was
 * default when the CrashLogger was created.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import de.ixlavan.sophia.crash.CrashLogger;

@RunWith(RobolectricTestRunner.class)
public class SOPHiAndroidTest {

    @Test
    public void startInstallsCrashLoggerAndPlaybackChannel() {
        // Robolectric creates the Application named in the manifest before the test runs, so the
        // asserts below check what its startup already did.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SOPHiAndroid);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogger);
        // The channel is looked up by the id "playback notification", while its visible name must
        // come from the string resource.
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("playback notification");
        assertNotNull(channel);
        assertEquals(app.getString(R.string.playback_notification_channel_name), channel.getName());
    }

    @Test
    public void uncaughtExceptionIsWrittenToLogAndHandedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Throwable[] handedOn = new Throwable[1];
        // A recorder is installed as default before the CrashLogger is built; the one-element
        // array lets the lambda report which throwable reached it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        RuntimeException crash = new RuntimeException("test crash");

        new CrashLogger(app).uncaughtException(Thread.currentThread(), crash);

        // Expecting exactly one file relies on the log folder holding no trace from earlier work.
        File[] traces = new File(app.getExternalFilesDir(null), "log").listFiles();
        assertEquals(1, traces.length);
        assertTrue(new String(Files.readAllBytes(traces[0].toPath())).contains("test crash"));
        assertSame(crash, handedOn[0]);
    }

    @Test
    public void uncaughtExceptionIsHandedOnWhenTheLogFolderCannotBeMade() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        // external storage whose folder is a plain file, so no log folder can be made in it
        File notAFolder = File.createTempFile("external", null);
        notAFolder.deleteOnExit();
        // Wraps the real application so only the external files directory is changed and
        // everything else behaves as usual.
        Context storage = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getExternalFilesDir(String type) {
                return notAFolder;
            }
        };
        RuntimeException crash = new RuntimeException("test crash");

        new CrashLogger(storage).uncaughtException(Thread.currentThread(), crash);

        // Nothing can be written here, so only the hand-on is checked: a failed write must not
        // stop the exception from going on.
        assertSame(crash, handedOn[0]);
    }
}

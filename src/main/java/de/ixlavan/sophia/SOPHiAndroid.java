/*
 * At application start, installs CrashLogger as the default handler for uncaught exceptions on
 * every thread, plants Timber's debug tree for logging, and registers a low-importance
 * notification channel for playback.
 */
package de.ixlavan.sophia;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import de.ixlavan.sophia.crash.CrashLogger;

import timber.log.Timber;

/**
 * An application class for creating notification channels and installing {@link Thread.UncaughtExceptionHandler}.
 */
public class SOPHiAndroid extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // global handler for all uncaught exceptions
        Thread.UncaughtExceptionHandler crashHandler =
            new CrashLogger(this);
        // Replaces the process-wide default handler, so it applies to threads that set no handler
        // of their own.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        Timber.plant(new Timber.DebugTree());

        createNotificationChannel();
    }

    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Notifications posted to this channel must use the same channel id. Low importance
            // shows them without sound.
            NotificationChannel channel = new NotificationChannel("playback notification", getString(R.string.playback_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            Timber.i("Playback notification channel created");
        }
    }
}

package de.ixlavan.sophia.player;

import android.app.PendingIntent;

/**
 * What tapping the playback notification does.
 */
interface NotificationAction {

    PendingIntent getIntent();
}

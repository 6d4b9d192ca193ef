/*
 * Supplies the notification's tap action: a PendingIntent that opens
 * ResumeAppFromBackgroundActivity to bring the app back from the background.
 */
package de.ixlavan.sophia.player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.ixlavan.sophia.ResumeAppFromBackgroundActivity;

class MediaNotificationAction implements NotificationAction {

    private static final int REQUEST_CODE = 0;

    /**
     * Immutable, so the receiver cannot alter the intent; with the fixed request code, repeated
     * calls produce an equal PendingIntent.
     */
    private static final int PENDING_INTENT_FLAGS = PendingIntent.FLAG_IMMUTABLE;

    private final Context context;

    MediaNotificationAction(Context context) {
        this.context = context;
    }

    @Override
    public PendingIntent getIntent() {
        final Intent intent = new Intent()
                .setClass(context, ResumeAppFromBackgroundActivity.class);

        return PendingIntent.getActivity(
                context,
                REQUEST_CODE,
                intent,
                PENDING_INTENT_FLAGS
        );
    }

}

/*
 * Builds the notifications for the check-in sync: an ongoing upload notice with an indeterminate
 * bar and a finished notice that can be dismissed, both titled with the constructor's title. The
 * NotificationManagerCompat made from the same context is exposed so callers can post or cancel
 * them under an id of their choosing.
 */
package com.dalmeria.inevent.offlinesync;

import android.app.Notification;
import android.content.Context;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class OffineSyncNotificationHelper {
    private final String notificationTitle;
    private Context context;
    private NotificationManagerCompat notificationManager;

    /**
     * Constructor
     *
     * @param context Contexto usado para instanciar as diferentes notificações.
     */
    public OffineSyncNotificationHelper(final String notificationTitle, final Context context) {
        this.notificationTitle = notificationTitle;
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(this.context);
    }

    /**
     * Ongoing with setOnlyAlertOnce, so posting again under the same id updates the notice without
     * replaying sound or vibration; setProgress(0, 0, true) shows an indeterminate bar.
     */
    public NotificationCompat.Builder getNotificationBuilderUpload() {
        return new NotificationCompat.Builder(this.context.getApplicationContext())
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(notificationTitle)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setVibrate(new long[]{100, 100, 300})
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setProgress(0, 0, true);
    }

    /**
     * setProgress(0, 0, false) removes the bar and setOngoing(false) lets the user swipe it away;
     * posted under the upload notice's id, it replaces that notice.
     */
    public NotificationCompat.Builder getNotificationBuilderUploadDone() {
        return new NotificationCompat.Builder(this.context.getApplicationContext())
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle(notificationTitle)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setVibrate(new long[]{100, 100, 300})
                .setOngoing(false)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setProgress(0, 0, false);
    }

    public NotificationManagerCompat getNotificationManager() {
        return notificationManager;
    }
}

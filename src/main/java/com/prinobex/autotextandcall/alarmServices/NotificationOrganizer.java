/*
 * Builds and posts the app's status-bar notifications through NotificationManager, using one fixed
 * ID per kind so a new post replaces the previous one of that kind. Three public methods report a
 * text sent, a call placed or a call skipped; these are high priority and clear on tap, opening a
 * messaging activity, the call log or MainActivity. Two package-private methods manage the
 * persistent upcoming-alarm notification, which RebootReceiver posts when it schedules an alarm
 * and clears when nothing is pending.
 */
package com.prinobex.autotextandcall.alarmServices;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.prinobex.autotextandcall.R;
import com.prinobex.autotextandcall.events.ScheduledEvent;
import com.prinobex.autotextandcall.ui.MainActivity;

/**
 * Provides static methods to build various Notifications (naturally).
 */
public class NotificationOrganizer {

    // SHARED IDs
    private static final int NEXT_ALARM_NOTIFICATION = 0;
    private static final int PLACED_MESSAGE_NOTIFICATION = 1;
    private static final int PLACED_CALL_NOTIFICATION = 2;
    private static final int SKIPPED_CALL_NOTIFICATION = 3;


    /**
     * Shows the number just texted; tapping opens an activity for the messaging content type set
     * on the intent.
     */
    public static void placedTextNotification(Context context, String phoneNumber) {
        Intent actionIntent = new Intent(Intent.ACTION_MAIN);
        actionIntent.setType("vnd.android-dir/mms-sms");
        // Request code 0 is used by every PendingIntent in this class; they stay distinct because
        // their intents differ in action, type or target class, and equal ones are reused under
        // FLAG_UPDATE_CURRENT.
        PendingIntent messagedPending =
                PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // An empty vibration pattern is passed rather than none; ticker and body both join the
        // localized intro with the raw number.
        builder.setSmallIcon(R.drawable.atac_notification_completed_24dp)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(new long[0])
                .setTicker(context.getText(R.string.placed_text_intro) + phoneNumber)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getText(R.string.placed_text_intro) + phoneNumber)
                .setAutoCancel(true)
                .setContentIntent(messagedPending);

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // ID 1 means a second text notification replaces the first instead of stacking.
        manager.notify(PLACED_MESSAGE_NOTIFICATION, builder.build());
    }


    /**
     * Same shape as the text notification, but tapping opens the call log list and it posts under
     * ID 2.
     */
    public static void placedCallNotification(Context context, String phoneNumber) {
        Intent actionIntent = new Intent(Intent.ACTION_VIEW);
        actionIntent.setType("vnd.android.cursor.dir/calls");
        PendingIntent callLogPending =
                PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.atac_notification_completed_24dp)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(new long[0])
                .setTicker(context.getText(R.string.placed_call_intro) + phoneNumber)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getText(R.string.placed_call_intro) + phoneNumber)
                .setAutoCancel(true)
                .setContentIntent(callLogPending);

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(PLACED_CALL_NOTIFICATION, builder.build());
    }

    /**
     * Carries only fixed strings, no phone number; tapping returns to MainActivity.
     */
    public static void skippedCallNotification(Context context) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        PendingIntent backToAppPending = PendingIntent.getActivity(context, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.atac_notification_skipped_24dp)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(new long[0])
                .setTicker(context.getString(R.string.skipped_call_ticker))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.skipped_call_title))
                .setAutoCancel(true)
                .setContentIntent(backToAppPending);
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(SKIPPED_CALL_NOTIFICATION, builder.build());
    }

    /**
     * Uses the event's own text for its next occurrence; setOngoing with auto-cancel off keeps it
     * until clearNextNotification cancels ID 0, and a new call under ID 0 overwrites the old text.
     */
    static void nextAlarmNotification(Context context, ScheduledEvent event) {
        Intent appIntent = new Intent(context, MainActivity.class);
        PendingIntent backToAppPending = PendingIntent.getActivity(context, 0,
                appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.atac_notification_pending_24dp)
                .setTicker(context.getString(R.string.notification_alarm_scheduled))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(event.nextDayNotificationText(context))
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(backToAppPending);
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NEXT_ALARM_NOTIFICATION, builder.build());
    }

    /**
     * Cancels only the upcoming-alarm notification; notifications under IDs 1 to 3 stay.
     */
    static void clearNextNotification(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NEXT_ALARM_NOTIFICATION);
    }

}

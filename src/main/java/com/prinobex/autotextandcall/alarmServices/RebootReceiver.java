/*
 * Keeps one exact wake-up alarm set shortly before the earliest pending stored event and relays it
 * to AlarmService. The alarm's intent carries no action, so onReceive starts AlarmService under a
 * wake lock; a broadcast with any action instead rebuilds the schedule from storage. Each
 * scheduling refreshes the upcoming-alarm notification, or clears it when no event is pending.
 */
package com.prinobex.autotextandcall.alarmServices;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.prinobex.autotextandcall.dataOrganization.StorageAccess;
import com.prinobex.autotextandcall.events.ScheduledEvent;

import java.util.Date;

/**
 * Scheduling and canceling of event sequence.
 */
public class RebootReceiver extends WakefulBroadcastReceiver {

    /**
     * The alarm fires 2000 ms before the event so AlarmService can start and sleep the rest.
     */
    private static final int LOADING_TIME = 2000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            startWakefulService(context, new Intent(context, AlarmService.class));
        } else {
            scheduleAlarm(context);
        }
    }

    static void scheduleAlarm(Context context) {
        scheduleAlarm(context, StorageAccess.getNextEvent(context));
    }

    public static void scheduleAlarm(Context context, ScheduledEvent nextEvent) {
        buildAlarm(context, nextEvent);
    }

    private static void buildAlarm(Context context, ScheduledEvent nextEvent) {
        if (nextEvent == null) {
            NotificationOrganizer.clearNextNotification(context);
        } else {
            Date nextDate = nextEvent.nextDate();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, RebootReceiver.class);
            // Same request code and intent every time, so setting the alarm replaces any earlier
            // one instead of adding a second.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // From API 19 plain set may be deferred, so setExact keeps the time.
            if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        nextDate.getTime() - LOADING_TIME, alarmIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                            nextDate.getTime() - LOADING_TIME, alarmIntent);
            }
            NotificationOrganizer.nextAlarmNotification(context, nextEvent);
        }
    }

}

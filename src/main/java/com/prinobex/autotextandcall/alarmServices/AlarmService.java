/*
 * Background worker started by RebootReceiver that runs the earliest pending stored event at its
 * time, then has RebootReceiver schedule the next one.
 */
package com.prinobex.autotextandcall.alarmServices;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import com.prinobex.autotextandcall.dataOrganization.StorageAccess;
import com.prinobex.autotextandcall.events.ScheduledEvent;

/**
 * Ensures the Timer will be carried out with no sleep interrupt and can handle branching paths.
 */
public class AlarmService extends IntentService {

    private static final String TAG = "AlarmService";

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ScheduledEvent event = StorageAccess.getNextEvent(this);
        if (event != null) {
            // The alarm fires 2000 ms early, so this waits about 2010 ms, ending 10 ms past the
            // event time.
            long timeToWait = event.nextDate().getTime() - System.currentTimeMillis() + 10;
            SystemClock.sleep(timeToWait);
            event.carryOutAlarm(this);
            SystemClock.sleep(100);
            RebootReceiver.scheduleAlarm(this);
        }
        // Runs even when no event is found, releasing the wake lock taken by startWakefulService.
        RebootReceiver.completeWakefulIntent(intent);
    }

}

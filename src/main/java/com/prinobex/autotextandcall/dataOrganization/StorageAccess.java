/*
 * Static entry points that each open a fresh EventDatabase helper for one load or save.
 */
package com.prinobex.autotextandcall.dataOrganization;

import android.content.Context;

import com.prinobex.autotextandcall.events.ScheduledEvent;

import java.util.List;

/** Interface for loading and saving.
 *
 */
public class StorageAccess {

    public static List<ScheduledEvent> loadEvents(Context context) {
        EventDatabase database = new EventDatabase(context);
        return database.loadEvents();
    }

    public static void saveEvents(Context context, List<ScheduledEvent> events) {
        EventDatabase database = new EventDatabase(context);
        database.saveEvents(events);
    }

    /**
     * Reads the stored list, not ScheduleHolder's in-memory one, and picks the earliest event not
     * completed, or null if there is none.
     */
    public static ScheduledEvent getNextEvent(Context context) {
        List<ScheduledEvent> eventsList = loadEvents(context);
        return ScheduleHolder.getNextEvent(eventsList);
    }
}

package com.prinobex.autotextandcall.dataOrganization;

import android.support.annotation.NonNull;

import com.prinobex.autotextandcall.events.ScheduledEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Singleton to keep track of scheduled events
 */
public enum ScheduleHolder {
    /**
     * The single enum constant makes this a process-wide singleton.
     */
    INSTANCE;

    /**
     * Status codes returned by addEvent and replaceEvent.
     */
    public static final int SUCCESS = 0;
    public static final int FAILURE_CONFLICT = 1;
    public static final int FAILURE_FULL = 2;
    public static final int ALARM_LIMIT = 10;

    @NonNull
    private List<ScheduledEvent> eventsList = new ArrayList<>();

    /**
     * Gets the currently scheduled events, sorted by order of when they will occur next.
     *
     * @return currently scheduled events by device
     */
    public List<ScheduledEvent> getEvents() {
        // Sorts the backing list in place, so positions used by getEvent, removeEvent and
        // replaceEvent follow this order after each call.
        Collections.sort(eventsList);
        return Collections.unmodifiableList(eventsList);
    }

    public ScheduledEvent getEvent(int position) {
        return eventsList.get(position);
    }


    /**
     * @param position The position of the event within the list
     */
    public void removeEvent(int position) {
        // Out-of-range positions, including -1 from addEvent, are ignored.
        if (position >= 0 && position < eventsList.size()) {
            eventsList.remove(position);
        }
    }

    /**
     * @param event The event to schedule.
     * @return status: 2 if the schedule is full, 1 if there is Event conflict, otherwise 0
     */
    public int addEvent(@NonNull ScheduledEvent event) {
        // Only additions are capped; a replacement at a valid position keeps the size unchanged.
        return (eventsList.size() >= ALARM_LIMIT) ? FAILURE_FULL : replaceEvent(event, -1);
    }

    /**
     * Replaces the event currently in position x, so long as no new Events conflict.
     *
     * @param event    The Event to replace another Event
     * @param position The position to replace with the Event; can be new
     * @return status: 1 if there is conflict, 0 if all clear
     */
    public int replaceEvent(@NonNull ScheduledEvent event, int position) {
        for (int i = 0; i < eventsList.size(); i++) {
            // Skips the event being replaced, so an edit does not conflict with its own old
            // version.
            if (i != position) {
                ScheduledEvent alreadyScheduledEvent = eventsList.get(i);
                if (event.conflictsWith(alreadyScheduledEvent)) {
                    return FAILURE_CONFLICT;
                }
            }
        }
        removeEvent(position);
        // Appended at the end rather than at position; order is restored by the next getEvents.
        eventsList.add(event);
        return SUCCESS;
    }

    public boolean isFull() {
        return eventsList.size() >= ALARM_LIMIT;
    }

    public void initializeList(List<ScheduledEvent> events) {
        // Keeps the given list itself, so later changes here also change the caller's list.
        eventsList = events;
    }

    public ScheduledEvent nextEvent() {
        return getNextEvent(eventsList);
    }

    /**
     * Skips completed events. The earliest nextDate wins, and ties go to the earlier list entry.
     * Returns null for an empty or fully completed list.
     */
    public static ScheduledEvent getNextEvent(List<ScheduledEvent> events) {
        ScheduledEvent nextEvent = null;
        Date nextDate = null;
        for (ScheduledEvent event : events) {
            if (!event.isCompleted()) {
                Date contenderDate = event.nextDate();
                if (nextDate == null) {
                    nextDate = contenderDate;
                    nextEvent = event;
                } else if (contenderDate.compareTo(nextDate) < 0) {
                    nextDate = contenderDate;
                    nextEvent = event;
                }
            }
        }
        return nextEvent;
    }

}

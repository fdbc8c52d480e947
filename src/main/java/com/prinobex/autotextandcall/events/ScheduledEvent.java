package com.prinobex.autotextandcall.events;

import android.content.Context;
import android.support.annotation.NonNull;

import com.prinobex.autotextandcall.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * Pairs an action with a phone number and a date queue. The event is completed when the queue is
 * empty.
 */
public final class ScheduledEvent implements Comparable<ScheduledEvent> {

    private final ScheduledAction scheduledAction;

    private final String phoneNumber;

    private final DateQueue dateQueue;

    private String timeString;

    /**
     * @param action text/call, A phone number, DateQueue with time, days, etc.
     */
    public ScheduledEvent(ScheduledAction action, String phoneNumber, DateQueue dateQueue) {
        this.scheduledAction = action;
        this.phoneNumber = phoneNumber;
        this.dateQueue = dateQueue;
    }

    /**
	 * Performs scheduled action and modifies the queue if possible (to date
	 * with current time and day)
	 */
	public void carryOutAlarm(Context context) {
		// The action runs before the queue advances, so an exception from it leaves the same date
		// queued. On a completed event the action still runs, then nextDay throws.
		scheduledAction.executeAction(context, phoneNumber);
		dateQueue.nextDay();
	}

	/**
	 * @return if the queue is empty
	 */
	public boolean isCompleted() {
		return dateQueue.isEmpty();
	}

	/**
	 * @return phone number of alarm
	 */
	public String phoneNumber() {
		return phoneNumber;
	}
	
	public boolean isRepeating() {
	    return dateQueue.isRepeating();
	}
	
	/**
	 * @return hour of alarm
	 */
	public int hour() {
		return dateQueue.hour();
	}

	/**
	 * @return minute of alarm
	 */
	public int minute() {
		return dateQueue.minute();
	}

	/**
	 * @return if object is a scheduled text
	 */
	public boolean isText() {
		return scheduledAction.isText();
	}

	/**
	 * @return message to send (null if call)
	 */
	public String message() {
		// Relies on ScheduledText being the action whose isText is true.
		return scheduledAction.isText() ? ((ScheduledText) scheduledAction).
                message() : null;
    }

    /**
     * @return if this event has a conflict with another event (i.e. if they activate on the same day and time)
     */
    public boolean conflictsWith(ScheduledEvent otherEvent) {
        // A dayless event conflicts with any event at the same hour and minute, whatever days
        // either one has.
        if (dateQueue.isDayless() || otherEvent.dateQueue.isDayless()) {
            return sameTime(otherEvent);
        } else {
            if (sameTime(otherEvent)) {
                // Otherwise a conflict needs the same time and at least one shared checked
                // weekday.
                for (int i = 0; i < 7; i++) {
                    if (dateQueue.isDayOfWeekChecked(i) && otherEvent.dateQueue.isDayOfWeekChecked(i)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param otherEvent event to check with
     * @return if the two events are at the exact time
     */
    private boolean sameTime(ScheduledEvent otherEvent) {
        return this.hour() == otherEvent.hour() && this.minute() == otherEvent.minute();
    }

	/**
	 * @return a string representing the days the queue is set for (e.g. "Mon
	 *         Wed Fri"), or tomorrow/today
	 * @param context
	 *            for resources
	 */
	public String daysForAlarm(Context context) {
		return dateQueue.daysForAlarm(context);
	}

	/**
	 * Index 0 is Sunday.
	 */
	public boolean isDayChecked(int i) {
	    return dateQueue.isDayOfWeekChecked(i);
	}

	/**
	 * @return String representing time of the alarm (according to locale
	 *         formatting)
	 */
	public String timeOfAlarm() {
		// Formatted once in the default locale and cached, since hour and minute never change.
		if (timeString == null) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, dateQueue.hour());
			calendar.set(Calendar.MINUTE, dateQueue.minute());
			timeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime());
		}
		return timeString;
	}

	/**
	 * @return date of upcoming alarm
	 */
	public Date nextDate() {
		return dateQueue.previewNext();
	}

	/**
	 * @return the date queue
	 */
	public Collection<Date> getDateQueue() {
		return dateQueue.getQueue();
	}

	/**
	 * Restarts or clears queue depending on its state
	 */
	public void toggleEvent() {
		if (isCompleted()) {
			// Restarting rebuilds a week of dates from now. Clearing the queue marks the event
			// completed.
			dateQueue.restartQueue();
		} else {
			dateQueue.clearQueue();
		}
	}

	/**
	 * @return enabled or disabled text/call icon depending on if event is
	 *         completed (queue is empty)
	 */
	public int getActionIconId() {
		return scheduledAction.iconId(isCompleted());
	}

	@Override
	public String toString() {
		String eventString = "Scheduled ";
		eventString += isText() ? "Text" : "Call";
		eventString += " for " + phoneNumber + " at " + timeOfAlarm();
		return eventString;
	}

	public String nextDayNotificationText(Context context) {
        String textOrCall = isText() ? context.getString(R.string.atac_text) :
                context.getString(R.string.atac_call);
		return context.getString(R.string.next_alarm_text, textOrCall, phoneNumber, timeOfAlarm(),
                dateQueue.nextDayOfAlarm(context));
	}

	/**
	 * For comparison/sorting by time of alarm
	 */
	@Override
	public int compareTo(@NonNull ScheduledEvent otherEvent) {
		// Orders by time of day only, e.g. 7:30 is minute 450. Events at the same time on
		// different days compare equal, so this ordering is not consistent with equals.
		int thisMinuteOfDay = minuteOfDay();
		int otherMinuteOfDay = otherEvent.minuteOfDay();
		if (thisMinuteOfDay > otherMinuteOfDay) {
			return 1;
		} else if (thisMinuteOfDay < otherMinuteOfDay) {
			return -1;
		}
		return 0;
	}

	private int minuteOfDay() {
		return hour() * 60 + minute();
	}
}

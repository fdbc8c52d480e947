package com.prinobex.autotextandcall.events;

import android.content.Context;

import com.prinobex.autotextandcall.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;

/**
 * Holds the upcoming alarm dates in ascending order. An empty queue means the event is disabled or
 * finished.
 */
public final class DateQueue {

	/**
	 * Indexed 0 to 6 from Sunday, in the same order as checkedDays and as Calendar.DAY_OF_WEEK
	 * minus one.
	 */
	private final int[] dayIds = { R.string.days_sunday, R.string.days_monday, R.string.days_tuesday,
			R.string.days_wednesday, R.string.days_thursday, R.string.days_friday, R.string.days_saturday };

	private final boolean[] checkedDays;

	private final int hour, minute;

	private final boolean isRepeating;

	private final LinkedList<Date> queue;

	private boolean isDayless;

	private String daysString;

	/**
	 * Constructor for first time through (queue is empty)
	 */
	public DateQueue(boolean[] checkedDays, int hour, int minute, boolean isRepeating) {
		// Copied so later changes to the caller's array cannot alter the days, which keeps the
		// cached daysString valid.
		this.checkedDays = Arrays.copyOf(checkedDays, checkedDays.length);
		this.hour = hour;
		this.minute = minute;
		this.isRepeating = isRepeating;
		queue = new LinkedList<>();
		addWeek();
	}

	/**
	 * Constructor to reload from an existing queue (and recreate queue if
	 * necessary)
	 */
	public DateQueue(boolean[] checkedDays, int hour, int minute, boolean isRepeating, LinkedList<Date> existingQueue) {
		this.checkedDays = Arrays.copyOf(checkedDays, checkedDays.length);
		this.hour = hour;
		this.minute = minute;
		this.isRepeating = isRepeating;
		// A repeating event is rebuilt as a fresh week, but only when the stored queue was
		// non-empty. An empty one stays disabled.
		if (isRepeating) {
			queue = new LinkedList<>();
			if (!existingQueue.isEmpty()) {
				addWeek();
			}
		} else {
			// Non-repeating events keep their stored dates, minus those already passed.
			queue = new LinkedList<>(existingQueue);
			checkExistingQueue();
			checkIfDayless();
		}
	}

    /**
     * checks if any days are checked. If not, the only day left is today or tomorrow
     */
    private void checkIfDayless() {
        for (boolean day : checkedDays) {
            if (day) {
                return;
            }
        }
        isDayless = true;
    }

    /**
	 * Removes dates at the front of the queue that have already passed
	 */
	private void checkExistingQueue() {
		// Relies on ascending order and stops at the first date not earlier than now.
		if (queue.size() > 0) {
			Calendar today = Calendar.getInstance();
			Calendar nextDate = Calendar.getInstance();
			nextDate.setTime(queue.getFirst());
			while (nextDate.compareTo(today) < 0) {
				queue.removeFirst();
				if (queue.size() <= 0) {
					return;
				}
				nextDate.setTime(queue.getFirst());
			}
		}
	}

    /**
     * Adds all checked days for one week to the queue
     */
    private void addWeek() {
        Calendar currentCalendar = Calendar.getInstance();
        Calendar dayToSetCalendar = Calendar.getInstance();
        dayToSetCalendar.set(Calendar.HOUR_OF_DAY, hour);
        dayToSetCalendar.set(Calendar.MINUTE, minute);
        dayToSetCalendar.set(Calendar.SECOND, 0);
        dayToSetCalendar.set(Calendar.MILLISECOND, 0);

        // get today's day (0 based index), check if it has already passed
        int dayBeingSet = currentCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        // If today is checked but hour:minute has already passed, the week starts tomorrow so no
        // past date is queued.
        if (checkedDays[dayBeingSet] && dayToSetCalendar.compareTo(currentCalendar) < 0) {
            dayBeingSet++;
            dayToSetCalendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        // add weekly dates to the queue
        for (int i = 0; i < 7; i++) {
            int daysOff = (dayBeingSet + i) % 7;
            if (checkedDays[daysOff]) {
                queue.addLast(dayToSetCalendar.getTime());
            }
            dayToSetCalendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        // if no days are checked, set date to today or tomorrow
        if (queue.isEmpty()) {
            // set date a week back
            dayToSetCalendar.add(Calendar.DAY_OF_WEEK, -7);
            if (dayToSetCalendar.compareTo(currentCalendar) < 0) {
                dayBeingSet++;
                dayToSetCalendar.add(Calendar.DAY_OF_WEEK, 1);
            }
            isDayless = true;
            // Converts the 0-based index back to Calendar's 1-based day.
            dayToSetCalendar.set(Calendar.DAY_OF_WEEK, dayBeingSet + 1);
            queue.add(dayToSetCalendar.getTime());
        }
    }

    /**
     * Accessors (for use within ScheduledEvent class)
     */
    int hour() {
		return hour;
	}

	int minute() {
		return minute;
	}

	boolean isDayOfWeekChecked(int zeroBasedDay) {
		return checkedDays[zeroBasedDay];
	}

	boolean isEmpty() {
		return queue.isEmpty();
	}

	boolean isRepeating() {
        return isRepeating;
    }

	Date previewNext() {
		// Returns a copy so callers cannot change the queued date. Throws on an empty queue.
		return new Date(queue.getFirst().getTime());
	}

	/**
	 * Modifies the queue for the next day (removes first item, adds next item
	 * if necessary)
	 */
	void nextDay() {
		// Callers must check isEmpty first.
		if (queue.isEmpty()) {
			throw new NullPointerException();
		}
        // The new date is appended before the first is removed, so a repeating queue keeps its
        // length and never empties here.
        if (isRepeating) {
            updateDay();
        }
		queue.removeFirst();
    }

    /**
     * Adds a new date to the end of the queue for a repeating event
     */
    private void updateDay() {
        Calendar calendar = Calendar.getInstance();
        // The date follows the one being removed, at the same hour and minute.
        calendar.setTime(queue.getFirst());
        if (isDayless) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        } else {
            // the same day next week
            calendar.add(Calendar.DAY_OF_WEEK, 7);
        }
        queue.addLast(calendar.getTime());
    }

    boolean isDayless() {
        return isDayless;
    }

    Collection<Date> getQueue() {
		// A read-only view that still shows later changes to the queue.
		return Collections.unmodifiableList(queue);
	}

    String daysForAlarm(Context context) {
        String days;
        // The dayless text depends on the current time, so it is rebuilt on each call. The day
        // list is cached because checkedDays never changes.
        if (isDayless) {
            days = buildDaylessString(context);
        } else {
            if (daysString == null) {
                daysString = buildDayString(context);
            }
            days = daysString;
        }
        return days;
    }

    /**
     * Builds a string representing all included days of week
     * e.g. "Mon Tues Wed"
     */
    private String buildDayString(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        String prefix = "";
        for (int i = 0; i < checkedDays.length; i++) {
            if (checkedDays[i]) {
                stringBuilder.append(prefix);
                prefix = " ";
                stringBuilder.append(context.getString(dayIds[i]));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * string for non repeating alarm, determined today
     */
    private String buildDaylessString(Context context) {
        if (isToday()) {
            return context.getString(R.string.days_today);
        } else {
            return context.getString(R.string.days_tomorrow);
        }

    }

    String nextDayOfAlarm(Context context) {
        // Throws NoSuchElementException if the queue is empty.
        Date nextDate = queue.getFirst();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(nextDate);
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return context.getString(dayIds[day]);
    }

    /**
     * checks if non repeating event is today or tomorrow
     */
    private boolean isToday() {
        Calendar today = Calendar.getInstance();
        Calendar nextAlarm = Calendar.getInstance();
        nextAlarm.set(Calendar.HOUR_OF_DAY, hour);
        nextAlarm.set(Calendar.MINUTE, minute);
        nextAlarm.set(Calendar.SECOND, 0);
        nextAlarm.set(Calendar.MILLISECOND, 0);
        // Both calendars hold today's date, so this is true while hour:minute is still ahead. At
        // or after that time the alarm counts as tomorrow.
        return today.get(Calendar.DAY_OF_WEEK) == nextAlarm.get(Calendar.DAY_OF_WEEK)
                && today.compareTo(nextAlarm) < 0;
    }

    void restartQueue() {
        addWeek();
    }

    void clearQueue() {
        queue.clear();
    }
}

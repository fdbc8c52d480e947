/*
 * Persists scheduled events in SQLite as two tables: one row per event with its action, number,
 * day mask, time and repeat flag, and one row per queued date, joined by an _id equal to the
 * event's list position. saveEvents wipes both tables and rewrites the whole list; loadEvents
 * rebuilds events in id order, handing each its dates before EventCursor constructs it. Booleans
 * are stored as 1 or 0 and the checked days as a seven-character string of '1' and '0'. Each
 * method opens and closes its own database connection.
 */
package com.prinobex.autotextandcall.dataOrganization;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prinobex.autotextandcall.events.DateQueue;
import com.prinobex.autotextandcall.events.ScheduledAction;
import com.prinobex.autotextandcall.events.ScheduledCall;
import com.prinobex.autotextandcall.events.ScheduledEvent;
import com.prinobex.autotextandcall.events.ScheduledText;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Provide abstraction of saving/ loading communications to SQL Database.
 */
class EventDatabase extends SQLiteOpenHelper {

    /**
     * With onUpgrade empty, raising this version leaves the existing tables unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_EVENTS = "events_table";
    private static final String COLUMN_EVENT_ID = "_id";
    private static final String COLUMN_ACTION_IS_TEXT = "action";
    private static final String COLUMN_MESSAGE = "message";
    private static final String COLUMN_PHONE_NUMBER = "phone_number";
    private static final String COLUMN_DAYS = "days";
    private static final String COLUMN_HOUR = "hour";
    private static final String COLUMN_MINUTE = "minute";
    private static final String COLUMN_REPEATING = "repeating";
    private static final String TABLE_DATES = "dates_table";
    private static final String COLUMN_QUEUE_DATES = "queue_dates";


    public EventDatabase(Context context) {
        // The events table name doubles as the database file name.
        super(context, TABLE_EVENTS, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No primary key or unique constraint; _id is the list position that saveEvents writes and
        // loadEvents searches by.
        String createEventsTable = "create table " + TABLE_EVENTS + " (" +
                COLUMN_EVENT_ID + " integer, " +
                COLUMN_ACTION_IS_TEXT + " integer, " +
                COLUMN_MESSAGE + " text, " +
                COLUMN_PHONE_NUMBER + " text, " +
                COLUMN_DAYS + " text, " +
                COLUMN_HOUR + " integer, " +
                COLUMN_MINUTE + " integer, " +
                COLUMN_REPEATING + " integer);";
        db.execSQL(createEventsTable);
        String createDatesTable = "create table " + TABLE_DATES + " (" +
                COLUMN_EVENT_ID + " integer, " +
                COLUMN_QUEUE_DATES + " integer);";
        db.execSQL(createDatesTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No op
    }

    void saveEvents(List<ScheduledEvent> alarms) {
        SQLiteDatabase database = this.getWritableDatabase();
        // Both tables are cleared first, so the stored set becomes exactly the given list; a null
        // list leaves the database empty.
        database.delete(TABLE_EVENTS, null, null);
        database.delete(TABLE_DATES, null, null);
        if (alarms != null) {
            int i = 0;
            for (ScheduledEvent event : alarms) {
                ContentValues eventValues = new ContentValues();
                eventValues.put(COLUMN_EVENT_ID, i);
                // Booleans go in as 1 or 0, matching parseBoolean on load.
                eventValues.put(COLUMN_ACTION_IS_TEXT, event.isText());
                // Calls store no message, so that column stays null for them.
                if (event.isText()) {
                    eventValues.put(COLUMN_MESSAGE, event.message());
                }
                eventValues.put(COLUMN_PHONE_NUMBER, event.phoneNumber());
                eventValues.put(COLUMN_DAYS, daysStringFromArray(event));
                eventValues.put(COLUMN_HOUR, event.hour());
                eventValues.put(COLUMN_MINUTE, event.minute());
                eventValues.put(COLUMN_REPEATING, event.isRepeating());
                database.insert(TABLE_EVENTS, null, eventValues);
                // Each queued date becomes its own row under the same id, stored as epoch
                // milliseconds.
                for (Date date : event.getDateQueue()) {
                    ContentValues dateValues = new ContentValues();
                    dateValues.put(COLUMN_EVENT_ID, i);
                    dateValues.put(COLUMN_QUEUE_DATES, date.getTime());
                    database.insert(TABLE_DATES, null, dateValues);
                }
                // Ids run 0, 1, 2 with no gaps; loadEvents stops at the first missing id, so a gap
                // would hide later events.
                i++;
            }
        }
        database.close();
    }

    /**
     * Reads IDs below ScheduleHolder.ALARM_LIMIT and stops at the first ID with
     * no event row. The dates for an ID are gathered first and handed to the event built from it.
     */
    List<ScheduledEvent> loadEvents() {
        List<ScheduledEvent> alarms = new ArrayList<>();
        SQLiteDatabase database = this.getReadableDatabase();
        EventCursor cursor;
        Cursor rawCursor;
        // At most ALARM_LIMIT (10) ids are read, so rows at id 10 or above are never loaded.
        for(int i = 0; i < ScheduleHolder.ALARM_LIMIT; i ++) {
            rawCursor = database.query(TABLE_DATES, null, COLUMN_EVENT_ID + " = " + i, null, null, null, null);
            DateCursor dateCursor = new DateCursor(rawCursor);
            LinkedList<Date> dates = new LinkedList<>();
            while (rawCursor.moveToNext()) {
                dates.add(dateCursor.getDate());
            }
            rawCursor.close();

            rawCursor = database.query(TABLE_EVENTS, null, COLUMN_EVENT_ID + " = " + i, null, null, null, null);
            cursor = new EventCursor(rawCursor);
            // No event row for this id ends the load, and the dates just read for it are dropped.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                ScheduledEvent event = cursor.getEvent(dates);
                alarms.add(event);
                rawCursor.close();
            } else {
                rawCursor.close();
                break;
            }
        }
        database.close();
        return alarms;
    }

    /**
     * Encodes day indexes 0 to 6 as characters, e.g. days 0 and 2 checked give "1010000".
     */
    private static String daysStringFromArray(ScheduledEvent event) {
        char[] daysString = new char[7];
        for(int i = 0; i < 7; i ++) {
            daysString[i] = event.isDayChecked(i) ? '1' : '0';
        }
        return new String(daysString);
    }

    /**
     * Reads the first seven characters; a shorter string throws at charAt.
     */
    private static boolean[] daysArrayFromString(String dayString) {
        boolean[] daysChecked = new boolean[7];
        for(int i = 0; i < 7; i ++) {
            daysChecked[i] = dayString.charAt(i) == '1';
        }
        return daysChecked;
    }

    /**
     * Only 1 counts as true; 0 or any other value is false.
     */
    private static boolean parseBoolean(int sqlValue) {
        return sqlValue == 1;
    }



    private static class EventCursor extends CursorWrapper {

        public EventCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Returns null unless the cursor sits on a row; loadEvents calls moveToFirst beforehand,
         * so it gets an event there.
         */
        ScheduledEvent getEvent(LinkedList<Date> dates) {
            ScheduledEvent event = null;
            if (!isBeforeFirst() && !isAfterLast()) {
                boolean[] daysChecked = daysArrayFromString(getString(getColumnIndex(COLUMN_DAYS)));

                boolean isRepeating = parseBoolean(getInt(getColumnIndex(COLUMN_REPEATING)));
                DateQueue dateQueue = new DateQueue(daysChecked, getInt(getColumnIndex(COLUMN_HOUR)),
                        getInt(getColumnIndex(COLUMN_MINUTE)), isRepeating, dates);

                // The stored action flag picks ScheduledText with its saved message or a plain
                // ScheduledCall.
                ScheduledAction action;
                boolean isText = parseBoolean(getInt(getColumnIndex(COLUMN_ACTION_IS_TEXT)));
                if (isText) {
                    action = new ScheduledText(getString(getColumnIndex(COLUMN_MESSAGE)));
                } else {
                    action = new ScheduledCall();
                }

                event = new ScheduledEvent(action,
                        getString(getColumnIndex(COLUMN_PHONE_NUMBER)), dateQueue);
            }
            return event;
        }

    }

    private static class DateCursor extends CursorWrapper {

        public DateCursor(Cursor cursor) {
            super(cursor);
        }

        Date getDate() {
            // Null when off a row; loadEvents only calls it after moveToNext succeeds.
            return !isBeforeFirst() && !isAfterLast() ? new Date(getLong(getColumnIndex(COLUMN_QUEUE_DATES))) : null;
        }

    }

}

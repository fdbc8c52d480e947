/*
 * Drives MainActivity and the SchedulerActivity forms as one chain. A tap in MainActivity only
 * records a start-for-result intent. started() builds the form from that intent. save() hands the
 * form's result code and data back to MainActivity and idles the looper so the list redraws. Each
 * test seeds either the ScheduleHolder singleton or saved storage, then checks the list rows, what
 * StorageAccess loads back, and the alarm and notification shadows. The started field links a form
 * to the request that opened it, so save must be called on the form that started last returned.
 * Contacts answers the contact picker's query.
 */
package com.prinobex.autotextandcall.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import com.prinobex.autotextandcall.R;
import com.prinobex.autotextandcall.dataOrganization.ScheduleHolder;
import com.prinobex.autotextandcall.dataOrganization.StorageAccess;
import com.prinobex.autotextandcall.events.DateQueue;
import com.prinobex.autotextandcall.events.ScheduledAction;
import com.prinobex.autotextandcall.events.ScheduledCall;
import com.prinobex.autotextandcall.events.ScheduledEvent;
import com.prinobex.autotextandcall.events.ScheduledText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the screens as a user does: MainActivity with its add bar and list, and the
 * SchedulerActivity forms it starts, with their results handed back as Android hands them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Only the second of seven entries is set; the rows render it as "Mon".
     */
    private static final boolean[] MONDAY = {false, true, false, false, false, false, false};
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A process-wide singleton. It is emptied before every test, or events from one test would
     * carry into the next.
     */
    private final ScheduleHolder holder = ScheduleHolder.INSTANCE;
    private MainActivity main;
    /**
     * Written by started() and read by save(), so a result goes back under the request that opened
     * the form.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() {
        // Tests that need events refill it through hold().
        holder.initializeList(new ArrayList<ScheduledEvent>());
        // The app's AsyncTasks run in place, so their results are posted before the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void startReloadsSavedEventsIntoTheList() {
        StorageAccess.saveEvents(context, Arrays.asList(
                event(new ScheduledText("hi"), "5559876", 9, MONDAY),
                event(new ScheduledCall(), "5551234", 7, MONDAY)));
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("events", true).commit();

        // The holder is empty here, so the rows asserted below can only come from what start()
        // reads from storage.
        start();

        assertEquals(2, list().getAdapter().getCount());
        // Row 0 is the 7:00 call even though it was saved second, so the list orders rows by time,
        // not by insertion.
        assertEquals("5551234", text(row(0), R.id.phoneNumberTextView));
        assertEquals("Mon", text(row(1), R.id.daysForSchedule));
    }

    @Test
    public void addTextShowsTheRowSavesArmsTheAlarmAndNotifies() {
        start();
        SchedulerActivity form = openForm(R.id.addTextButton);
        fill(form, "5550100", 21, 45);
        form.findViewById(R.id.daysButtonMonday).performClick();
        form.findViewById(R.id.daysButtonWednesday).performClick();
        // One click leaves the box checked; the saved event then reports repeating.
        form.findViewById(R.id.repeatingCheckbox).performClick();
        ((EditText) form.findViewById(R.id.messageEditText)).setText("On my way");
        save(form);

        // 21:45 is shown as "9:45", so rows use 12-hour time.
        assertTrue(text(row(0), R.id.scheduledTimeTextView).contains("9:45"));
        assertEquals("5550100", text(row(0), R.id.phoneNumberTextView));
        assertEquals("Mon Wed", text(row(0), R.id.daysForSchedule));
        assertEquals(R.drawable.atac_list_text_enabled_48dp, icon(row(0)));

        List<ScheduledEvent> saved = StorageAccess.loadEvents(context);
        assertEquals(1, saved.size());
        assertEquals("On my way", saved.get(0).message());
        assertTrue(saved.get(0).isRepeating());

        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        Calendar next = Calendar.getInstance();
        // Adding the 2000 ms back gives the event time, because the alarm is armed that long
        // before it.
        next.setTimeInMillis(alarm.getTriggerAtMs() + 2000);
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
        assertEquals(21, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, next.get(Calendar.MINUTE));
        int day = next.get(Calendar.DAY_OF_WEEK);
        // The next occurrence is whichever of Monday or Wednesday comes first from today.
        assertTrue(day == Calendar.MONDAY || day == Calendar.WEDNESDAY);
        assertTrue(nextAlarmNotification().contains("text to 5550100"));
    }

    @Test
    public void addCallHidesTheMessageAndShowsTheCallIcon() {
        start();
        SchedulerActivity form = openForm(R.id.addCallButton);
        // Call forms hide the message field completely (GONE, not just INVISIBLE).
        assertEquals(View.GONE, form.findViewById(R.id.messageEditText).getVisibility());
        fill(form, "5550111", 8, 0);
        save(form);

        assertEquals(R.drawable.atac_list_call_enabled_48dp, icon(row(0)));
        assertFalse(StorageAccess.loadEvents(context).get(0).isText());
    }

    @Test
    public void saveRefusesAnEmptyNumberAndAClashAndCancelChangesNothing() {
        hold(event(new ScheduledCall(), "5550111", 9, MONDAY));
        start();
        SchedulerActivity form = openForm(R.id.addTextButton);
        // Saving with an empty number is refused with a toast.
        form.findViewById(R.id.saveEventButton).performClick();
        assertEquals(context.getString(R.string.need_phone_number), ShadowToast.getTextOfLatestToast());

        // 9:00 on Monday collides with the held 9:00 Monday call. The save is refused with the
        // conflict dialog even though one event is a text and one is a call, and the form stays
        // open.
        fill(form, "5550100", 9, 0);
        form.findViewById(R.id.daysButtonMonday).performClick();
        form.findViewById(R.id.saveEventButton).performClick();
        assertEquals(context.getString(R.string.save_failure_conflict),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(form.isFinishing());

        // Cancel finishes with RESULT_CANCELED and leaves the holder with its single event.
        form.findViewById(R.id.cancelEventButton).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        assertEquals(1, holder.getEvents().size());
    }

    @Test
    public void aFullScheduleBlocksAddAndCopy() {
        ScheduledEvent[] events = new ScheduledEvent[ScheduleHolder.ALARM_LIMIT];
        for (int i = 0; i < events.length; i++) {
            // Each event gets its own hour and number, so the held events do not clash with one
            // another.
            events[i] = event(new ScheduledCall(), "555010" + i, i, MONDAY);
        }
        hold(events);
        start();

        // With the holder full, the add button shows the full dialog instead of starting a form.
        main.findViewById(R.id.addTextButton).performClick();
        assertEquals(context.getString(R.string.save_failure_full),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cleared so the next assertion sees the dialog from the copy, not the one left by the add
        // tap.
        ShadowAlertDialog.reset();
        rowMenu(0, R.id.copyAlarm);
        assertEquals(context.getString(R.string.save_failure_full),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither the add path nor the copy path starts a form.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theContactButtonFillsTheNumberFromThePickedPhone() {
        // Registers Contacts under the contacts authority, so the form's query of the picked URI
        // reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        start();
        SchedulerActivity form = openForm(R.id.addCallButton);
        form.findViewById(R.id.contactButton).performClick();

        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        // The picked URI ends in id 7, so Contacts returns "555-010"+"7" = "555-0107", which the
        // form copies into its number field.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));

        assertEquals("555-0107", text(form.getWindow().getDecorView(), R.id.phoneNumberEditText));
    }

    @Test
    public void tappingARowEditsThatEvent() {
        hold(event(new ScheduledText("hello"), "5550100", 9, MONDAY),
                event(new ScheduledCall(), "5550111", 7, MONDAY));
        start();
        // Rows sort by time, so row 1 is the 9:00 text even though it was held first.
        list().performItemClick(row(1), 1, 1);
        SchedulerActivity form = started();

        assertEquals("5550100", text(form.getWindow().getDecorView(), R.id.phoneNumberEditText));
        assertEquals("hello", text(form.getWindow().getDecorView(), R.id.messageEditText));
        assertEquals(9, (int) ((TimePicker) form.findViewById(R.id.timePicker)).getCurrentHour());
        ((EditText) form.findViewById(R.id.messageEditText)).setText("changed");
        save(form);

        List<ScheduledEvent> saved = StorageAccess.loadEvents(context);
        assertEquals(2, saved.size());
        // The edit replaces the text in place: there are still two saved events, and the changed
        // one is second.
        assertEquals("changed", saved.get(1).message());
    }

    @Test
    public void copyAddsAFilledSecondEventAndKeepsTheFirst() {
        hold(event(new ScheduledText("hello"), "5550100", 9, MONDAY));
        start();
        rowMenu(0, R.id.copyAlarm);
        SchedulerActivity form = started();

        assertEquals("5550100", text(form.getWindow().getDecorView(), R.id.phoneNumberEditText));
        assertEquals("hello", text(form.getWindow().getDecorView(), R.id.messageEditText));
        ((TimePicker) form.findViewById(R.id.timePicker)).setCurrentHour(10);
        save(form);

        assertEquals(2, list().getAdapter().getCount());
        assertEquals("5550100", text(row(1), R.id.phoneNumberTextView));
        assertEquals("hello", StorageAccess.loadEvents(context).get(1).message());
    }

    @Test
    public void deleteRemovesTheEventAndRearmsOrClearsTheAlarm() {
        hold(event(new ScheduledText("a"), "5550100", 7, MONDAY),
                event(new ScheduledCall(), "5550111", 9, MONDAY));
        start();

        // Deleting row 0, the 7:00 text, leaves the 9:00 call. The alarm is armed again 2000 ms
        // before the call's next date, and the notice names the call.
        rowMenu(0, R.id.deleteAlarm);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("5550111", StorageAccess.loadEvents(context).get(0).phoneNumber());
        assertEquals(holder.getEvent(0).nextDate().getTime() - 2000, nextAlarm().getTriggerAtMs());
        assertTrue(nextAlarmNotification().contains("call to 5550111"));

        // Deleting the last event empties storage and removes every notification.
        rowMenu(0, R.id.deleteAlarm);
        assertTrue(StorageAccess.loadEvents(context).isEmpty());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void theToggleDisablesAndEnablesTheEvent() {
        hold(event(new ScheduledText("a"), "5550100", 7, MONDAY));
        start();

        // The first toggle disables the event: disabled icon, days struck through, and saved as
        // completed. The second toggle below reverses each of these.
        rowMenu(0, R.id.toggleAlarm);
        assertEquals(R.drawable.atac_list_text_disabled_48dp, icon(row(0)));
        assertTrue(struckThrough(row(0)));
        assertTrue(StorageAccess.loadEvents(context).get(0).isCompleted());
        // Opens the menu only to read the item's label; nothing is clicked.
        row(0).findViewById(R.id.eventSettingsButton).performClick();
        assertEquals(context.getString(R.string.enable_alarm), ShadowPopupMenu.getLatestPopupMenu()
                .getMenu().findItem(R.id.toggleAlarm).getTitle().toString());

        rowMenu(0, R.id.toggleAlarm);
        assertEquals(R.drawable.atac_list_text_enabled_48dp, icon(row(0)));
        assertFalse(struckThrough(row(0)));
        assertFalse(StorageAccess.loadEvents(context).get(0).isCompleted());
    }

    private static ScheduledEvent event(
            ScheduledAction action, String number, int hour, boolean[] days) {
        // Minute 0 and repeating, on the given days.
        return new ScheduledEvent(action, number, new DateQueue(days, hour, 0, true));
    }

    private void hold(ScheduledEvent... events) {
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list, and the holder
        // adds and removes events.
        holder.initializeList(new ArrayList<>(Arrays.asList(events)));
    }

    private void start() {
        // setup runs create, start and resume, then the first layout.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Advances the clock by 100 ms rather than only running due tasks, so work posted with a short
     * delay also runs.
     */
    private static void idle() {
        // Lets the list lay out its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private SchedulerActivity openForm(int addButton) {
        // MainActivity only records the start request; Robolectric does not launch the form
        // itself.
        main.findViewById(addButton).performClick();
        return started();
    }

    /** Starts the form that MainActivity asked for, with the intent it sent. */
    private SchedulerActivity started() {
        started = shadowOf(main).getNextStartedActivityForResult();
        // Built from the exact recorded intent, so its extras (event type, event id, request code)
        // match what MainActivity sent.
        return Robolectric.buildActivity(SchedulerActivity.class, started.intent).setup().get();
    }

    private static void fill(SchedulerActivity form, String number, int hour, int minute) {
        ((EditText) form.findViewById(R.id.phoneNumberEditText)).setText(number);
        TimePicker timePicker = form.findViewById(R.id.timePicker);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    /** Saves the form and hands its result back to MainActivity. */
    private void save(SchedulerActivity form) {
        form.findViewById(R.id.saveEventButton).performClick();
        // A successful save must finish the form; its result is then read from the form's shadow.
        assertTrue(form.isFinishing());
        // Passing the recorded intent lets MainActivity see the request code it started with.
        shadowOf(main).receiveResult(started.intent, shadowOf(form).getResultCode(),
                shadowOf(form).getResultIntent());
        idle();
    }

    private void rowMenu(int position, int itemId) {
        row(position).findViewById(R.id.eventSettingsButton).performClick();
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly with the chosen item, as a tap on that item
        // would.
        shadowOf(popupMenu).getOnMenuItemClickListener()
                .onMenuItemClick(popupMenu.getMenu().findItem(itemId));
        idle();
    }

    private ListView list() {
        return main.findViewById(android.R.id.list);
    }

    private View row(int position) {
        // getChildAt indexes the visible child views, which match adapter positions only while the
        // list is scrolled to the top.
        return list().getChildAt(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Compares the resource id the drawable was created from, so the check is about which icon
        // is shown, not its pixels.
        return shadowOf(((ImageView) row.findViewById(R.id.textOrCallImage)).getDrawable())
                .getCreatedFromResId();
    }

    private static boolean struckThrough(View row) {
        // Disabled rows set the strike-through paint flag on the days text.
        return (((TextView) row.findViewById(R.id.daysForSchedule)).getPaintFlags()
                & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String nextAlarmNotification() {
        // Id 0 carries the next-alarm notice; its text names the event type and number, such as
        // "text to 5550100".
        return shadowOf(notificationManager()).getNotification(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Stands in for the contacts app: each picked phone's number ends in its id. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Each query returns one row holding "555-010" plus the URI's last segment.
            // MatrixCursor rejects a row whose length differs from the column count, so the form
            // must ask for exactly one column.
            cursor.addRow(new Object[]{"555-010" + uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

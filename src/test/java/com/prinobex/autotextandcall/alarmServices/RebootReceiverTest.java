/*
 * Tests both ways into RebootReceiver. An explicit intent naming the receiver makes it start
 * AlarmService for the stored event. The system boot broadcast makes it arm the alarm again from
 * storage. Each test first saves events through StorageAccess, because the receiver and service
 * read them back from there. It then inspects what the Robolectric shadows recorded: the last
 * multipart SMS, started activities and services, scheduled alarms and posted notifications. The
 * assertions read notification id 0 for the next-alarm notice, 1 for a sent text, 2 for a placed
 * call and 3 for a skipped call.
 */
package com.prinobex.autotextandcall.alarmServices;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.prinobex.autotextandcall.R;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm broadcast and the boot broadcast, each handed to RebootReceiver as Android hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class RebootReceiverTest {
    /**
     * All seven days are selected, so an event from event() is due on whatever day its hour and
     * minute fall.
     */
    private static final boolean[] EVERY_DAY = {true, true, true, true, true, true, true};
    /**
     * Shared with the receiver, the service and StorageAccess, so they all see the same
     * preferences and system-service shadows.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every SmsManager send in the tests finds an isms binder
     * registered.
     */
    @Before
    public void setUp() {
        // The phone's SMS service, which SmsManager asks for the subscription that divides texts.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                // A local Binder is enough for the service lookup to return a non-null binder.
                return new Binder();
            }
        });
    }

    @Test
    public void theAlarmSendsTheTextWithItsOrTheDefaultMessageAndRearms() {
        alarmFires(event(new ScheduledText("See you"), "5550100", 10));
        ShadowSmsManager.TextMultipartParams sms = sentText();
        assertEquals("5550100", sms.getDestinationAddress());
        assertEquals(Arrays.asList("See you"), sms.getParts());
        assertTrue(notificationText(1).contains("5550100"));
        // After firing, the alarm is armed 2000 ms before the next date of the event that storage
        // now returns as next.
        assertEquals(StorageAccess.getNextEvent(context).nextDate().getTime() - 2000,
                alarms().peekNextScheduledAlarm().getTriggerAtMs());

        // An empty message is sent as the app's default text string.
        alarmFires(event(new ScheduledText(""), "5550122", 10));
        assertEquals(Arrays.asList(context.getString(R.string.default_text_message)), sentText().getParts());

        // 40 copies of "words" joined by spaces make 40×5+39 = 239 characters. That is over the
        // 160-character single-SMS limit, so the text goes out as 2 parts that join back to the
        // original.
        String longMessage = String.join(" ", Collections.nCopies(40, "words"));
        alarmFires(event(new ScheduledText(longMessage), "5550133", 10));
        assertEquals(2, sentText().getParts().size());
        assertEquals(longMessage, String.join("", sentText().getParts()));
    }

    @Test
    public void carryingOutARepeatingEventQueuesItsNextWeekOrNextDay() {
        ScheduledEvent weekly = event(new ScheduledText("a"), "5550100", 10);
        Date first = weekly.nextDate();
        // Running the alarm moves the event on to its following dates.
        weekly.carryOutAlarm(context);
        List<Date> queue = new ArrayList<>(weekly.getDateQueue());
        // With every day selected, the queue holds seven dates after one run. The last of them is
        // exactly one week after the date that fired.
        assertEquals(7, queue.size());
        assertEquals(daysAfter(first, 7), queue.get(6));

        // No day is selected but repeating is true, and the assertion below shows the next date
        // moving forward by one day.
        ScheduledEvent daily = new ScheduledEvent(new ScheduledCall(), "5550111",
                new DateQueue(new boolean[7], 8, 0, true));
        first = daily.nextDate();
        daily.carryOutAlarm(context);
        assertEquals(daysAfter(first, 1), daily.nextDate());
    }

    @Test
    public void theAlarmPlacesTheCallOrSkipsItDuringAnotherCall() {
        alarmFires(event(new ScheduledCall(), "5550111", 10));
        // The call is placed as an ACTION_CALL activity with a tel: URI of the event's number.
        Intent call = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:5550111"), call.getData());
        assertTrue(notificationText(2).contains("5550111"));

        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        // With the audio mode set to in-call, no activity is started. Instead, the skipped-call
        // title is posted under id 3.
        alarmFires(event(new ScheduledCall(), "5550111", 10));
        assertNull(shadowOf(context).getNextStartedActivity());
        assertEquals(context.getString(R.string.skipped_call_title), notificationText(3));
    }

    @Test
    public void bootArmsTheEarliestStoredEventOrClearsTheNotice() {
        ScheduledEvent earliest = event(new ScheduledText("a"), "5550100", 10);
        // Saved out of time order (20, 10, 30 minutes ahead) with the earliest in the middle, so
        // boot must pick by date, not by list position.
        StorageAccess.saveEvents(context, Arrays.asList(event(new ScheduledCall(), "5550111", 20),
                earliest, event(new ScheduledCall(), "5550122", 30)));
        boot();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(earliest.nextDate().getTime() - 2000, alarm.getTriggerAtMs());
        // The boot alarm is exact, with no delivery window.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertTrue(notificationText(0).contains("text to 5550100"));

        ScheduledEvent disabled = event(new ScheduledCall(), "5550111", 20);
        // Disabled before saving, so storage holds no enabled event at the second boot.
        disabled.toggleEvent();
        StorageAccess.saveEvents(context, Arrays.asList(disabled));
        boot();
        // The count stays at one after the second boot, so no alarm is added for the disabled
        // event.
        assertEquals(1, alarms().getScheduledAlarms().size());
        // The next-alarm notice from the first boot is cancelled.
        assertNull(shadowOf(notifications()).getNotification(0));
    }

    /** An event on every day, the given number of minutes from now. */
    private static ScheduledEvent event(ScheduledAction action, String number, int minutesAhead) {
        // Takes the hour and minute of now plus minutesAhead. Seconds are dropped, so the event
        // falls at the start of that minute.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutesAhead);
        return new ScheduledEvent(action, number, new DateQueue(EVERY_DAY,
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true));
    }

    private static Date daysAfter(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding calendar days keeps the wall-clock time across month ends and daylight-saving
        // changes, unlike adding 7×24 hours of milliseconds.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** Stores the event, then the alarm broadcast starts AlarmService, which the system runs. */
    private void alarmFires(ScheduledEvent event) {
        // The receiver and the service read events from storage, so the event must be saved before
        // the broadcast.
        StorageAccess.saveEvents(context, Arrays.asList(event));
        // An intent with no action, naming the receiver directly, as the armed alarm delivers it.
        new RebootReceiver().onReceive(context, new Intent(context, RebootReceiver.class));
        // The receiver only starts the service. The test checks that the service is AlarmService,
        // then runs it itself.
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        // create and handleIntent run the service's work synchronously on the test thread.
        Robolectric.buildIntentService(AlarmService.class, service).create().handleIntent();
    }

    private static ShadowSmsManager.TextMultipartParams sentText() {
        // Texts are read back as multipart sends, even single-part ones such as "See you".
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    private void boot() {
        // Sent as a system broadcast; the receiver picks it up through its registration once the
        // looper is idled.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String notificationText(int id) {
        // getNotification returns null for an id never posted, so asking for the wrong id fails
        // with NullPointerException.
        return shadowOf(notifications()).getNotification(id).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}

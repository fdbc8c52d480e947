package com.prinobex.autotextandcall.ui;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.prinobex.autotextandcall.R;
import com.prinobex.autotextandcall.dataOrganization.ScheduleHolder;
import com.prinobex.autotextandcall.dataOrganization.StorageAccess;
import com.prinobex.autotextandcall.events.DateQueue;
import com.prinobex.autotextandcall.events.ScheduledCall;
import com.prinobex.autotextandcall.events.ScheduledEvent;
import com.prinobex.autotextandcall.events.ScheduledText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        ScheduleHolder.INSTANCE.initializeList(new ArrayList<ScheduledEvent>());
        // The app's AsyncTasks run in place, so their results are posted before the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void startReloadsSavedEventsIntoTheList() {
        Context context = RuntimeEnvironment.getApplication();
        boolean[] monday = {false, true, false, false, false, false, false};
        StorageAccess.saveEvents(context, Arrays.asList(
                new ScheduledEvent(new ScheduledText("hi"), "5559876", new DateQueue(monday, 9, 30, true)),
                new ScheduledEvent(new ScheduledCall(), "5551234", new DateQueue(monday, 7, 15, true))));
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("events", true).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("5551234", ((TextView) list.getChildAt(0).findViewById(R.id.phoneNumberTextView)).getText().toString());
        assertEquals("Mon", ((TextView) list.getChildAt(1).findViewById(R.id.daysForSchedule)).getText().toString());
    }
}

/*
 * Runs the main screen: it places the add-event bar and the schedule list, and handles their
 * callbacks to add, copy, edit, toggle or delete events held in the shared ScheduleHolder
 * singleton. Add, copy and edit open SchedulerActivity for a result. Delete, toggle and any
 * successful result all go through updateList, which refreshes the list, saves the events and
 * reschedules the next alarm. Saved events are loaded at startup only after a preferences flag
 * shows that a save has completed.
 */
package com.prinobex.autotextandcall.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;

import com.prinobex.autotextandcall.R;
import com.prinobex.autotextandcall.alarmServices.RebootReceiver;
import com.prinobex.autotextandcall.dataOrganization.ScheduleHolder;
import com.prinobex.autotextandcall.dataOrganization.StorageAccess;

public class MainActivity extends AppCompatActivity implements AddEventBarFragment.Callbacks,
        ScheduleListFragment.ListCallbacks {
    /**
     * Preferences key for a flag that SaveEventsTask sets after a save completes; onCreate reads
     * it to decide whether to load anything.
     */
    private static final String EVENTS_SAVED = "events";
    /**
     * Also the preferences file name in both onCreate and SaveEventsTask, so the flag is read from
     * the same file it is written to.
     */
    private static final String TAG = "MainActivity";
    private final ScheduleHolder scheduleHolder = ScheduleHolder.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragmentAddButtonBar = new AddEventBarFragment();
        fragmentTransaction.add(R.id.addButtonBar, fragmentAddButtonBar);
        Fragment fragmentListOfAlarms = new ScheduleListFragment();
        fragmentTransaction.add(R.id.scheduledItemList, fragmentListOfAlarms);
        fragmentTransaction.commit();

        SharedPreferences preferences = getSharedPreferences(TAG, MODE_PRIVATE);
        boolean eventsSaved = preferences.getBoolean(EVENTS_SAVED, false);
        if (eventsSaved) {
            // On a first run the flag reads false, and the list starts with whatever the holder
            // already contains.
            new LoadEventsTask().execute();
        }
    }

    /*
     * Callback for when the user taps the "Add text" or
     * "Add call" button.
     */
    @Override
    public void onAddAlarmSelected(boolean isText) {
        // skip to creating activity unless user failed save check
        if (!checkSpace()) {
            // The extra keys match SchedulerFragment's argument keys; an add sends only the event
            // type, not a position.
            Intent i = new Intent(this, SchedulerActivity.class);
            i.putExtra(SchedulerFragment.EVENT_TYPE, isText);
            i.putExtra(SchedulerFragment.REQUEST_CODE, SchedulerFragment.ADD_EVENT);
            startActivityForResult(i, SchedulerFragment.ADD_EVENT);
        }
    }

    /*
     * Callback for when user uses the "Delete" on an event list item.
     */
    @Override
    public void deleteAlarm(int position) {
        scheduleHolder.removeEvent(position);
        updateList();
    }

    /*
     * Callback for when user uses the "Disable" on an event list item.
     */
    @Override
    public void toggleAlarm(int position) {
        scheduleHolder.getEvent(position).toggleEvent();
        updateList();
    }

    /*
     * Callback for when user uses the "Copy" on an event list item.
     */
    @Override
    public void copyAlarm(int position) {
        // A copy creates a new entry, so it gets the same capacity check as an add; the position
        // tells the scheduler which event to prefill from.
        if (!checkSpace()) {
            Intent i = new Intent(this, SchedulerActivity.class);
            i.putExtra(SchedulerFragment.EVENT_ID, position);
            i.putExtra(SchedulerFragment.REQUEST_CODE, SchedulerFragment.COPY_EVENT);
            startActivityForResult(i, SchedulerFragment.COPY_EVENT);
        }
    }

    /*
     * Callback for when user taps an event list item.
     */
    @Override
    public void editAlarm(int position) {
        // Unlike add and copy, edit opens the scheduler without a capacity check.
        Intent i = new Intent(this, SchedulerActivity.class);
        i.putExtra(SchedulerFragment.EVENT_ID, position);
        i.putExtra(SchedulerFragment.REQUEST_CODE, SchedulerFragment.EDIT_EVENT);
        startActivityForResult(i, SchedulerFragment.EDIT_EVENT);
    }

    /*
     * Callback used after activities execute which can change the
     * event list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // SchedulerFragment puts a boolean "list changed" flag under the EVENT_ID key in its
            // result. Cancel finishes without a result, so nothing is saved or rescheduled.
            if (data.getBooleanExtra(SchedulerFragment.EVENT_ID, false)) {
                updateList();
            }
        }
    }

    /**
     * Runs after every change: it redraws the list if the list fragment is attached, writes the
     * whole event list on a background thread, and points the reboot receiver's alarm at the
     * holder's next event.
     */
    private void updateList() {
        ScheduleListFragment listFragment = (ScheduleListFragment) getFragmentManager()
                .findFragmentById(R.id.scheduledItemList);
        if (listFragment != null) {
            listFragment.updateUi();
        }
        new SaveEventsTask().execute();
        RebootReceiver.scheduleAlarm(
                getApplicationContext(), scheduleHolder.nextEvent());
    }

    /**
     * When the holder is full, this shows the "full" dialog and returns true, so callers open no
     * scheduler screen.
     */
    private boolean checkSpace() {
        if (scheduleHolder.isFull()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.save_failure_title)
                    .setMessage(R.string.save_failure_full);
            AlertDialog dialog = builder.create();
            dialog.show();

        }
        return scheduleHolder.isFull();
    }

    /**
     * Writes the event list off the main thread; only after that does onPostExecute, on the main
     * thread, set the flag that enables loading on later launches.
     */
    private class SaveEventsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            StorageAccess.saveEvents(getApplicationContext(), scheduleHolder.getEvents());
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            SharedPreferences preferences = getSharedPreferences(TAG, MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(EVENTS_SAVED, true);
            editor.apply();
        }
    }

    /**
     * Fills the holder from storage in the background, then runs updateList on the main thread so
     * the list, the saved copy and the alarm all reflect the loaded events.
     */
    private class LoadEventsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            scheduleHolder.initializeList(StorageAccess.loadEvents(getApplicationContext()));
            SystemClock.sleep(500);
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            updateList();
        }
    }
}

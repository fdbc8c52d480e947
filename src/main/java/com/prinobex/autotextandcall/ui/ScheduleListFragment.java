/*
 * Shows the holder's ScheduledEvent list, one row per event with its action icon, time, number and
 * days, and strikes through the days when an event is completed. A tap on a row, or a choice in a
 * row's popup menu, is passed by position to the host through ListCallbacks. The host changes the
 * holder and then calls updateUi, which rebinds the list to a fresh adapter. The callbacks
 * reference is set on attach and cleared on detach, so each use checks it for null first.
 */
package com.prinobex.autotextandcall.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.prinobex.autotextandcall.R;
import com.prinobex.autotextandcall.dataOrganization.ScheduleHolder;
import com.prinobex.autotextandcall.events.ScheduledEvent;

import java.util.List;

public class ScheduleListFragment extends ListFragment {
    private final ScheduleHolder scheduleHolder = ScheduleHolder.INSTANCE;
    /**
     * The host activity, cast on attach; it is null between detach and the next attach.
     */
    private ListCallbacks listCallbacks;
    private EventAdapter eventAdapter;

    public ScheduleListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<ScheduledEvent> eventList = scheduleHolder.getEvents();

        eventAdapter = new EventAdapter(eventList);
        setListAdapter(eventAdapter);
        // The fragment instance is kept across configuration changes, so the adapter built above
        // is kept rather than rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_list, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement ListCallbacks fails here with a ClassCastException, at
        // attach time rather than on the first tap.
        listCallbacks = (ListCallbacks) activity;
    }

    @Override
    public void onDetach() {
        listCallbacks = null;
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (listCallbacks != null) {
            listCallbacks.editAlarm(position);
        }
    }

    /**
     * Builds a new adapter over the holder's current list instead of notifying the old one, so the
     * rows follow the list the holder returns now.
     */
    void updateUi() {
        eventAdapter = new EventAdapter(scheduleHolder.getEvents());
        setListAdapter(eventAdapter);
    }

    private class EventAdapter extends ArrayAdapter<ScheduledEvent> {
        /**
         * Set in getView for each row as it is bound; toggleDaysStrikeThrough styles whichever
         * view this holds.
         */
        private TextView daysScheduled;

        public EventAdapter(List<ScheduledEvent> eventList) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // ArrayAdapter's default view.
            super(getActivity(), 0, eventList);
        }

        /**
         * A completed event offers "enable" and an active one offers "disable", so the label names
         * the opposite of the current state.
         */
        private int toggleMenuItemTextId(boolean eventIsCompleted) {
            return eventIsCompleted ? R.string.enable_alarm : R.string.disable_alarm;
        }

        /**
         * Sets or clears only the strike-through bit and leaves the other paint flags alone. OR
         * adds the bit even if it is already set, and AND with its complement removes just that
         * bit.
         */
        private void toggleDaysStrikeThrough(boolean eventIsCompleted) {
            if (eventIsCompleted) {
                daysScheduled.setPaintFlags(
                        daysScheduled.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                daysScheduled.setPaintFlags(
                        daysScheduled.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row if one is passed in, and inflates a new row only otherwise.
            // Every field below is rebound either way, so a recycled row keeps no stale data.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.scheduled_item, null);
            }

            final ScheduledEvent event = getItem(position);

            final ImageView eventImage = convertView.findViewById(R.id.textOrCallImage);
            eventImage.setImageResource(event.getActionIconId());

            TextView scheduledTime = convertView.findViewById(R.id.scheduledTimeTextView);
            scheduledTime.setText(event.timeOfAlarm());

            TextView phoneNumber = convertView.findViewById(R.id.phoneNumberTextView);
            phoneNumber.setText(event.phoneNumber());

            daysScheduled = convertView.findViewById(R.id.daysForSchedule);
            daysScheduled.setText(event.daysForAlarm(getActivity()));
            toggleDaysStrikeThrough(event.isCompleted());

            final ImageButton eventSettings = convertView.findViewById(R.id.eventSettingsButton);
            // The listener captures this row's position and event, so menu actions apply to the
            // item this row showed when it was bound.
            eventSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(getActivity(), eventSettings);
                    popupMenu.getMenuInflater().inflate(
                            R.menu.event_popup_menu, popupMenu.getMenu());

                    MenuItem toggleAlarm = popupMenu.getMenu().findItem(R.id.toggleAlarm);
                    // The label is worked out each time the menu opens, from the event's state at
                    // that moment.
                    toggleAlarm.setTitle(toggleMenuItemTextId(event.isCompleted()));

                    popupMenu.setOnMenuItemClickListener(
                            new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        // The host toggles the event and refreshes the list; then
                                        // the title, icon and strike-through are reapplied here
                                        // from the event's new state.
                                        case R.id.toggleAlarm:
                                            if (listCallbacks != null) {
                                                listCallbacks.toggleAlarm(position);
                                            }
                                            item.setTitle(
                                                    toggleMenuItemTextId(event.isCompleted()));
                                            eventImage.setImageResource(event.getActionIconId());
                                            toggleDaysStrikeThrough(event.isCompleted());
                                            return true;
                                        case R.id.copyAlarm:
                                            if (listCallbacks != null) {
                                                listCallbacks.copyAlarm(position);
                                            }
                                            return true;
                                        case R.id.deleteAlarm:
                                            if (listCallbacks != null) {
                                                listCallbacks.deleteAlarm(position);
                                            }
                                            return true;
                                        default:
                                            return false;
                                    }
                                }
                            });
                    popupMenu.show();
                }
            });
            // A focusable button in a list row would take focus from the row and stop
            // onListItemClick from firing, so the button is made non-focusable.
            eventSettings.setFocusable(false);

            return convertView;
        }
    }

    /**
     * Implemented by the host activity. Each method gets the adapter position, which is also the
     * index into the holder's list, because the adapter wraps that list.
     */
    public interface ListCallbacks {
        void editAlarm(int position);

        void deleteAlarm(int position);

        void toggleAlarm(int position);

        void copyAlarm(int position);
    }
}

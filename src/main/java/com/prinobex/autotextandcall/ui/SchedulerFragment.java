/*
 * Runs the form for creating or editing one scheduled text or call: phone number, optional contact
 * pick, time, days of the week, a repeat flag and, for texts, a message. The arguments choose the
 * mode; for copy and edit, fillInExistingInfo preloads the form from the holder's event at the
 * given position. Save builds a new ScheduledEvent from the widgets. For an edit it replaces the
 * event at that position; for add and copy it adds a new one. It returns RESULT_OK only when the
 * holder reports success and shows an error dialog otherwise.
 */
package com.prinobex.autotextandcall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.prinobex.autotextandcall.R;
import com.prinobex.autotextandcall.dataOrganization.ScheduleHolder;
import com.prinobex.autotextandcall.events.DateQueue;
import com.prinobex.autotextandcall.events.ScheduledAction;
import com.prinobex.autotextandcall.events.ScheduledCall;
import com.prinobex.autotextandcall.events.ScheduledEvent;
import com.prinobex.autotextandcall.events.ScheduledText;

public class SchedulerFragment extends Fragment {
    static final String EVENT_TYPE = "TextOrCall";
    /**
     * Holds an int position in the arguments, but a boolean "list changed" flag in the result
     * intent sent back to the main screen.
     */
    static final String EVENT_ID = "ScheduledEvent_id";
    static final String REQUEST_CODE = "SchedulerFragment_requestCode";

    /**
     * Request codes that select the mode; only EDIT_EVENT replaces, so a copy is saved as a new
     * event.
     */
    static final int ADD_EVENT = 0;
    static final int COPY_EVENT = 1;
    static final int EDIT_EVENT = 2;

    /**
     * Shares its value with COPY_EVENT, but it is matched only in this fragment's own
     * onActivityResult.
     */
    private static final int PICK_CONTACT = 1;
    /**
     * Size of daysButtons and of the checked-days array; index 0 is Sunday through 6 for Saturday,
     * the same order given to isDayChecked and DateQueue.
     */
    private static final int DAYS_OF_WEEK = 7;
    private final ScheduleHolder holder = ScheduleHolder.INSTANCE;
    private EditText phoneNumber;
    private EditText textMessage;
    private TimePicker timePicker;
    private ToggleButton[] daysButtons;
    private CheckBox repeatingCheckbox;
    /**
     * requestCode, isText and position are set from the arguments in fillInExistingInfo; in add
     * mode position is never set and stays 0.
     */
    private int requestCode;
    private boolean isText;
    private int position;

    /**
     * Packs mode, event type and position into arguments, which survive fragment recreation;
     * callers pass a position even when adding, where it is ignored.
     */
    public static SchedulerFragment newInstance(boolean isText, int position, int requestCode) {
        Bundle args = new Bundle();
        args.putBoolean(EVENT_TYPE, isText);
        args.putInt(EVENT_ID, position);
        args.putInt(REQUEST_CODE, requestCode);

        SchedulerFragment fragment = new SchedulerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_scheduler, container, false);

        Button cancelButton = view.findViewById(R.id.cancelEventButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the result as cancelled, so the main screen
                // refreshes nothing.
                getActivity().finish();
            }
        });

        phoneNumber = view.findViewById(R.id.phoneNumberEditText);
        ImageButton contactButton = view.findViewById(R.id.contactButton);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a phone-number entry rather than a whole contact, so the returned URI
                // can be queried for the NUMBER column in onActivityResult.
                Intent contactIntent = new Intent(
                        Intent.ACTION_PICK, Uri.parse("content://contacts"));
                contactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(contactIntent, PICK_CONTACT);

            }
        });

        timePicker = view.findViewById(R.id.timePicker);

        daysButtons = new ToggleButton[DAYS_OF_WEEK];
        daysButtons[0] = view.findViewById(R.id.daysButtonSunday);
        daysButtons[1] = view.findViewById(R.id.daysButtonMonday);
        daysButtons[2] = view.findViewById(R.id.daysButtonTuesday);
        daysButtons[3] = view.findViewById(R.id.daysButtonWednesday);
        daysButtons[4] = view.findViewById(R.id.daysButtonThursday);
        daysButtons[5] = view.findViewById(R.id.daysButtonFriday);
        daysButtons[6] = view.findViewById(R.id.daysButtonSaturday);
        repeatingCheckbox = view.findViewById(R.id.repeatingCheckbox);

        textMessage = view.findViewById(R.id.messageEditText);

        // Must run after the widget fields are assigned, because it writes into them, and before
        // the title is chosen, because it sets isText for copy and edit.
        fillInExistingInfo();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            if (isText) {
                actionBar.setTitle(R.string.schedule_text);
            } else {
                actionBar.setTitle(R.string.schedule_call);
            }
        }

        Button saveButton = view.findViewById(R.id.saveEventButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = phoneNumber.getText().toString();

                // An empty number blocks saving; nothing else on the form is checked here.
                if (number.length() == 0) {
                    Toast.makeText(getActivity(),
                            R.string.need_phone_number, Toast.LENGTH_LONG).show();
                } else {
                    int addedFlag;
                    // Only an edit replaces in place; add and copy both insert, so the holder can
                    // reject a copy as a conflict or as full, the same as a new event.
                    if (requestCode == EDIT_EVENT) {
                        addedFlag = holder.replaceEvent(buildEvent(number), position);
                    } else {
                        addedFlag = holder.addEvent(buildEvent(number));
                    }

                    // Success returns the flag that makes the main screen save and reschedule; on
                    // any failure this screen stays open with the form intact.
                    if (addedFlag == ScheduleHolder.SUCCESS) {
                        Intent result = new Intent();
                        result.putExtra(EVENT_ID, true);
                        getActivity().setResult(Activity.RESULT_OK, result);
                        getActivity().finish();
                    } else {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.save_failure_title);
                        // A code other than these two failures gives a dialog with only its title.
                        if (addedFlag == ScheduleHolder.FAILURE_CONFLICT) {
                            builder.setMessage(R.string.save_failure_conflict);
                        } else if (addedFlag == ScheduleHolder.FAILURE_FULL) {
                            builder.setMessage(R.string.save_failure_full);
                        }

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            }
        });

        return view;
    }

    private void fillInExistingInfo() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing REQUEST_CODE falls back to add mode.
            requestCode = arguments.getInt(REQUEST_CODE, ADD_EVENT);
            // In add mode the type comes from the arguments and the form keeps its defaults; the
            // message field is hidden for calls.
            if (requestCode == ADD_EVENT) {
                isText = arguments.getBoolean(EVENT_TYPE);
                if (!isText) {
                    textMessage.setVisibility(View.GONE);
                }
            } else {
                // With no position (-1) the form stays blank and isText stays false, so saving
                // builds a call.
                position = arguments.getInt(EVENT_ID, -1);
                if (position != -1) {
                    ScheduledEvent scheduledEvent = holder.getEvent(position);
                    // Copy and edit take the type from the stored event, not from the arguments.
                    isText = scheduledEvent.isText();
                    phoneNumber.setText(scheduledEvent.phoneNumber());
                    timePicker.setCurrentHour(scheduledEvent.hour());
                    timePicker.setCurrentMinute(scheduledEvent.minute());
                    for (int i = 0; i < DAYS_OF_WEEK; i++) {
                        daysButtons[i].setChecked(scheduledEvent.isDayChecked(i));
                    }
                    repeatingCheckbox.setChecked(scheduledEvent.isRepeating());
                    if (isText) {
                        textMessage.setText(scheduledEvent.message());
                    } else {
                        textMessage.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private ScheduledEvent buildEvent(String number) {
        // Reads the seven day toggles in array order; for example, with only Monday and Friday on,
        // indices 1 and 5 are true.
        boolean[] checkedDays = new boolean[DAYS_OF_WEEK];
        for (int i = 0; i < DAYS_OF_WEEK; i++) {
            checkedDays[i] = daysButtons[i].isChecked();
        }
        DateQueue queue = new DateQueue(checkedDays, timePicker.getCurrentHour(),
                timePicker.getCurrentMinute(), repeatingCheckbox.isChecked());
        ScheduledAction action = getAction();

        return new ScheduledEvent(action, number, queue);
    }

    private ScheduledAction getAction() {
        // A text takes its message when it is saved; for a call the hidden message field is never
        // read.
        return isText ? new ScheduledText(textMessage.getText().toString()) : new ScheduledCall();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves the current number unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_CONTACT:
                    Uri contactUri = data.getData();
                    String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                    Cursor cursor = getActivity().getContentResolver()
                            .query(contactUri, projection, null, null, null);
                    // Reads only the first row's NUMBER column, and the result replaces anything
                    // already typed.
                    cursor.moveToFirst();
                    int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String number = cursor.getString(column);
                    cursor.close();
                    phoneNumber.setText(number);
                    break;
            }
        }
    }
}

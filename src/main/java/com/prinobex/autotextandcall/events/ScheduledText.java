package com.prinobex.autotextandcall.events;

import android.content.Context;
import android.telephony.SmsManager;

import com.prinobex.autotextandcall.R;
import com.prinobex.autotextandcall.alarmServices.NotificationOrganizer;

public class ScheduledText implements ScheduledAction {

	private final String message;

	/**
	 * @param message
	 *            to be sent (default one if empty)
	 */
	public ScheduledText(String message) {
		// An empty message is stored as is. The default text is substituted only when sending.
		this.message = message;
	}

	@Override
	public void executeAction(Context context, String phoneNumber) {
		SmsManager smsManager = SmsManager.getDefault();
		// No sent or delivery intents are passed, so the notification below is posted without
		// confirmation that the text went out.
		smsManager.sendMultipartTextMessage(phoneNumber, null, smsManager.divideMessage(checkMessage(context)),
				null, null);
		NotificationOrganizer.placedTextNotification(context, phoneNumber);
    }

	@Override
	public boolean isText() {
        return true;
    }

	@Override
	public int iconId(boolean isCompleted) {
		return isCompleted ? R.drawable.atac_list_text_disabled_48dp : R.drawable.atac_list_text_enabled_48dp;
	}

	/**
	 * @param context
	 *            for default message
	 * @return default message if message was left empty
	 */
	private String checkMessage(Context context) {
		// Only an exactly empty string is replaced.
		return message.equals("") ? context.getResources().getString(R.string.default_text_message) : message;
	}

	/**
	 * @return message text of this event
	 */
	String message() {
		return message;
	}
}

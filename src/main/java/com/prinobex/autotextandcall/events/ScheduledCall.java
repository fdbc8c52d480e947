/*
 * Places a scheduled phone call, or skips it when the audio mode shows a call already in progress,
 * and posts a notification for either outcome. After the call intent is started, a one-shot Timer
 * waits CALL_DURATION milliseconds and then ends the call through methods looked up by name on the
 * telephony service objects. The class keeps no per-instance state, so one instance can serve any
 * number of events.
 */
package com.prinobex.autotextandcall.events;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.prinobex.autotextandcall.R;
import com.prinobex.autotextandcall.alarmServices.NotificationOrganizer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class ScheduledCall implements ScheduledAction {

    /**
     * Delay in milliseconds (15000 is 15 seconds) from starting the call activity to the attempt
     * to end the call; it is counted from when startActivity returns, not from when the call
     * connects.
     */
    private static final int CALL_DURATION = 15000;

    @Override
    public void executeAction(Context context, String phoneNumber) {
		// Only MODE_IN_CALL counts as busy; any other audio mode lets the new call go ahead.
		if (alreadyInCall(context)) {
			NotificationOrganizer.skippedCallNotification(context);
		} else {
			placeCall(context, phoneNumber);
			NotificationOrganizer.placedCallNotification(context, phoneNumber);
		}
    }

	/**
	 * @param context
	 *            to get audio service
	 * @return if phone already in a call
	 */
	private boolean alreadyInCall(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return (manager.getMode() == AudioManager.MODE_IN_CALL);
    }

	/**
	 * Places a phone call to the number and starts a timer (see
	 * below)
	 * 
	 * @param context
	 *            for context
	 * @param phoneNumber
	 *            for destination number
	 */
	private void placeCall(Context context, String phoneNumber) {
		Intent callPhoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a Context that
		// is not an Activity.
		callPhoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callPhoneIntent);

        startCallTimer(context);
    }

    @Override
    public boolean isText() {
        return false;
    }

    @Override
    public int iconId(boolean isCompleted) {
        // A completed event, whose date queue is empty, shows the disabled call icon.
        return isCompleted ? R.drawable.atac_list_call_disabled_48dp : R.drawable.atac_list_call_enabled_48dp;
    }

    /**
	 * Starts a timer to end the call after {@value #CALL_DURATION} ms
	 * 
	 * @param context
	 *            for TelephonyManager
	 */
	private void startCallTimer(Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Gets the manager's runtime class and its declared getITelephony method,
                    // which setAccessible opens even if it is not public; the returned object
                    // gives endCall the same way.
                    Class telephonyClass = Class.forName(telephonyManager.getClass().getName());
                    Method getITelephony = telephonyClass.getDeclaredMethod("getITelephony");
                    getITelephony.setAccessible(true);
                    Object iTelephony = getITelephony.invoke(telephonyManager);
                    telephonyClass = Class.forName(iTelephony.getClass().getName());
                    Method endCall = telephonyClass.getDeclaredMethod("endCall");
                    endCall.setAccessible(true);
                    endCall.invoke(iTelephony);
                } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                        IllegalAccessException ignored) {
                } finally {
                    // Ends the Timer's thread once its only task has run.
                    timer.cancel();
                }
            }
        };
        // The task runs once, on the Timer's own background thread rather than the caller's.
        timer.schedule(timerTask, CALL_DURATION);
    }
}

package com.prinobex.autotextandcall.events;

import android.content.Context;

public interface ScheduledAction {

	/**
	 * performs the action scheduled
	 * 
	 * @param context
	 *            for context
	 * @param phoneNumber
	 *            for recipient
	 */
	void executeAction(Context context, String phoneNumber);

	/**
	 * @return if object is a scheduled text
	 */
	boolean isText();

    /**
     * Returns the disabled icon when isCompleted is true, meaning the queue is empty.
     */
    int iconId(boolean isCompleted);
}

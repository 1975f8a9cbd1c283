/*
 * Receives broadcasts and stops MediaPlayerService when the stop-playback action arrives. Every
 * other action, including the do-nothing one, is only logged.
 */
package com.briravex.calendareventsnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class NotificationsDispatcher extends BroadcastReceiver {
	public static final String ACTION_STOP_MEDIA_PLAYBACK = NotificationsDispatcher.class.getName() + ".STOP_MEDIA_PLAYBACK";
	// Action which does nothing when received
	public static final String ACTION_DO_NOTHING = NotificationsDispatcher.class.getName() + ".DO_NOTHING";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
    	LogUtilities.show(this, String.format("Received event '%s'", action));
    	if (ACTION_STOP_MEDIA_PLAYBACK.equals(action)) {
    		// This overload also resets the last playback end time, so the next alert is not held
    		// back.
    		MediaPlayerService.stop(context);
    	}
	}
	
}

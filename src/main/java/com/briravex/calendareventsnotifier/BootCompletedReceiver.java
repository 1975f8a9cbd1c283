/*
 * On boot completed, calls five components' onBootCompleted hooks in a fixed order.
 */
package com.briravex.calendareventsnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event %s", action));
		// Any other action is only logged.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			PhoneCallStateChangedReceiver.onBootCompleted(context);
			NotificationsListenerService.onBootCompleted(context);
			ScheduleAlarmsService.onBootCompleted(context);
			SettingsThatDependsOfActiveEventsService.onBootCompleted(context);
			RunningInBackgroundService.onBootCompleted(context);
		}
    }
}

/*
 * When this app's package is replaced by an update, calls the onPackageUpdated hook of each
 * background component so it can restore its state. Any other action is only logged.
 */
package com.briravex.calendareventsnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class PackageReplacedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event %s", action));
		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			PhoneCallStateChangedReceiver.onPackageUpdated(context);
			NotificationsListenerService.onPackageUpdated(context);
			ScheduleAlarmsService.onPackageUpdated(context);
			SettingsThatDependsOfActiveEventsService.onPackageUpdated(context);
			RunningInBackgroundService.onPackageUpdated(context);
		}
	}
}

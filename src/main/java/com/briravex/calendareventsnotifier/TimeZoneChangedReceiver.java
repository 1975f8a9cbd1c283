/*
 * Listens for broadcasts and logs each action. Only on a time zone change does it tell the alarm
 * scheduling service, and then the service for settings that depend on active events, to react.
 */
package com.briravex.calendareventsnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class TimeZoneChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context iContext, Intent iIntent) {
		String action = iIntent.getAction();
        LogUtilities.show(this, String.format("Received event %s", action));
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
        	ScheduleAlarmsService.onTimeZoneChanged(iContext);
        	SettingsThatDependsOfActiveEventsService.onTimeZoneChanged(iContext);
        }
	}
	
}

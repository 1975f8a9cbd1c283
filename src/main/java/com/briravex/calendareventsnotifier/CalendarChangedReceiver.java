/*
 * Triggers rescheduling when calendar data changes. This happens on a provider-changed broadcast
 * for content URIs of the calendar host, or on the app's own broadcast action. Both call
 * onCalendarChanged, which processes alarms as of now and then reapplies settings that depend on
 * active events.
 */
package com.briravex.calendareventsnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.briravex.utilities.LogUtilities;

public class CalendarChangedReceiver extends BroadcastReceiver {
	private static final String ACTION_APPLICATION_CALENDAR_CHANGED = "com.briravex.calendareventsnotifier.APPLICATION_CALENDAR_CHANGED";
	
	private static final String CONTENT_SCHEME = "content";
	private static final String CALENDAR_HOST = "com.android.calendar";
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event %s", action));
		Uri uri = intent.getData();
		// The scheme and the host must both match, and a broadcast without data is ignored.
		if (Intent.ACTION_PROVIDER_CHANGED.equals(action) && uri != null && CONTENT_SCHEME.equals(uri.getScheme()) && CALENDAR_HOST.equals(uri.getHost())) onCalendarChanged(ctx);
		else if (ACTION_APPLICATION_CALENDAR_CHANGED.equals(action)) onCalendarChanged(ctx);
	}

	public static void onCalendarChanged(Context ctx) {
		LogUtilities.show(CalendarChangedReceiver.class, "Calendar database is changed");
		ScheduleAlarmsService.receiveCalendarAlarms(ctx, System.currentTimeMillis());
		SettingsThatDependsOfActiveEventsService.setGlobalSettings(ctx);
	}
}

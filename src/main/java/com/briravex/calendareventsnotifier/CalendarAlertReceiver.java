/*
 * Receives calendar alarm broadcasts, logs the alarm time and the extra keys, then passes a time
 * to ScheduleAlarmsService. doOnReceive is public static and needs only a context and an intent.
 */
package com.briravex.calendareventsnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;

import java.util.Iterator;

public class CalendarAlertReceiver extends BroadcastReceiver {
	private static final String EXTRA_ALARM_TIME = "alarmTime";
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Is 0 when the extra is missing; this value is used only for logging.
		long alarmTime = intent.getLongExtra(EXTRA_ALARM_TIME, 0);
		LogUtilities.show(this, ">>>>> " + alarmTime + " :: " + DateTimeUtilities.getStringDateTime(ctx, 0, alarmTime, true, 0));
		if (intent.getExtras() != null) {
			Iterator<String> iterator = intent.getExtras().keySet().iterator();
			while (iterator.hasNext()) LogUtilities.show(this, "Key " + iterator.next());
		}
		doOnReceive(ctx, intent);
	}
	
	public static void doOnReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(CalendarAlertReceiver.class, String.format("Received event %s", action));
		// Defaults to now. An event reminder uses its alarm-time extra instead, and falls back to
		// now if that extra is missing.
		long alarmTime = System.currentTimeMillis();
    	if (android.provider.CalendarContract.ACTION_EVENT_REMINDER.equals(action)) {
        	// Use the alarm time sent with the reminder, if any
			alarmTime = intent.getLongExtra(EXTRA_ALARM_TIME, alarmTime);
    	}
		LogUtilities.show(CalendarAlertReceiver.class, String.format("Alarm time is %d (%s)", alarmTime, DateTimeUtilities.getStringDateTime(ctx, 0, alarmTime, true, 0)));
		ScheduleAlarmsService.receiveCalendarAlarms(ctx, alarmTime, true);
	}
}

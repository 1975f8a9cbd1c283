/*
 * Gathers thin static forwarders for framework calls on notification channels, foreground services
 * and the alarm screen. Each method passes its arguments unchanged to the matching Android method
 * on the object it receives. The startForeground overloads each take one concrete service class
 * and use the three-argument form that includes a foreground service type. setShowWhenLocked and
 * setTurnScreenOn act only on ShowAlarmsActivity.
 */
package com.briravex.utilities;

import android.app.Notification;
import android.app.NotificationChannel;

import com.briravex.calendareventsnotifier.AirplaneModeUpdaterService;
import com.briravex.calendareventsnotifier.RunningInBackgroundService;
import com.briravex.calendareventsnotifier.ScheduleAlarmsService;
import com.briravex.calendareventsnotifier.SettingsThatDependsOfActiveEventsService;
import com.briravex.calendareventsnotifier.ShowAlarmsActivity;

public final class NotificationApi {
	/**
	 * Only builds the channel object; it is not registered with the NotificationManager here.
	 */
	public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}

	/**
	 * Empty body; calling it has no effect.
	 */
	public static void doNothing() {
	}

	/**
	 * The serviceType value passes through unchanged, so callers must supply a type flag suited to
	 * this service.
	 */
	public static void startForeground(AirplaneModeUpdaterService airplaneModeUpdaterService, int id, Notification notification, int serviceType) {
		airplaneModeUpdaterService.startForeground(id, notification, serviceType);
	}

	public static void startForeground(RunningInBackgroundService runningInBackgroundService, int id, Notification notification, int serviceType) {
		runningInBackgroundService.startForeground(id, notification, serviceType);
	}

	public static void startForeground(ScheduleAlarmsService scheduleAlarmsService, int id, Notification notification, int serviceType) {
		scheduleAlarmsService.startForeground(id, notification, serviceType);
	}

	public static void startForeground(SettingsThatDependsOfActiveEventsService settingsThatDependsOfActiveEventsService, int id, Notification notification, int serviceType) {
		settingsThatDependsOfActiveEventsService.startForeground(id, notification, serviceType);
	}

	public static void setShowWhenLocked(ShowAlarmsActivity showAlarmsActivity, boolean enable) {
		showAlarmsActivity.setShowWhenLocked(enable);
	}

	public static void setTurnScreenOn(ShowAlarmsActivity showAlarmsActivity, boolean enable) {
		showAlarmsActivity.setTurnScreenOn(enable);
	}
}

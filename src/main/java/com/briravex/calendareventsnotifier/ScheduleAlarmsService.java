/*
 * Callers start the service through the static receiveCalendarAlarms entry points, and
 * onHandleIntent passes the target time to the private run method. The run opens a window from the
 * last stored run time and collects the due alerts: provider reminders, custom all-day alerts, the
 * app's own events, and recorded snoozes and repeats. It then hands the alerts with their next
 * repeat times to ApplicationCalendarDriver.fireAlerts, which records them. It rereads the fired
 * records as the active list and picks the loudest new alert to drive vibration, sound and the
 * full-screen view. After that it brings the tagged notifications and the watch into line with
 * that list. Last, it arms the next run through EnhancedAlarmsReceiver and stores the run time in
 * ApplicationPreferences for the next window.
 */
package com.briravex.calendareventsnotifier;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NotificationApi;
import com.briravex.utilities.ScreenUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The alarm engine. Each run fires the alerts due up to a time (device reminders, custom all-day
 * alerts, the app's own events, snoozes and repeats), records them, shows every active alert as a
 * notification and on the alert screen, plays the sound or speaks for the new ones, tells the
 * watch, and schedules its next run.
 */
public class ScheduleAlarmsService extends IntentService {
	public static final String ACTION_ALARMS_SCHEDULED = ScheduleAlarmsService.class.getName() + ".ALARMS_SCHEDULED";
	public static final String ACTION_RECEIVE_CALENDAR_ALARMS = ScheduleAlarmsService.class.getName() + ".RECEIVE_CALENDAR_ALARMS";
	public static final String ALERTS_NOTIFICATION_CHANNEL = "alerts";
	/**
	 * Every alert notification and the group summary are posted under this tag, so notify can find
	 * the ones it owns among all active notifications and cancel those that are stale.
	 */
	public static final String ALERT_NOTIFICATION_TAG = ScheduleAlarmsService.class.getName() + ".ALERT";
	private static final String EXTRA_TIME = "time";
	private static final String EXTRA_FROM_PROVIDER = "from-provider";
	/**
	 * Extra stored inside each posted notification, so a later run can tell whether the silenced
	 * state it was built with still matches the alert.
	 */
	private static final String EXTRA_SILENCED = ScheduleAlarmsService.class.getName() + ".SILENCED";
	/**
	 * Preference holding the latest time a run has covered; the next run starts its search window
	 * from it.
	 */
	private static final String LAST_SCHEDULED_ALARMS_TIME_KEY = "last-scheduled-alarms-time";
	private static final String ALERTS_GROUP = ScheduleAlarmsService.class.getName() + ".ALERTS";
	private static final int BACKGROUND_SERVICE_NOTIFICATION_ID = 401;
	/**
	 * The summary shares the alert tag and uses id 0, so notify must keep it out of the
	 * stale-notification cancel loop.
	 */
	private static final int ALERTS_SUMMARY_NOTIFICATION_ID = 0;
	private static final long DAY = 24L * 60L * 60L * 1000L;
	/** Without allow-out-of-time-calendar-alerts, an alert more than this late is not fired. */
	private static final long OUT_OF_TIME_TOLERANCE = 15L * 60L * 1000L;

	public ScheduleAlarmsService() {
		super(ScheduleAlarmsService.class.getName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService from O on, so it must turn foreground at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			// From UPSIDE_DOWN_CAKE on, the short-service foreground type is passed explicitly
			// through NotificationApi; earlier versions from O use the plain two-argument
			// startForeground.
			NotificationApi.startForeground(this, BACKGROUND_SERVICE_NOTIFICATION_ID, getBackgroundProcessNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(BACKGROUND_SERVICE_NOTIFICATION_ID, getBackgroundProcessNotification());
		}
	}

	private Notification getBackgroundProcessNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "background-processes");
		builder.setContentText(getString(R.string.background_service_notification_channel));
		builder.setSmallIcon(R.drawable.ic_stat_icon_background);
		builder.setWhen(System.currentTimeMillis());
		builder.setShowWhen(true);
		// Tapping the background notification opens MainActivity; the immutable flag is required
		// for PendingIntents on recent platform versions.
		builder.setContentIntent(PendingIntent.getActivity(this, BACKGROUND_SERVICE_NOTIFICATION_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		builder.setPriority(NotificationCompat.PRIORITY_MIN);
		return builder.build();
	}

	public static void receiveCalendarAlarms(Context context, long time) {
		receiveCalendarAlarms(context, time, false);
	}

	/** fromProvider tells that the calendar provider sent a reminder due at time. */
	public static void receiveCalendarAlarms(Context context, long time, boolean fromProvider) {
		// The time and provider flag travel as extras; onHandleIntent falls back to the current
		// time when EXTRA_TIME is absent.
		Intent intent = new Intent(context, ScheduleAlarmsService.class).setAction(ACTION_RECEIVE_CALENDAR_ALARMS).putExtra(EXTRA_TIME, time).putExtra(EXTRA_FROM_PROVIDER, fromProvider);
		// Below O a plain started service is enough; from O on, a background start must use
		// startForegroundService, which is why onCreate promotes the service at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(intent);
		else context.startForegroundService(intent);
	}

	/** The process's alarms are gone after a boot or an update: the alerts missed meanwhile are fired and the next run is armed again. */
	public static void onBootCompleted(Context context) {
		receiveCalendarAlarms(context, System.currentTimeMillis());
	}

	public static void onPackageUpdated(Context context) {
		receiveCalendarAlarms(context, System.currentTimeMillis());
	}

	/** All-day events, their custom alerts and the do-not-disturb periods follow local time, so everything is planned again. */
	public static void onTimeZoneChanged(Context context) {
		receiveCalendarAlarms(context, System.currentTimeMillis());
	}

	/** This service's own bookkeeping, which a settings restore must not rewind; a null value stands for an absent key. */
	public static Map<String, Object> getImmutableValues(Context context, Map<String, Object> original) {
		// The caller's map is filled in place when given. The key is mapped to null rather than
		// left out when no run time is stored yet, so a restore can tell the two cases apart.
		Map<String, Object> result = (original != null) ? original : new HashMap<String, Object>();
		result.put(LAST_SCHEDULED_ALARMS_TIME_KEY, ApplicationPreferences.hasKey(LAST_SCHEDULED_ALARMS_TIME_KEY) ? ApplicationPreferences.getLong(LAST_SCHEDULED_ALARMS_TIME_KEY, 0L) : null);
		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ((intent != null) && ACTION_RECEIVE_CALENDAR_ALARMS.equals(intent.getAction())) {
			// A missing time extra means "up to now".
			long time = intent.getLongExtra(EXTRA_TIME, System.currentTimeMillis());
			LogUtilities.show(this, String.format("Receiving calendar alarms up to %s (from provider: %s)", DateTimeUtilities.getStringDateTime(this, 0, time, true, 0), intent.getBooleanExtra(EXTRA_FROM_PROVIDER, false)));
			receiveCalendarAlarms(time);
		}
	}

	/**
	 * Synchronized on the service instance, so two runs never interleave their reads of the
	 * recorded alerts with fireAlerts and the preference update at the end.
	 */
	private synchronized void receiveCalendarAlarms(long time) {
		DeviceCalendarDriver deviceDriver = new DeviceCalendarDriver(this);
		ApplicationCalendarDriver applicationDriver = new ApplicationCalendarDriver(this);
		long last = ApplicationPreferences.getLong(LAST_SCHEDULED_ALARMS_TIME_KEY, 0L);
		// With no stored run, the window reaches back one tolerance; otherwise it starts at the
		// last run, or at time if time is earlier. Example: last run at 08:00 and time at 10:00
		// gives from 08:00.
		long from = (last > 0L) ? Math.min(last, time) : time - OUT_OF_TIME_TOLERANCE;
		// Unless late alerts are allowed, the window is clipped to the tolerance: in the example
		// above from becomes 09:45, so reminders between 08:00 and 09:45 are dropped.
		if (! ApplicationPreferences.getBoolean("allow-out-of-time-calendar-alerts", ApplicationPreferences.ALLOW_OUT_OF_TIME_CALENDAR_ALERTS_DEFAULT))
			from = Math.max(from, time - OUT_OF_TIME_TOLERANCE);

		// Filled by getDueAlarms with every non-dismissed record still tied to an existing event;
		// these are the candidates for similar-alert dismissal below.
		List<AbstractAlarm> storedAlarms = new ArrayList<AbstractAlarm>();
		List<AbstractAlarm> dueAlarms = getDueAlarms(deviceDriver, applicationDriver, from, time, storedAlarms);
		Map<AbstractAlarm, Long> times = new LinkedHashMap<AbstractAlarm, Long>();
		long now = System.currentTimeMillis();
		// An alert dismissed as similar is not fired in the same run.
		List<AbstractAlarm> dismissedAsSimilar = new ArrayList<AbstractAlarm>();
		for (AbstractAlarm alarm : dueAlarms) {
			ApplicationPreferences.Calendar preferences = ApplicationPreferences.Calendar.getInstance(alarm.calendarId);
			// Skips alerts of calendars with notifications off, alerts whose app event is
			// completed, and records already dismissed as similar earlier in this loop.
			if (! preferences.areNotificationsEnabled() || applicationDriver.isCompletedEvent(alarm) || dismissedAsSimilar.contains(alarm)) continue;
			// Each alert is mapped to its next repeat time, or to 0 once the calendar's repeats
			// have ended. A 0 never counts as due or as a scheduling time in getDueAlarms and
			// scheduleNextRun.
			times.put(alarm, preferences.areRepeatsEnded(now, alarm) ? 0L : preferences.getNextRepeat(alarm.nextAlarm));
			if (ApplicationPreferences.getBoolean("automatically-dismiss-similar-alerts", ApplicationPreferences.AUTOMATICALLY_DISMISS_SIMILAR_ALERTS_DEFAULT)) {
				for (AbstractAlarm stored : storedAlarms) {
					// Only other records for the same event instance are touched; the alert
					// itself, matched by id, is kept.
					if ((stored.id == alarm.id) || ! stored.refersToSameEventInstance(alarm)) continue;
					applicationDriver.dismissAlert(stored.id);
					dismissedAsSimilar.add(stored);
					// Removing the record from times stops it from being fired in this run if it
					// was already added as due earlier in the loop.
					times.remove(stored);
				}
			}
		}
		// fireAlerts is skipped when nothing is due. A null result means recording failed, and the
		// run goes on as if nothing fired, so no sound plays but notifications are still synced.
		List<AbstractAlarm> firedAlarms = times.isEmpty() ? new ArrayList<AbstractAlarm>() : applicationDriver.fireAlerts(times);
		if (firedAlarms == null) {
			LogUtilities.show(this, "Alerts can't be recorded");
			firedAlarms = new ArrayList<AbstractAlarm>();
		}

		// Read after fireAlerts, so the alerts just recorded are part of the active list.
		List<AbstractAlarm> activeAlarms = getActiveAlarms(deviceDriver, applicationDriver);
		long[] vibrationPattern = null;
		boolean soundPlayed = false;
		if (! firedAlarms.isEmpty()) {
			// The fired alert whose calendar has the highest priority decides vibration, sound and
			// screen behavior for the whole batch; Collections.max keeps the first of equal
			// maxima.
			AbstractAlarm loudest = Collections.max(firedAlarms, new Comparator<AbstractAlarm>() {
				@Override
				public int compare(AbstractAlarm a, AbstractAlarm b) {
					return Integer.compare(ApplicationPreferences.Calendar.getInstance(a.calendarId).getPriority(), ApplicationPreferences.Calendar.getInstance(b.calendarId).getPriority());
				}
			});
			boolean screenOn = ScreenUtilities.isScreenOn(this);
			String setScreenOn = ApplicationPreferences.getString("notification-set-screen-on", ApplicationPreferences.NOTIFICATION_SET_SCREEN_ON_DEFAULT);
			vibrationPattern = getVibrationPattern(deviceDriver, applicationDriver, loudest, now);
			// With the setting at "allways", MediaPlayerService is asked to turn the screen on
			// itself.
			soundPlayed = play(deviceDriver, applicationDriver, loudest, vibrationPattern, now, screenOn, "allways".equals(setScreenOn));
			// The alert screen turns the screen on with "allways", or with
			// "only-if-sound-not-played" when no sound started. Example: that mode with a silenced
			// loudest alert still lights the screen.
			showAlarmsScreen(firedAlarms, activeAlarms, screenOn, "allways".equals(setScreenOn) || ("only-if-sound-not-played".equals(setScreenOn) && ! soundPlayed));
		}
		// Runs even when nothing fired, so notifications for alerts dismissed since the last run
		// are cancelled.
		notify(activeAlarms, firedAlarms, soundPlayed, deviceDriver, applicationDriver, now);
		if (activeAlarms.isEmpty()) {
			ShowAlarmsActivity.finish(this);
			WearableNotificationsSender.cancelNotifications(this);
		} else if (! firedAlarms.isEmpty()) {
			// The watch is told only when something new fired, together with the count of new
			// alerts and the same vibration pattern.
			WearableNotificationsSender.sendActiveAlarms(this, activeAlarms, firedAlarms.size(), vibrationPattern);
		}

		scheduleNextRun(deviceDriver, applicationDriver, time);
		// The max keeps the stored time from moving back when a run is asked for an earlier time,
		// such as a provider reminder handled late.
		ApplicationPreferences.putLong(LAST_SCHEDULED_ALARMS_TIME_KEY, Math.max(last, time));
		// setPackage limits the broadcast to this app's own receivers.
		sendBroadcast(new Intent(ACTION_ALARMS_SCHEDULED).setPackage(getPackageName()));
	}

	private static boolean isAllDayStockAlertDisabled(DeviceCalendarDriver.Alarm alarm) {
		ApplicationPreferences.Calendar preferences = ApplicationPreferences.Calendar.getInstance(alarm.calendar.id);
		// A provider reminder is suppressed only for all-day events, and only when the calendar
		// both manages all-day events itself and disables their stock alerts.
		return alarm.event.allDay && preferences.areCustomManagementForAllDayEventsEnabled() && preferences.areAllDayEventsStockAlertsDisabled();
	}

	private static long getCustomAllDayAlarm(ApplicationPreferences.Calendar preferences, DeviceCalendarDriver.EventInstance instance) {
		// Midnight of the instance's begin, minus the configured days, plus the hour value added
		// to the milliseconds as it stands. Example: 1 day before with an offset of 9 hours in
		// milliseconds fires at 09:00 the day before the event.
		return DateTimeUtilities.toMidnightTime(instance.begin) - (preferences.getCustomAlertsForAllDayEventsDaysBefore() * DAY) + preferences.getCustomAlertsForAllDayEventsHour();
	}

	private static boolean isRecorded(AbstractAlarm alarm, List<ApplicationCalendarDriver.Alarm> recorded) {
		// Match on event id, source, instance bounds and original alarm time, so the same alert is
		// not fired twice across runs.
		for (ApplicationCalendarDriver.Alarm stored : recorded)
			if ((stored.eventId == alarm.eventId) && alarm.source.equals(stored.source) && (stored.begin == alarm.begin) && (stored.end == alarm.end) && (stored.originalAlarm == alarm.originalAlarm)) return true;
		return false;
	}

	/** The alerts due in [from, to] that are not yet recorded, and the recorded ones whose time (a snooze or a repeat) has come. */
	private List<AbstractAlarm> getDueAlarms(DeviceCalendarDriver deviceDriver, ApplicationCalendarDriver applicationDriver, long from, long to, List<AbstractAlarm> storedAlarms) {
		List<AbstractAlarm> result = new ArrayList<AbstractAlarm>();
		// All records over the full time range, used both for the already-fired checks and for due
		// snoozes and repeats.
		List<ApplicationCalendarDriver.Alarm> recorded = applicationDriver.getAlerts(0L, Long.MAX_VALUE, true);

		List<DeviceCalendarDriver.Reminder> reminders = new ArrayList<DeviceCalendarDriver.Reminder>();
		for (DeviceCalendarDriver.Reminder reminder : deviceDriver.getReminders(-1, from, to)) if (! isAllDayStockAlertDisabled(reminder)) reminders.add(reminder);
		// Reminders that search finds among the records are left out, so each provider reminder
		// fires at most once even if later windows overlap it.
		List<DeviceCalendarDriver.Alarm> fired = applicationDriver.search(reminders);
		for (DeviceCalendarDriver.Reminder reminder : reminders) if (! fired.contains(reminder)) result.add(new AbstractAlarm(reminder));

		for (DeviceCalendarDriver.Calendar calendar : deviceDriver.getCalendars()) {
			ApplicationPreferences.Calendar preferences = ApplicationPreferences.Calendar.getInstance(calendar.id);
			if (preferences.areCustomManagementForAllDayEventsEnabled()) {
				// The query reaches beyond to by the days-before count plus one day. An event that
				// begins after to can still have its custom alert inside the window; the time
				// check below keeps only those.
				for (DeviceCalendarDriver.EventInstance instance : deviceDriver.getAllDayEventInstancesFromCalendarInPeriod(calendar.id, from, to + (preferences.getCustomAlertsForAllDayEventsDaysBefore() + 1) * DAY)) {
					long alarmTime = getCustomAllDayAlarm(preferences, instance);
					AbstractAlarm alarm = new AbstractAlarm(instance, alarmTime);
					if ((alarmTime >= from) && (alarmTime <= to) && ! isRecorded(alarm, recorded)) result.add(alarm);
				}
			}
		}

		for (ApplicationCalendarDriver.Event event : applicationDriver.getEvents(from, to, true)) {
			// Walks each app event's instances in alarm-time order from from onward, stopping at
			// the first one past to.
			ApplicationCalendarDriver.EventInstance instance = event.getFirstInstanceByAlarm(from);
			while ((instance != null) && (instance.alarm <= to)) {
				AbstractAlarm alarm = new AbstractAlarm(instance);
				if (! isRecorded(alarm, recorded)) result.add(alarm);
				instance = instance.getNext();
			}
		}

		for (ApplicationCalendarDriver.Alarm stored : recorded) {
			// Dismissed records are neither due nor candidates for similar dismissal.
			if (stored.state == ApplicationCalendarDriver.Alarm.STATE_DISMISSED) continue;
			AbstractAlarm alarm = toAbstractAlarm(deviceDriver, applicationDriver, stored);
			// toAbstractAlarm has already deleted the record when its event is gone.
			if (alarm == null) continue;
			storedAlarms.add(alarm);
			// A repeat whose time has come is not fired once the calendar's repeats have ended.
			boolean repeatsEnded = (stored.state == ApplicationCalendarDriver.Alarm.STATE_FIRED) && ApplicationPreferences.Calendar.getInstance(alarm.calendarId).areRepeatsEnded(to, stored);
			// A record is due when its next time is set and has come. There is no lower bound at
			// from, so an overdue snooze still fires even when outside the tolerance.
			if ((stored.nextAlarm > 0L) && (stored.nextAlarm <= to) && ! repeatsEnded) result.add(alarm);
		}
		return result;
	}

	/** Null, and the record deleted, when the alert's event no longer exists. */
	private static AbstractAlarm toAbstractAlarm(DeviceCalendarDriver deviceDriver, ApplicationCalendarDriver applicationDriver, ApplicationCalendarDriver.Alarm stored) {
		// source holds the class name of the driver that produced the alert; a record from any
		// other source is deleted like one whose event is gone.
		if (DeviceCalendarDriver.class.getName().equals(stored.source)) {
			DeviceCalendarDriver.Event event = deviceDriver.getEvent(stored);
			if (event != null) return new AbstractAlarm(stored, event);
		} else if (ApplicationCalendarDriver.class.getName().equals(stored.source)) {
			ApplicationCalendarDriver.Event event = applicationDriver.getEvent(stored);
			if (event != null) return new AbstractAlarm(stored, event);
		}
		applicationDriver.deleteAlert(stored.id);
		return null;
	}

	/** The fired alerts that are not dismissed, in the order the user chose. */
	private List<AbstractAlarm> getActiveAlarms(DeviceCalendarDriver deviceDriver, ApplicationCalendarDriver applicationDriver) {
		List<AbstractAlarm> result = new ArrayList<AbstractAlarm>();
		for (ApplicationCalendarDriver.Alarm stored : applicationDriver.getAlerts()) {
			if (stored.state != ApplicationCalendarDriver.Alarm.STATE_FIRED) continue;
			AbstractAlarm alarm = toAbstractAlarm(deviceDriver, applicationDriver, stored);
			if (alarm != null) result.add(alarm);
		}
		// Sorted by original alarm time, ascending unless the descending mode is chosen.
		final boolean descending = "by-original-alarm-time-descending".equals(ApplicationPreferences.getString("sort-active-alerts-mode", ApplicationPreferences.SORT_ACTIVE_ALERTS_MODE_DEFAULT));
		Collections.sort(result, new Comparator<AbstractAlarm>() {
			@Override
			public int compare(AbstractAlarm a, AbstractAlarm b) {
				return descending ? Long.compare(b.originalAlarm, a.originalAlarm) : Long.compare(a.originalAlarm, b.originalAlarm);
			}
		});
		return result;
	}

	/** Whether an event going on now holds the text that the setting under key names. */
	private static boolean isDisabledByActiveEvents(DeviceCalendarDriver deviceDriver, ApplicationCalendarDriver applicationDriver, String key, String defaultValue, long now) {
		// The whole active-events feature is gated by one global setting; when it is off, no
		// modifier applies.
		if (! ApplicationPreferences.getBoolean("enable-settings-that-depends-of-active-events", ApplicationPreferences.ENABLE_SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_DEFAULT)) return false;
		String modifier = ApplicationPreferences.getString(key, defaultValue);
		if (StringUtilities.isNullOrEmpty(modifier)) return false;
		modifier = modifier.toLowerCase();
		// The provider query is bounded by now on both ends, and the loop re-checks that each
		// event actually spans now (begin inclusive, end exclusive).
		for (AbstractAlarm event : SettingsThatDependsOfActiveEventsService.getActiveEvents(applicationDriver, deviceDriver, now, now)) {
			// A case-insensitive substring test on title or description. Example: the modifier
			// "Meeting" matches a current event titled "Team meeting".
			if ((event.begin <= now) && (event.end > now) && (((event.title != null) && event.title.toLowerCase().contains(modifier)) || ((event.description != null) && event.description.toLowerCase().contains(modifier)))) return true;
		}
		return false;
	}

	private static boolean inDontDisturbPeriod(ApplicationPreferences.Calendar preferences, long now) {
		return preferences.areDontDisturbPeriodsEnabled() && preferences.getDontDisturbPeriods().inRange(now);
	}

	private static boolean areAlertsSilenced(long now) {
		// Stores the time until which all alerts stay quiet; any value not after now has no
		// effect.
		return ApplicationPreferences.getLong("silent-all-alerts-until", 0L) > now;
	}

	/** The vibration for a new alert, or null when it must not vibrate. */
	private long[] getVibrationPattern(DeviceCalendarDriver deviceDriver, ApplicationCalendarDriver applicationDriver, AbstractAlarm alarm, long now) {
		ApplicationPreferences.Calendar preferences = ApplicationPreferences.Calendar.getInstance(alarm.calendarId);
		// Checks run from the global silence and the device's vibrator, through the calendar's own
		// vibration choice and its do-not-disturb period, to the active-events modifier; any one
		// returns null.
		if (areAlertsSilenced(now) || ! ApplicationPreferences.Vibrator.hasVibrator() || ! preferences.shouldVibrate(alarm)) return null;
		if (inDontDisturbPeriod(preferences, now) && preferences.isNotificationVibrationDisabledDisabledWhileInDontDisturbPeriod()) return null;
		if (isDisabledByActiveEvents(deviceDriver, applicationDriver, ApplicationPreferences.DISABLE_NOTIFICATION_PHONE_VIBRATION_DEPENDING_OF_ACTIVE_EVENTS_KEY, ApplicationPreferences.DISABLE_NOTIFICATION_PHONE_VIBRATION_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT, now)) return null;
		return preferences.getPlayableVibrationPattern();
	}

	/** Whether a new alert may sound, after every rule that silences it. */
	private boolean canPlaySound(DeviceCalendarDriver deviceDriver, ApplicationCalendarDriver applicationDriver, ApplicationPreferences.Calendar preferences, AbstractAlarm alarm, long now, boolean screenOn) {
		if (areAlertsSilenced(now) || alarm.silenced) return false;
		int maxRepeats = preferences.getMaxNumberOfConsequtiveRepeats();
		// A max of 0 or less means no limit. Example: with a max of 3, an alert on its third
		// repeat (repeats == 3) no longer sounds.
		if ((maxRepeats > 0) && (alarm.repeats >= maxRepeats)) return false;
		if (inDontDisturbPeriod(preferences, now) && preferences.isNotificationSoundDisabledDisabledWhileInDontDisturbPeriod()) return false;
		if (ApplicationPreferences.getBoolean("delay-alarms-while-in-call", ApplicationPreferences.DELAY_ALARMS_WHILE_IN_CALL_DEFAULT) && PhoneCallStateChangedReceiver.inCall(this)) return false;
		if (preferences.isDontPlayingSoundsWhileInAirplaneMode() && AirplaneModeChangedReceiver.isAirplaneModeActive(this)) return false;
		if (ApplicationPreferences.getBoolean("do-not-play-sounds-if-screen-is-on", ApplicationPreferences.DO_NOT_PLAY_SOUNDS_IF_SCREEN_IS_ON_DEFAULT) && screenOn) return false;
		// When the system volume is used, the current sound profile must allow sounds unless the
		// calendar is set to play even when silenced.
		if (preferences.isUsingSystemVolume() && ! preferences.isCurrentProfilePlayingSounds() && ! preferences.isPlayingSoundEventIfSilenced()) return false;
		return ! isDisabledByActiveEvents(deviceDriver, applicationDriver, ApplicationPreferences.DISABLE_NOTIFICATION_SOUND_DEPENDING_OF_ACTIVE_EVENTS_KEY, ApplicationPreferences.DISABLE_NOTIFICATION_SOUND_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT, now);
	}

	/** Plays the sound or speaks the text of a new alert, with its vibration; true when a sound was started. */
	private boolean play(DeviceCalendarDriver deviceDriver, ApplicationCalendarDriver applicationDriver, AbstractAlarm alarm, long[] vibrationPattern, long now, boolean screenOn, boolean screenIsSetOnByTheApp) {
		ApplicationPreferences.Calendar preferences = ApplicationPreferences.Calendar.getInstance(alarm.calendarId);
		// A volume of -1 is passed to MediaPlayerService when the system volume is used instead of
		// the calendar's own.
		int volume = preferences.isUsingSystemVolume() ? -1 : preferences.getVolume();
		if (canPlaySound(deviceDriver, applicationDriver, preferences, alarm, now, screenOn)) {
			// Speech mode speaks the calendar's text for the alert instead of playing a sound.
			if ("speech".equals(preferences.getAlertMode())) {
				MediaPlayerService.play(this, preferences.getSpeechText(alarm), preferences.getStreamType(), volume, vibrationPattern, preferences.getVibrationRepeats(), screenIsSetOnByTheApp);
				return true;
			}
			String sound = preferences.getSound(alarm);
			// A null sound falls through to vibration only and reports no sound started.
			if (sound != null) {
				MediaPlayerService.play(this, Uri.parse(sound), preferences.getSoundRepeats(), preferences.getSoundRepeatsPause(), preferences.getStreamType(), volume, vibrationPattern, preferences.getVibrationRepeats(), screenIsSetOnByTheApp);
				return true;
			}
		}
		// The vibration still runs alone when sound is blocked or missing, since
		// getVibrationPattern applies its own, separate rules.
		if (vibrationPattern != null) MediaPlayerService.play(this, vibrationPattern);
		return false;
	}

	private void showAlarmsScreen(List<AbstractAlarm> firedAlarms, List<AbstractAlarm> activeAlarms, boolean screenOn, boolean setScreenOn) {
		// Nothing is shown without active alerts, or when full-screen alerts are off.
		if (activeAlarms.isEmpty() || ! ApplicationPreferences.getBoolean("show-full-screen-alerts", ApplicationPreferences.SHOW_FULL_SCREEN_ALERTS_DEFAULT)) return;
		if (screenOn && ApplicationPreferences.getBoolean("do-not-disturb-if-screen-is-on", ApplicationPreferences.DO_NOT_DISTURB_IF_SCREEN_IS_ON_DEFAULT)) return;
		if (ApplicationPreferences.getBoolean("dont-show-popups-for-silenced-alerts", ApplicationPreferences.DONT_SHOW_POPUPS_FOR_SILENCED_ALERTS_DEFAULT)) {
			boolean loud = false;
			// The screen is shown if at least one newly fired alert is not silenced.
			for (AbstractAlarm alarm : firedAlarms) loud |= ! alarm.silenced;
			if (! loud) return;
		}
		// The active list is copied before being passed on.
		ShowAlarmsActivity.show(this, new ArrayList<AbstractAlarm>(activeAlarms), false, setScreenOn,
				ApplicationPreferences.getString("notification-screen-orientation", ApplicationPreferences.NOTIFICATION_SCREEN_ORIENTATION_DEFAULT));
	}

	private PendingIntent getAlertAction(AbstractAlarm alarm, String action) {
		Intent intent = new Intent(this, AlertActionReceiverActivity.class).setAction(action).putExtra(AlertActionReceiverActivity.EXTRA_ALARM, alarm)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse("alert:" + alarm.id + "/" + action));
		// The request code is the alert id cut to int, the same cut used for the notification id.
		return PendingIntent.getActivity(this, (int) alarm.id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private NotificationCompat.Action getAction(int icon, int title, PendingIntent intent) {
		String style = ApplicationPreferences.getString("notification-action-buttons-style", ApplicationPreferences.NOTIFICATION_ACTION_BUTTONS_STYLE_DEFAULT);
		// The text style drops the icon by passing 0; the icon style drops the label with an empty
		// title; any other style keeps both.
		return new NotificationCompat.Action(ApplicationPreferences.ACTION_BUTTONS_STYLE_TEXT.equals(style) ? 0 : icon,
				ApplicationPreferences.ACTION_BUTTONS_STYLE_ICON.equals(style) ? "" : getString(title), intent);
	}

	/** One notification for each active alert; those no longer active are removed. */
	private void notify(List<AbstractAlarm> activeAlarms, List<AbstractAlarm> firedAlarms, boolean soundPlayed, DeviceCalendarDriver deviceDriver, ApplicationCalendarDriver applicationDriver, long now) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		boolean group = ApplicationPreferences.getBoolean("group-notifications", ApplicationPreferences.GROUP_NOTIFICATIONS_DEFAULT);
		Set<Integer> posted = new HashSet<Integer>();
		Set<Long> fired = new HashSet<Long>();
		// Ids fired in this run; only these get a fresh notification with sound-related actions.
		for (AbstractAlarm alarm : firedAlarms) fired.add(alarm.id);
		boolean ledDisabled = isDisabledByActiveEvents(deviceDriver, applicationDriver, ApplicationPreferences.DISABLE_NOTIFICATION_LED_DEPENDING_OF_ACTIVE_EVENTS_KEY, ApplicationPreferences.DISABLE_NOTIFICATION_LED_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT, now);
		Map<Integer, Notification> shown = new HashMap<Integer, Notification>();
		for (StatusBarNotification notification : manager.getActiveNotifications())
			if (ALERT_NOTIFICATION_TAG.equals(notification.getTag())) shown.put(notification.getId(), notification.getNotification());
		List<String> titles = new ArrayList<String>();
		for (AbstractAlarm alarm : activeAlarms) {
			ApplicationPreferences.Calendar preferences = ApplicationPreferences.Calendar.getInstance(alarm.calendarId);
			String title = StringUtilities.isNullOrEmpty(alarm.title) ? getString(R.string.no_title) : alarm.title;
			titles.add(title);
			// Notification ids are alert ids cut to int; every active alert is marked as posted
			// even when its notification is kept unchanged.
			posted.add((int) alarm.id);
			// A notification that is still right (the alert was not fired again and keeps its
			// silenced state) stays as it is, with its stop-sound action.
			Notification current = shown.get((int) alarm.id);
			if (! fired.contains(alarm.id) && (current != null) && (current.extras.getBoolean(EXTRA_SILENCED) == alarm.silenced)) continue;
			// The silenced flag is saved inside the notification for the comparison on later runs.
			Bundle extras = new Bundle();
			extras.putBoolean(EXTRA_SILENCED, alarm.silenced);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ALERTS_NOTIFICATION_CHANNEL)
					.setSmallIcon(R.drawable.ic_alarm)
					.setContentTitle(title)
					.setContentText(alarm.allDay ? MainActivity.getAllDayEventText(this, alarm.begin, alarm.end) : MainActivity.getEventBeginText(this, alarm.begin))
					.setWhen(alarm.originalAlarm)
					.setShowWhen(true)
					.setColor(alarm.color)
					.setOnlyAlertOnce(true)
					.setCategory(NotificationCompat.CATEGORY_REMINDER)
					.addExtras(extras)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setContentIntent(PendingIntent.getActivity(this, (int) alarm.id, new Intent(this, ShowAlarmsActivity.class).putExtra(ShowAlarmsActivity.EXTRA_ALARM, alarm)
							.setData(Uri.parse("alert:" + alarm.id)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
					.setDeleteIntent(getAlertAction(alarm, AlertActionReceiverActivity.ACTION_DELETE_NOTIFICATION))
					.addAction(getAction(R.drawable.ic_action_dismiss, R.string.dismiss_alert, getAlertAction(alarm, AlertActionReceiverActivity.ACTION_DISMISS_ALERT)))
					.addAction(getAction(R.drawable.ic_action_snooze, R.string.snooze_alert, getAlertAction(alarm, AlertActionReceiverActivity.ACTION_SNOOZE_ALERT)));
			if (ShowAlarmsActivity.canSilenceAlerts(this)) {
				builder.addAction(alarm.silenced ? getAction(R.drawable.ic_action_unsilence, R.string.unsilence_alert, getAlertAction(alarm, AlertActionReceiverActivity.ACTION_UNSILENCE_ALERT))
						: getAction(R.drawable.ic_action_silence, R.string.silence_alert, getAlertAction(alarm, AlertActionReceiverActivity.ACTION_SILENCE_ALERT)));
			}
			// The stop-sound button appears only on alerts fired in this run, and only when a
			// sound actually started.
			if (soundPlayed && fired.contains(alarm.id)) {
				builder.addAction(getAction(R.drawable.ic_silence_alarm, R.string.stop_sound, PendingIntent.getBroadcast(this, (int) alarm.id,
						new Intent(this, NotificationsDispatcher.class).setAction(NotificationsDispatcher.ACTION_STOP_MEDIA_PLAYBACK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
			}
			if (ApplicationPreferences.getBoolean("hide-notifications-from-lockscreen", ApplicationPreferences.HIDE_NOTIFICATIONS_FROM_LOCKSCREEN_DEFAULT))
				builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
			// The LED is set unless an active event disables it, the calendar hides it for this
			// alert, or a do-not-disturb period with LED disabling is in force.
			if (! ledDisabled && preferences.isShowingLed(alarm) && ! (inDontDisturbPeriod(preferences, now) && preferences.isNotificationLedDisabledDisabledWhileInDontDisturbPeriod()))
				preferences.setLedColor(builder);
			if (group) builder.setGroup(ALERTS_GROUP);
			manager.notify(ALERT_NOTIFICATION_TAG, (int) alarm.id, builder.build());
		}
		// The summary is posted only when grouping, and it lists every active title joined by
		// commas.
		if (group && ! activeAlarms.isEmpty()) {
			manager.notify(ALERT_NOTIFICATION_TAG, ALERTS_SUMMARY_NOTIFICATION_ID, new NotificationCompat.Builder(this, ALERTS_NOTIFICATION_CHANNEL)
					.setSmallIcon(R.drawable.ic_alarm).setContentTitle(getString(R.string.app_name)).setContentText(StringUtilities.join(titles, ", "))
					.setGroup(ALERTS_GROUP).setGroupSummary(true).setOnlyAlertOnce(true).build());
			// Marking the summary as posted stops the loop below from cancelling it.
			posted.add(ALERTS_SUMMARY_NOTIFICATION_ID);
		}
		// Cancels every tagged notification not reposted or kept in this call: dismissed alerts,
		// and the summary once grouping is off or no alert is active.
		for (Integer id : shown.keySet()) if (! posted.contains(id)) manager.cancel(ALERT_NOTIFICATION_TAG, id);
	}

	/** Arms the next run at the first coming alert time: a reminder, a custom all-day alert, an app event, a snooze or a repeat; at the latest a day on. */
	private void scheduleNextRun(DeviceCalendarDriver deviceDriver, ApplicationCalendarDriver applicationDriver, long time) {
		// Starting from limit ensures the service runs again within one day, even when nothing is
		// scheduled.
		long limit = time + DAY, next = limit;
		// Searching from time + 1 leaves out alarms at exactly time, which this run has already
		// handled.
		for (DeviceCalendarDriver.Reminder reminder : deviceDriver.getReminders(-1, time + 1, limit))
			if (! isAllDayStockAlertDisabled(reminder) && ApplicationPreferences.Calendar.getInstance(reminder.calendar.id).areNotificationsEnabled()) next = Math.min(next, reminder.alarm);
		for (DeviceCalendarDriver.Calendar calendar : deviceDriver.getCalendars()) {
			ApplicationPreferences.Calendar preferences = ApplicationPreferences.Calendar.getInstance(calendar.id);
			if (preferences.areCustomManagementForAllDayEventsEnabled() && preferences.areNotificationsEnabled()) {
				// The range is widened as in getDueAlarms, and only custom alert times strictly
				// after time count.
				for (DeviceCalendarDriver.EventInstance instance : deviceDriver.getAllDayEventInstancesFromCalendarInPeriod(calendar.id, time, limit + (preferences.getCustomAlertsForAllDayEventsDaysBefore() + 1) * DAY)) {
					long alarmTime = getCustomAllDayAlarm(preferences, instance);
					if (alarmTime > time) next = Math.min(next, alarmTime);
				}
			}
		}
		for (ApplicationCalendarDriver.Event event : applicationDriver.getEvents(time + 1, limit, true)) {
			ApplicationCalendarDriver.EventInstance instance = event.getFirstInstanceByAlarm(time + 1);
			if (instance != null) next = Math.min(next, instance.alarm);
		}
		// Every record with a pending snooze or repeat after time can bring the next run earlier.
		for (ApplicationCalendarDriver.Alarm stored : applicationDriver.getAlerts())
			if (stored.nextAlarm > time) next = Math.min(next, stored.nextAlarm);
		LogUtilities.show(this, String.format("Next alarms check at %s", DateTimeUtilities.getStringDateTime(this, 0, next, true, 0)));
		// Cancelling first leaves only one pending run for this action.
		EnhancedAlarmsReceiver.cancel(this, ACTION_RECEIVE_CALENDAR_ALARMS);
		EnhancedAlarmsReceiver.scheduleAtTime(this, ACTION_RECEIVE_CALENDAR_ALARMS, null, next);
	}
}

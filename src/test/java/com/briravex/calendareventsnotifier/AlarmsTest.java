/*
 * Tests how reminders become alert notifications, the alert screen and sound, through AppTest's
 * helpers and the device package. Each test starts the app from a calendar text and fires a
 * reminder with device.remind. It then taps notification actions, clicks screen buttons or moves
 * the clock with advanceTo, and settles pending work. Results are read from the notifications that
 * carry actions (alerts) and from service starts (soundSince). A test notes the count of service
 * starts before a step and judges sound only by the starts added after it.
 */
package com.briravex.calendareventsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashSet;
import java.util.Set;

import device.CalendarFile;

public class AlarmsTest extends AppTest {
	/**
	 * One record per line with fields split by '|': a calendar, an event in it, and a reminder.
	 * Several tests append more event and reminder lines, and device.calendar.reminders returns
	 * them in file order.
	 */
	private static final String MEETING = "calendar|Work|alex@example.com|#1E88E5\nevent|Work|Team meeting|+12m|+1h12m\nreminder|10\n";

	/**
	 * The first reminder loaded, which is the meeting's in every test whose calendar text begins
	 * with MEETING.
	 */
	private CalendarFile.Reminder reminder() {
		return device.calendar.reminders.get(0);
	}

	/**
	 * Id of the first calendar the device driver reports, used as the key for per-calendar
	 * preferences.
	 */
	private long calendarId() {
		return new DeviceCalendarDriver(device.application).getCalendars().get(0).id;
	}

	@Test
	public void aReminderNotifiesShowsTheAlertScreenAndPlaysTheSound() throws Exception {
		start(MEETING);
		// Counted before the reminder, so soundSince sees only the starts the reminder causes.
		int starts = device.serviceStarts.size();
		device.remind(reminder());
		assertEquals(1, alerts().size());
		assertEquals("Team meeting", title(alerts().get(0)));
		// Started activities are read in order until the alert screen's intent turns up; other
		// activities started on the way are skipped.
		Intent screen = shadowOf(device.application).getNextStartedActivity();
		while (screen != null && (screen.getComponent() == null || ! screen.getComponent().getClassName().equals(ShowAlarmsActivity.class.getName())))
			screen = shadowOf(device.application).getNextStartedActivity();
		assertNotNull(screen);
		assertTrue(soundSince(starts));
	}

	@Test
	public void aSnoozedAlertAlertsAgainWhenItsTimeComes() throws Exception {
		start(MEETING);
		device.remind(reminder());
		tap(alerts().get(0), device.application.getString(R.string.snooze_alert));
		// Picks the snooze dialog's first row. The checks that follow expect no alert four minutes
		// later and one alert again six minutes later.
		pickInDialog(0);
		assertEquals(0, alerts().size());
		// advanceTo takes an absolute time, so now() plus an offset moves the clock forward from
		// the current moment.
		device.advanceTo(now() + 4 * 60000L);
		assertEquals(0, alerts().size());
		int starts = device.serviceStarts.size();
		device.advanceTo(now() + 2 * 60000L);
		assertEquals(1, alerts().size());
		assertTrue(soundSince(starts));
	}

	@Test
	public void dismissingAnAlertRemovesItsNotification() throws Exception {
		start(MEETING);
		device.remind(reminder());
		tap(alerts().get(0), device.application.getString(R.string.dismiss_alert));
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.settle();
		assertEquals(0, alerts().size());
		// An hour later there is still no alert, so the dismissed reminder is not raised again.
		device.advanceTo(now() + 60 * 60000L);
		assertEquals(0, alerts().size());
	}

	@Test
	public void aCalendarWithNotificationsOffGivesNoAlert() throws Exception {
		start(MEETING);
		// Notifications are turned off for the calendar after the app has started, and the
		// reminder must give neither a notification nor a sound.
		ApplicationPreferences.Calendar.getInstance(calendarId()).setNotificationsEnabled(false);
		int starts = device.serviceStarts.size();
		device.remind(reminder());
		assertEquals(0, alerts().size());
		assertFalse(soundSince(starts));
	}

	@Test
	public void anActiveAlertRepeatsUntilItsRepeatsEnd() throws Exception {
		start(MEETING);
		device.remind(reminder());
		int starts = device.serviceStarts.size();
		// Six minutes on, a sound start is expected from a repeat, as the message's five-minute
		// interval implies.
		device.advanceTo(now() + 6 * 60000L);
		assertTrue("repeats every five minutes", soundSince(starts));
		// Once repeats end at the event's begin, moving past begin and then 30 minutes further
		// brings no sound, while the alert itself stays.
		ApplicationPreferences.Calendar.getInstance(calendarId()).setRepeatUntil("repeat-ends-when-event-begins");
		device.advanceTo(reminder().begin + 60000L);
		starts = device.serviceStarts.size();
		device.advanceTo(now() + 30 * 60000L);
		assertFalse("no repeat once the event has begun", soundSince(starts));
		assertEquals(1, alerts().size());
	}

	@Test
	public void silenceAllAndDoNotDisturbPeriodsKeepTheAlertQuiet() throws Exception {
		// A second event with its own reminder provides reminders.get(1), used below under the
		// do-not-disturb period.
		start(MEETING + "event|Work|Review|+40m|+1h\nreminder|5\n");
		// Silences every alert for 30 minutes: the reminder still posts its notification but
		// starts no sound.
		ApplicationPreferences.putLong("silent-all-alerts-until", now() + 30 * 60000L);
		int starts = device.serviceStarts.size();
		device.remind(reminder());
		assertEquals(1, alerts().size());
		assertFalse(soundSince(starts));

		ApplicationPreferences.Calendar calendar = ApplicationPreferences.Calendar.getInstance(calendarId());
		calendar.setDontDisturbPeriodsEnabled(true);
		ApplicationPreferences.Calendar.DontDisturbPeriod period = calendar.getDontDisturbPeriods().add(ApplicationPreferences.Calendar.DontDisturbPeriodRepeated.class.getName());
		// A repeated period on every week day, from 0 to 86399999 ms (one millisecond short of 24
		// hours), covers the whole day whatever the clock shows.
		calendar.getDontDisturbPeriods().update(period, ApplicationPreferences.WEEK_DAYS_VALUES, 0, 24L * 60L * 60000L - 1);
		starts = device.serviceStarts.size();
		device.remind(device.calendar.reminders.get(1));
		// Two alerts: the first one, still active, and the review's.
		assertEquals(2, alerts().size());
		assertFalse(soundSince(starts));
	}

	/**
	 * Treats each scheduled trigger as elapsed-realtime and turns it into wall-clock time with the
	 * offset now() minus elapsedRealtime(). Returns the earliest, or Long.MAX_VALUE when nothing
	 * is scheduled.
	 */
	private long wallClockOfNextAlarm() {
		org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) device.application.getSystemService(android.content.Context.ALARM_SERVICE));
		long next = Long.MAX_VALUE;
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) next = Math.min(next, now() + alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime());
		return next;
	}

	@Test
	public void aBootAndATimeZoneChangePlanTheNextAlertAgain() throws Exception {
		start(MEETING);
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED }) {
			// Clearing the alarms first means the check can only pass on an alarm the broadcast
			// itself planned, not one left over from start.
			shadowOf((android.app.AlarmManager) device.application.getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms().clear();
			device.application.sendBroadcast(new Intent(action));
			device.settle();
			// The planned alarm must be within one second of the reminder's alarm time.
			assertEquals(action, reminder().alarmTime, wallClockOfNextAlarm(), 1000L);
		}
	}

	@Test
	public void theAlertScreenDismissesAndTheNotificationStopsTheSound() throws Exception {
		start(MEETING);
		device.remind(reminder());
		Notification notification = alerts().get(0);
		boolean stopped = false;
		for (Notification.Action action : notification.actions) {
			if (! device.application.getString(R.string.stop_sound).equals(String.valueOf(action.title))) continue;
			while (shadowOf(device.application).getNextStoppedService() != null) continue;
			action.actionIntent.send();
			device.settle();
			Intent stop = shadowOf(device.application).getNextStoppedService();
			// Only a stop of MediaPlayerService counts as the sound being stopped.
			stopped = (stop != null) && MediaPlayerService.class.getName().equals(stop.getComponent().getClassName());
		}
		assertTrue(stopped);
		// Finds the alert screen the reminder opened among the started activities; its dismiss
		// button and the confirmation must clear the notification.
		ShowAlarmsActivity screen = opened(ShowAlarmsActivity.class);
		click(screen, R.id.dismiss_alarm);
		accept();
		assertEquals(0, alerts().size());
	}

	@Test
	public void theAlertScreenKeepsItsAlertsWhenCreatedAgain() throws Exception {
		// Three events in one calendar whose times and reminders are written alike.
		start(MEETING + "event|Work|Review|+12m|+1h\nreminder|10\nevent|Work|Lunch|+12m|+1h\nreminder|10\n");
		device.remind(reminder());
		// The controller is kept because it follows the activity when it is created again after
		// the layout change below.
		ActivityController<ShowAlarmsActivity> screen = openedController(ShowAlarmsActivity.class);
		String snoozed = ((TextView) screen.get().findViewById(R.id.title)).getText().toString();
		click(screen.get(), R.id.snooze_alarm);
		pickInDialog(0);
		// Chooses the layout inversion directly as a context menu item; by the test's name, the
		// screen must keep its alerts afterwards.
		screen.get().onContextItemSelected(new RoboMenuItem(R.id.invert_elements_layout));
		device.settle();
		Set<String> shown = new HashSet<>();
		click(screen.get(), R.id.show_first_alarm);
		// Three steps from the first alert, moving to the next after each. The set holds distinct
		// titles: two are expected, and the snoozed one must not be among them.
		for (int i = 0; i < 3; i++, click(screen.get(), R.id.show_next_alarm)) shown.add(((TextView) screen.get().findViewById(R.id.title)).getText().toString());
		assertEquals(2, shown.size());
		assertFalse(shown.contains(snoozed));
	}

	@Test
	public void theAlertScreenActsOnTheAlertItShowsWhenAnEarlierOneIsDismissedElsewhere() throws Exception {
		start(MEETING + "event|Work|Review|+12m|+1h\nreminder|10\nevent|Work|Lunch|+12m|+1h\nreminder|10\n");
		device.remind(reminder());
		ShowAlarmsActivity screen = opened(ShowAlarmsActivity.class);
		click(screen, R.id.show_first_alarm);
		String first = ((TextView) screen.findViewById(R.id.title)).getText().toString();
		click(screen, R.id.show_next_alarm);
		String shown = ((TextView) screen.findViewById(R.id.title)).getText().toString();
		// The first alert is dismissed through its own notification while the screen shows the
		// second; accept confirms it.
		for (Notification alert : alerts()) if (first.equals(title(alert))) tap(alert, device.application.getString(R.string.dismiss_alert));
		accept();
		// The screen's dismiss must act on the alert it shows, so the alert left over must have a
		// different title.
		click(screen, R.id.dismiss_alarm);
		accept();
		assertEquals(1, alerts().size());
		assertFalse(shown.equals(title(alerts().get(0))));
	}

	@Test
	public void anAlertDismissedAsSimilarIsNotFiredAgain() throws Exception {
		start("calendar|Work|alex@example.com|#1E88E5\nevent|Work|Team meeting|+40m|+1h40m\nreminder|30\nreminder|10\n");
		// With similar alerts dismissed automatically, the event's second reminder must leave one
		// notification and one stored alert.
		ApplicationPreferences.putBoolean("automatically-dismiss-similar-alerts", true);
		device.remind(reminder());
		device.remind(device.calendar.reminders.get(1));
		assertEquals(1, alerts().size());
		assertEquals(1, new ApplicationCalendarDriver(device.application).getAlerts().size());
	}

	@Test
	public void aCallOrAirplaneModeKeepsTheAlertQuiet() throws Exception {
		start(MEETING + "event|Work|Review|+40m|+1h\nreminder|5\n");
		ApplicationPreferences.putBoolean("delay-alarms-while-in-call", true);
		// An off-hook phone state with delaying in calls turned on: the reminder notifies but
		// starts no sound.
		device.application.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(android.telephony.TelephonyManager.EXTRA_STATE, android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK));
		device.settle();
		int starts = device.serviceStarts.size();
		device.remind(reminder());
		assertEquals(1, alerts().size());
		assertFalse(soundSince(starts));

		// Back to idle, then airplane mode is switched on with this calendar's sounds off in
		// airplane mode, so the second reminder is silent too.
		device.application.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(android.telephony.TelephonyManager.EXTRA_STATE, android.telephony.TelephonyManager.EXTRA_STATE_IDLE));
		ApplicationPreferences.Calendar.getInstance(calendarId()).setDontPlaySoundsWhileInAirplaneMode(true);
		device.application.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		device.settle();
		assertTrue(AirplaneModeChangedReceiver.isAirplaneModeActive(device.application));
		starts = device.serviceStarts.size();
		device.remind(device.calendar.reminders.get(1));
		assertEquals(2, alerts().size());
		assertFalse(soundSince(starts));
	}

	@Test
	public void anEventGoingOnThatNamesTheModifierKeepsTheAlertQuiet() throws Exception {
		// Adds an event whose title contains the word set below as the modifier. By the test's
		// name it is going on at start, and the reminder must make no sound.
		start(MEETING + "event|Work|Quiet hours|-1h|+2h\n");
		ApplicationPreferences.putBoolean("enable-settings-that-depends-of-active-events", true);
		ApplicationPreferences.putString(ApplicationPreferences.DISABLE_NOTIFICATION_SOUND_DEPENDING_OF_ACTIVE_EVENTS_KEY, "quiet");
		int starts = device.serviceStarts.size();
		device.remind(reminder());
		assertEquals(1, alerts().size());
		assertFalse(soundSince(starts));
	}

	@Test
	public void aWatchDismissesAnAlertAndSendsItsReports() throws Exception {
		start(MEETING);
		device.remind(reminder());
		// Id of the stored alert, sent in the message's data as alarm-id=<id>.
		long id = new ApplicationCalendarDriver(device.application).getAlerts().get(0).id;
		device.application.startService(new Intent(com.google.android.gms.wearable.WearableListenerService.ACTION_MESSAGE_RECEIVED, android.net.Uri.parse("wear://watch/dismiss-alarm"))
				.setClass(device.application, WearableService.class).putExtra("data", ("alarm-id=" + id).getBytes()));
		device.settle();
		assertEquals(0, alerts().size());

		// The data is form-encoded: %0A becomes a line break and + a space, as the expected stack
		// trace on the report screen shows.
		device.application.startService(new Intent(com.google.android.gms.wearable.WearableListenerService.ACTION_MESSAGE_RECEIVED, android.net.Uri.parse("wear://watch/send-log-report"))
				.setClass(device.application, WearableService.class).putExtra("data", "version=2.1&stack-trace=Error%0Aat+line+1".getBytes()));
		device.settle();
		ShowExceptionReportActivity report = opened(ShowExceptionReportActivity.class);
		assertEquals("2.1", ((android.widget.EditText) report.findViewById(R.id.version)).getText().toString());
		assertEquals("Error\nat line 1", ((android.widget.EditText) report.findViewById(R.id.stack_trace)).getText().toString());
	}
}

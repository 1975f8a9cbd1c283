package com.briravex.calendareventsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;

import device.CalendarFile;

public class AlarmsTest extends AppTest {
	private static final String MEETING = "calendar|Work|alex@example.com|#1E88E5\nevent|Work|Team meeting|+12m|+1h12m\nreminder|10\n";

	private CalendarFile.Reminder reminder() {
		return device.calendar.reminders.get(0);
	}

	private long calendarId() {
		return new DeviceCalendarDriver(device.application).getCalendars().get(0).id;
	}

	@Test
	public void aReminderNotifiesShowsTheAlertScreenAndPlaysTheSound() throws Exception {
		start(MEETING);
		int starts = device.serviceStarts.size();
		device.remind(reminder());
		assertEquals(1, alerts().size());
		assertEquals("Team meeting", title(alerts().get(0)));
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
		pickInDialog(0);
		assertEquals(0, alerts().size());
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
		device.advanceTo(now() + 60 * 60000L);
		assertEquals(0, alerts().size());
	}

	@Test
	public void aCalendarWithNotificationsOffGivesNoAlert() throws Exception {
		start(MEETING);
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
		device.advanceTo(now() + 6 * 60000L);
		assertTrue("repeats every five minutes", soundSince(starts));
		ApplicationPreferences.Calendar.getInstance(calendarId()).setRepeatUntil("repeat-ends-when-event-begins");
		device.advanceTo(reminder().begin + 60000L);
		starts = device.serviceStarts.size();
		device.advanceTo(now() + 30 * 60000L);
		assertFalse("no repeat once the event has begun", soundSince(starts));
		assertEquals(1, alerts().size());
	}

	@Test
	public void silenceAllAndDoNotDisturbPeriodsKeepTheAlertQuiet() throws Exception {
		start(MEETING + "event|Work|Review|+40m|+1h\nreminder|5\n");
		ApplicationPreferences.putLong("silent-all-alerts-until", now() + 30 * 60000L);
		int starts = device.serviceStarts.size();
		device.remind(reminder());
		assertEquals(1, alerts().size());
		assertFalse(soundSince(starts));

		ApplicationPreferences.Calendar calendar = ApplicationPreferences.Calendar.getInstance(calendarId());
		calendar.setDontDisturbPeriodsEnabled(true);
		ApplicationPreferences.Calendar.DontDisturbPeriod period = calendar.getDontDisturbPeriods().add(ApplicationPreferences.Calendar.DontDisturbPeriodRepeated.class.getName());
		calendar.getDontDisturbPeriods().update(period, ApplicationPreferences.WEEK_DAYS_VALUES, 0, 24L * 60L * 60000L - 1);
		starts = device.serviceStarts.size();
		device.remind(device.calendar.reminders.get(1));
		assertEquals(2, alerts().size());
		assertFalse(soundSince(starts));
	}
}

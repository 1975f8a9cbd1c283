/*
 * Checks preference defaults, do-not-disturb periods, spoken text, vibration under the system
 * interruption filter, and how a calendar's settings fall back to the default calendar with id -1.
 * The alarm helper builds an AbstractAlarm from a hand-written Parcel, so no stored event is
 * needed.
 */
package com.briravex.calendareventsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPreferencesTest {
	@Test
	public void initializeLoadsTheDefaults() {
		// 300000 ms is five minutes.
		assertEquals(300000L, ApplicationPreferences.CALENDAR_NOTIFICATION_REPEAT_INTERVAL_DEFAULT);
		assertEquals("play-sound", ApplicationPreferences.CALENDAR_NOTIFICATION_ALERT_MODE_DEFAULT);
		assertTrue(ApplicationPreferences.CALENDAR_NOTIFICATIONS_ENABLED_DEFAULT);
		// Expects 4.4 under settings-version with zero tolerance; the 0f default is what a missing
		// value would read as.
		assertEquals(4.4f, ApplicationPreferences.getPreferences().getFloat("settings-version", 0f), 0f);
	}

	@Test
	public void aDoNotDisturbPeriodCoversItsDaysAndHours() {
		ApplicationPreferences.Calendar calendar = ApplicationPreferences.Calendar.getInstance(3);
		ApplicationPreferences.Calendar.DontDisturbPeriod night = calendar.getDontDisturbPeriods().add(ApplicationPreferences.Calendar.DontDisturbPeriodRepeated.class.getName());
		// A Monday period from 22:00 to 06:00, whose end is earlier than its start, so it runs
		// past midnight. 23:00 that Monday and 05:00 the next morning fall inside. 05:00 on the
		// Monday, before the period begins, and 23:00 on the Tuesday fall outside.
		calendar.getDontDisturbPeriods().update(night, new String[] { "monday" }, 22 * HOUR, 6 * HOUR);
		assertTrue(calendar.getDontDisturbPeriods().inRange(at(2026, 12, 14, 23)));
		assertTrue("runs on into tuesday", calendar.getDontDisturbPeriods().inRange(at(2026, 12, 15, 5)));
		assertFalse(calendar.getDontDisturbPeriods().inRange(at(2026, 12, 14, 5)));
		assertFalse(calendar.getDontDisturbPeriods().inRange(at(2026, 12, 15, 23)));
	}

	@Test
	public void theSpokenEndIsWordedFromTheEndDate() throws Exception {
		ApplicationPreferences.Calendar calendar = ApplicationPreferences.Calendar.getInstance(-1);
		// The speech template is only this placeholder, so the spoken text begins with whatever
		// the placeholder expands to.
		calendar.setSpeechTextOnFirstAlert("#relevant-moment#");
		long now = ShadowSystem.currentTimeMillis();
		// Began yesterday, ends in an hour: nearer its end, which is today.
		AbstractAlarm alarm = alarm(now - 30 * HOUR, now + HOUR);
		// Formatted with an empty argument and trimmed, so only the fixed wording is compared as a
		// prefix.
		String today = RuntimeEnvironment.getApplication().getString(R.string.event_end_today_future, "").trim();
		assertTrue(calendar.getSpeechText(alarm), calendar.getSpeechText(alarm).startsWith(today));
	}

	@Test
	public void appVibrationProfilesFollowTheSilentFilters() {
		ApplicationPreferences.Calendar calendar = ApplicationPreferences.Calendar.getInstance(-1);
		calendar.setVibration("use-app-vibration-settings");
		ApplicationPreferences.putString("app-vibration-profiles", "silent-all");
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// setInterruptionFilter needs notification policy access, so it is granted first.
		shadowOf(manager).setNotificationPolicyAccessGranted(true);
		// With the silent-all profile, filter NONE expects vibration and filter ALARMS expects
		// none.
		manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
		assertTrue(calendar.shouldVibrate(alarm(ShadowSystem.currentTimeMillis(), ShadowSystem.currentTimeMillis())));
		manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
		assertFalse(calendar.shouldVibrate(alarm(ShadowSystem.currentTimeMillis(), ShadowSystem.currentTimeMillis())));
	}

	private static final long HOUR = 3600000L;

	/**
	 * An hour in the default time zone. clear() zeroes minutes, seconds and milliseconds, and the
	 * 1-based month is turned into Calendar's 0-based one.
	 */
	private static long at(int year, int month, int day, int hour) {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day, hour, 0);
		return calendar.getTimeInMillis();
	}

	private static AbstractAlarm alarm(long begin, long end) {
		// Values are written in the order AbstractAlarm.CREATOR reads them, so any change to the
		// parcelled fields must be made here in the same order. begin is written three times and
		// end once.
		Parcel parcel = Parcel.obtain();
		parcel.writeLong(1); parcel.writeString(ApplicationCalendarDriver.Alarm.class.getName());
		parcel.writeString("alex@example.com"); parcel.writeString("alex@example.com");
		parcel.writeLong(-1); parcel.writeString("Work"); parcel.writeInt(0); parcel.writeInt(1);
		parcel.writeLong(1); parcel.writeString("Team meeting"); parcel.writeString(" "); parcel.writeString(" "); parcel.writeInt(0);
		parcel.writeInt(0); parcel.writeLong(1); parcel.writeLong(begin); parcel.writeLong(end); parcel.writeInt(0);
		parcel.writeLong(begin); parcel.writeLong(begin); parcel.writeString(DeviceCalendarDriver.class.getName()); parcel.writeInt(0); parcel.writeInt(0); parcel.writeInt(1);
		// Rewinds to the start, or the creator would read past the written data.
		parcel.setDataPosition(0);
		return AbstractAlarm.CREATOR.createFromParcel(parcel);
	}

	@Test
	public void aCalendarFollowsTheDefaultCalendarUntilItIsPersisted() {
		ApplicationPreferences.Calendar defaults = ApplicationPreferences.Calendar.getInstance(-1);
		// Calendar 7 has no saved settings, so it reads the default calendar's value of 3. Setting
		// 5 persists it, and after that the default changing to 2 no longer reaches it.
		ApplicationPreferences.Calendar calendar = ApplicationPreferences.Calendar.getInstance(7);
		defaults.setSoundRepeats(3);
		assertFalse(calendar.isPersisted());
		assertEquals(3, calendar.getSoundRepeats());
		calendar.setSoundRepeats(5);
		defaults.setSoundRepeats(2);
		assertTrue(calendar.isPersisted());
		assertEquals(5, calendar.getSoundRepeats());
	}
}

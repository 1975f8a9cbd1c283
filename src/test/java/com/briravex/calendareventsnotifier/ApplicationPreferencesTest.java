package com.briravex.calendareventsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPreferencesTest {
	@Test
	public void initializeLoadsTheDefaults() {
		assertEquals(300000L, ApplicationPreferences.CALENDAR_NOTIFICATION_REPEAT_INTERVAL_DEFAULT);
		assertEquals("play-sound", ApplicationPreferences.CALENDAR_NOTIFICATION_ALERT_MODE_DEFAULT);
		assertTrue(ApplicationPreferences.CALENDAR_NOTIFICATIONS_ENABLED_DEFAULT);
		assertEquals(4.4f, ApplicationPreferences.getPreferences().getFloat("settings-version", 0f), 0f);
	}

	@Test
	public void aCalendarFollowsTheDefaultCalendarUntilItIsPersisted() {
		ApplicationPreferences.Calendar defaults = ApplicationPreferences.Calendar.getInstance(-1);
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

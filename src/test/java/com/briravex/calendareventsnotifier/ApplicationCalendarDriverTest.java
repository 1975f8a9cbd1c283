/*
 * Stores a recurrent event in the app's own calendar, reads it back, finds its next instance by
 * alarm, then deletes it and checks that both the list and the lookup by id no longer find it.
 */
package com.briravex.calendareventsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationCalendarDriverTest {
	private static final long HOUR = 3600000L;

	@Test
	public void anEventIsStoredReadAndDeleted() {
		ApplicationCalendarDriver driver = new ApplicationCalendarDriver(RuntimeEnvironment.getApplication());
		long start = ShadowSystem.currentTimeMillis() + HOUR;
		assertTrue(driver.updateRecurrentEvent(-1, "Gym", "Legs", "Club", start, start + HOUR, 10 * 60000L, 24 * HOUR, start + 7 * 24 * HOUR, -1));
		List<ApplicationCalendarDriver.Event> events = driver.getEvents();
		assertEquals(1, events.size());
		ApplicationCalendarDriver.Event event = driver.getEvent(events.get(0).id);
		assertEquals("Gym", event.title);
		assertEquals(start + HOUR, event.firstInstanceEnd);
		// The instances repeat daily until the last date, each alerting ten minutes before.
		ApplicationCalendarDriver.EventInstance instance = event.getFirstInstanceByAlarm(start + HOUR);
		assertEquals(start + 24 * HOUR, instance.begin);
		assertEquals(start + 24 * HOUR - 10 * 60000L, instance.alarm);
		assertTrue(driver.deleteEvent(event.id));
		assertEquals(0, driver.getEvents().size());
		// After deletion, a lookup by the old id gives null rather than an event.
		assertNull(driver.getEvent(event.id));
	}
}

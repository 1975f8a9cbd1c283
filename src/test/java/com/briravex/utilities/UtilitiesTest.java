/*
 * Checks the date helpers, query-string decoding and the volume helper, using local-time instants
 * built by at.
 */
package com.briravex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	/**
	 * Clearing first zeroes the seconds and milliseconds; month is 1-based here and converted to
	 * Calendar's 0-based month.
	 */
	private static long at(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute);
		return calendar.getTimeInMillis();
	}

	@Test
	public void daysAreCountedBetweenLocalDates() {
		// getDays counts local calendar dates, not 24-hour spans. The same date gives 0 even 23
		// hours apart; the previous date gives 1 though only an hour earlier; a later date gives a
		// negative count.
		long now = at(2026, 12, 17, 0, 30);
		assertEquals(0, DateTimeUtilities.getDays(at(2026, 12, 17, 23, 59), now));
		assertEquals(1, DateTimeUtilities.getDays(at(2026, 12, 16, 23, 59), now));
		assertEquals(-1, DateTimeUtilities.getDays(at(2026, 12, 18, 0, 0), now));
		assertEquals(-15, DateTimeUtilities.getDays(at(2027, 1, 1, 12, 0), now));
	}

	@Test
	public void julianDaysTurnIntoLocalMidnights() {
		// The day number ignores the time of day, and julianDayToTime gives back local midnight.
		// One day later plus a second maps back to day + 1.
		long day = DateTimeUtilities.dayToJulian(at(2026, 12, 17, 15, 0));
		assertEquals(2461392L, day);
		assertEquals(at(2026, 12, 17, 0, 0), DateTimeUtilities.julianDayToTime(day));
		assertEquals(day + 1, DateTimeUtilities.dayToJulian(DateTimeUtilities.julianDayToTime(day + 1) + 1000L));
	}

	@Test
	public void aWeeklyPeriodCanRunOverTheWeekEnd() {
		long hour = 3600000L;
		// Friday 17:00 to Monday 08:00.
		assertTrue(DateTimeUtilities.inRange(Calendar.SATURDAY, 12 * hour, Calendar.FRIDAY, 17 * hour, Calendar.MONDAY, 8 * hour));
		assertTrue(DateTimeUtilities.inRange(Calendar.SUNDAY, 23 * hour, Calendar.FRIDAY, 17 * hour, Calendar.MONDAY, 8 * hour));
		assertFalse(DateTimeUtilities.inRange(Calendar.MONDAY, 9 * hour, Calendar.FRIDAY, 17 * hour, Calendar.MONDAY, 8 * hour));
		assertFalse(DateTimeUtilities.inRange(Calendar.FRIDAY, 16 * hour, Calendar.FRIDAY, 17 * hour, Calendar.MONDAY, 8 * hour));
	}

	@Test
	public void aPairWithoutAValueKeepsItsName() {
		// A name with an empty value stays in the map, with null as its value.
		Map<String, String> pairs = UrlUtilities.decode("alarm-id=5&interval=");
		assertEquals("5", pairs.get("alarm-id"));
		assertTrue(pairs.containsKey("interval"));
		assertEquals(null, pairs.get("interval"));
	}

	@Test
	public void theVolumeCanBeSetToItsMaximum() {
		Context context = RuntimeEnvironment.getApplication();
		// Setting the stream to its reported maximum succeeds, and the AudioManager then reads
		// back that same level.
		int max = VolumeUtilities.getMaxVolume(context, AudioManager.STREAM_NOTIFICATION);
		assertTrue(VolumeUtilities.setVolume(context, AudioManager.STREAM_NOTIFICATION, max));
		assertEquals(max, ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}
}

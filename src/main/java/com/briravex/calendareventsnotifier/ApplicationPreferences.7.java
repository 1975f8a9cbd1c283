package com.briravex.calendareventsnotifier;

import android.media.AudioManager;
import android.util.LongSparseArray;

import androidx.core.app.NotificationCompat;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.StringUtilities;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApplicationPreferences {

	/**
	 * Class reponsible of managing application preferences that are calendar specific
	 */
	public static class Calendar {
		public final long id;
		// Calendar objects, one instance per calendar id
		private static LongSparseArray<ApplicationPreferences.Calendar> iCalendars = new LongSparseArray<ApplicationPreferences.Calendar>();
		private final Calendar iDefaultCalendar;
		private boolean iPersisted;
		private int iLedOnTime;
		private int iLedOffTime;
		private long iRepeatsInterval;
		private String iRepeatUntil;
		private int iMaxNumberOfConsequtiveRepeats;
		private boolean iEnableDontDisturbPeriods;
		private DontDisturbPeriods iDontDisturbPeriods;
		private boolean iDisableNotificationSoundWhileInDontDisturbPeriod;
		private boolean iDisableNotificationVibrationWhileInDontDisturbPeriod;
		private boolean iDisableNotificationLedWhileInDontDisturbPeriod;
		private boolean iEnableCustomManagementForAllDayEvents;
		private boolean iDisableAllDayEventsStockAlerts;
		private int iCustomAlertsForAllDayEventsDaysBefore;
		private long iCustomAlertsForAllDayEventsHour;
	
		public int getMinVolume() {
			return 0;
		}
	
		public int getStreamType() {
			return AudioManager.STREAM_NOTIFICATION;
		}
	
		public void setLedOnTime(int ledOnTime) {
			// Each setter calls persist() before storing its value, so the getters stop falling
			// back to the default calendar.
			persist();
			putInteger(getCalendarPreferenceKey("calendar-notification-led-on-time", id), iLedOnTime = ledOnTime);
		}
		
		public int getLedOffTime() {
			// Every getter returns this calendar's own value only once iPersisted is set; until
			// then it returns the default calendar's value.
			return ! iPersisted ? iDefaultCalendar.iLedOffTime : iLedOffTime;
		}
	
		public void setLedOffTime(int ledOffTime) {
			persist();
			putInteger(getCalendarPreferenceKey("calendar-notification-led-off-time", id), iLedOffTime = ledOffTime);
		}
	
		public boolean setLedColor(NotificationCompat.Builder builder) {
			if (isShowingLed()) {
				// The color is parsed as hex, so "FF0000" becomes 16711680. Text that is not hex,
				// or more than 0x7FFFFFFF such as "FFFF0000", throws NumberFormatException.
				builder.setLights(Integer.parseInt(getLedColor(), 16), getLedOnTime(), getLedOffTime());
				return true;
			}
			return false;
		}
	
		public long getRepeatsInterval() {
			return ! iPersisted ? iDefaultCalendar.iRepeatsInterval : iRepeatsInterval;
		}
		
		public long getNextRepeat(long alarmTime) {
			long repeat, now, repeatsInterval = getRepeatsInterval();
			now = System.currentTimeMillis();
			// Intervals of a minute or more are aligned to the alarm's minute start
			if (repeatsInterval >= (60L * 1000L)) {
				alarmTime = DateTimeUtilities.toMinuteStart(alarmTime, 30L);
			}
			// Worked example: alarm at 0, an interval of 300000 (5 min) and now at 720000 give 0 +
			// 2 * 300000 + 300000 = 900000, the first slot after now. The interval must be above
			// zero, or the division throws ArithmeticException.
			repeat = alarmTime + (((now - alarmTime) / repeatsInterval) * repeatsInterval) + repeatsInterval;
			// If the computed slot is not after now, one more interval is tried, and then one
			// minute from now, so the result is always later than now.
			if (repeat <= now) {
				repeat += repeatsInterval;
				if (repeat <= now) {
					repeat = now + (60L * 1000L);
				}
			}
			return repeat;
		}
	
		public void setRepeatsInterval(long repeatsInterval) {
			persist();
			putLong(getCalendarPreferenceKey("calendar-notification-repeat-interval", id), iRepeatsInterval = repeatsInterval);
		}
	
		public String getRepeatUntil() {
			return ! iPersisted ? iDefaultCalendar.iRepeatUntil : iRepeatUntil;
		}
	
		public void setRepeatUntil(String repeatUntil) {
			persist();
			putString(getCalendarPreferenceKey("calendar-notification-repeat-events-end", id), iRepeatUntil = repeatUntil);
		}
		
		private boolean areRepeatsEnded(long now, long begin, long end) {
			String repeatUntil = getRepeatUntil();
			// Any other value, null included, means repeats never end here.
			if ("repeat-ends-when-event-begins".equals(repeatUntil)) {
				return now > begin;
			} else if ("repeat-ends-when-event-ends".equals(repeatUntil)) {
				return now > end;
			}
			return false;
		}
	
		public boolean areRepeatsEnded(long now, AbstractAlarm alarm) {
			return areRepeatsEnded(now, alarm.begin, alarm.end);
		}
	
		public boolean areRepeatsEnded(AbstractAlarm alarm) {
			return areRepeatsEnded(System.currentTimeMillis(), alarm);
		}
	
		public boolean areRepeatsEnded(long now, ApplicationCalendarDriver.Alarm alarm) {
			return areRepeatsEnded(now, alarm.begin, alarm.end);
		}

		public int getMaxNumberOfConsequtiveRepeats() {
			return ! iPersisted ? iDefaultCalendar.iMaxNumberOfConsequtiveRepeats : iMaxNumberOfConsequtiveRepeats;
		}
	
		public void setMaxNumberOfConsequtiveRepeats(int repeatUntil) {
			persist();
			putInteger(getCalendarPreferenceKey("calendar-notification-max-number-of-consequtive-repeats", id), iMaxNumberOfConsequtiveRepeats = repeatUntil);
		}
	
		public boolean areDontDisturbPeriodsEnabled() {
			return ! iPersisted ? iDefaultCalendar.iEnableDontDisturbPeriods : iEnableDontDisturbPeriods;
		}
	
		public void setDontDisturbPeriodsEnabled(boolean enable) {
			persist();
			putBoolean(getCalendarPreferenceKey("enable-dont-disturb-periods", id), iEnableDontDisturbPeriods = enable);
		}
	
		public DontDisturbPeriods getDontDisturbPeriods() {
			return ! iPersisted ? iDefaultCalendar.iDontDisturbPeriods : iDontDisturbPeriods;
		}

		public boolean isNotificationSoundDisabledDisabledWhileInDontDisturbPeriod() {
			return ! iPersisted ? iDefaultCalendar.iDisableNotificationSoundWhileInDontDisturbPeriod : iDisableNotificationSoundWhileInDontDisturbPeriod;
		}
	
		public void setNotificationSoundDisabledWhileInDontDisturbPeriod(boolean enable) {
			persist();
			putBoolean(getCalendarPreferenceKey("disable-notification-sound-while-in-dont-disturb-period", id), iDisableNotificationSoundWhileInDontDisturbPeriod = enable);
		}
	
		public boolean isNotificationVibrationDisabledDisabledWhileInDontDisturbPeriod() {
			return ! iPersisted ? iDefaultCalendar.iDisableNotificationVibrationWhileInDontDisturbPeriod : iDisableNotificationVibrationWhileInDontDisturbPeriod;
		}
	
		public void setNotificationVibrationDisabledWhileInDontDisturbPeriod(boolean enable) {
			persist();
			putBoolean(getCalendarPreferenceKey("disable-notification-vibration-while-in-dont-disturb-period", id), iDisableNotificationVibrationWhileInDontDisturbPeriod = enable);
		}
	
		public boolean isNotificationLedDisabledDisabledWhileInDontDisturbPeriod() {
			return ! iPersisted ? iDefaultCalendar.iDisableNotificationLedWhileInDontDisturbPeriod : iDisableNotificationLedWhileInDontDisturbPeriod;
		}
	
		public void setNotificationLedDisabledWhileInDontDisturbPeriod(boolean enable) {
			persist();
			putBoolean(getCalendarPreferenceKey("disable-notification-led-while-in-dont-disturb-period", id), iDisableNotificationLedWhileInDontDisturbPeriod = enable);
		}

		public boolean areCustomManagementForAllDayEventsEnabled() {
			return ! iPersisted ? iDefaultCalendar.iEnableCustomManagementForAllDayEvents : iEnableCustomManagementForAllDayEvents;
		}
	
		public void setEnableCustomManagementForAllDayEvents(boolean enable) {
			persist();
			putBoolean(getCalendarPreferenceKey("enable-custom-management-for-all-day-events", id), iEnableCustomManagementForAllDayEvents = enable);
		}

		public boolean areAllDayEventsStockAlertsDisabled() {
			return ! iPersisted ? iDefaultCalendar.iDisableAllDayEventsStockAlerts : iDisableAllDayEventsStockAlerts;
		}
	
		public void setDisableAllDayEventsStockAlerts(boolean enable) {
			persist();
			putBoolean(getCalendarPreferenceKey("disable-all-day-events-stock-alerts", id), iDisableAllDayEventsStockAlerts = enable);
		}

		public int getCustomAlertsForAllDayEventsDaysBefore() {
			return ! iPersisted ? iDefaultCalendar.iCustomAlertsForAllDayEventsDaysBefore : iCustomAlertsForAllDayEventsDaysBefore;
		}
	
		public void setCustomAlertsForAllDayEventsDaysBefore(int daysBefore) {
			persist();
			putInteger(getCalendarPreferenceKey("custom-alerts-for-all-day-events-days-before", id), iCustomAlertsForAllDayEventsDaysBefore = daysBefore);
		}

		public long getCustomAlertsForAllDayEventsHour() {
			return ! iPersisted ? iDefaultCalendar.iCustomAlertsForAllDayEventsHour : iCustomAlertsForAllDayEventsHour;
		}
	
		public void setCustomAlertsForAllDayEventsHour(long hour) {
			persist();
			putLong(getCalendarPreferenceKey("custom-alerts-for-all-day-events-hour", id), iCustomAlertsForAllDayEventsHour = hour);
		}

		/**
		 * Instances are created on first request and cached, so every call with the same id
		 * returns the same object.
		 */
		public static Calendar getInstance(long id) {
			if (iCalendars.indexOfKey(id) < 0) {
				iCalendars.put(id, new Calendar(id));
			}
			return iCalendars.get(id);
		}

		// The calendar id follows the "calendar-is-persisted-" prefix
		private static long getCalendarIdByCalendarIsPersistedKey(String key) {
			// For "calendar-is-persisted-12" this returns 12. A key without a decimal id after the
			// prefix throws NumberFormatException.
			return Long.parseLong(key.substring("calendar-is-persisted-".length()));
		}

		public static boolean existsCustomCalendarPreferences() {
			// Keys whose id is negative are not counted as custom calendar preferences.
			for (String key : getPreferences().getAll().keySet())
				if (key.startsWith("calendar-is-persisted") &&
						(Long.valueOf(getCalendarIdByCalendarIsPersistedKey(key)) >= 0L)) return true;
			return false;
		}
	
		public static void removeAllCustomCalendarPreferences() {
			List<Long> keys = new ArrayList<Long>();
			for (String key : getPreferences().getAll().keySet())
				if (key.startsWith("calendar-is-persisted")) {
					Long id = getCalendarIdByCalendarIsPersistedKey(key);
					if (id >= 0L) keys.add(id);
				}
			// Ids are collected first and removed only after the scan over the preference keys has
			// finished.
			for (Long key : keys) Calendar.getInstance(key).remove();
		}

		public class DontDisturbPeriods {
			private static final String DONT_DISTURB_PERIOD_FIELDS_SEPARATOR = ":";
			private final List<DontDisturbPeriod> iItems;
			
			DontDisturbPeriods() {
				this.iItems = new ArrayList<DontDisturbPeriod>();
				readAll();
			}
			
			private String getDontDisturbPeriodKeyBase(int index) {
				// For index 2 this gives "dont-disturb-period-2".
				return String.format("%s-%d", "dont-disturb-period", index);
			}
			
			private String getDontDisturbPeriodKey(int index) {
				return getCalendarPreferenceKey(getDontDisturbPeriodKeyBase(index), id);
			}
			
			private DontDisturbPeriod read(int index) {
				DontDisturbPeriod item = null;
				String values = getString(getDontDisturbPeriodKey(index), null);
				if (values != null) {
					// Four fields form a one-off period, e.g. "friday:61200000:monday:28800000".
					// Three fields form a repeated period as days:start:end. Any other count gives
					// null.
					String[] fields = values.split(DONT_DISTURB_PERIOD_FIELDS_SEPARATOR);
					if (fields.length == 4) {
						item = new DontDisturbPeriodSimple(fields[0], Long.parseLong(fields[1]), fields[2], Long.parseLong(fields[3]));
					} else if (fields.length == 3) {
						item = new DontDisturbPeriodRepeated(fields[0], Long.parseLong(fields[1]), Long.parseLong(fields[2]));
					}
				}
				return item;
			}
			
			private void readAll() {
				iItems.clear();
				// Stored indexes run from 0 to count - 1. Entries that are missing or malformed
				// are skipped, so list positions can differ from stored indexes.
				for (int i = 0, count = getInteger(getCalendarPreferenceKey("dont-disturb-periods", id), 0); i < count; i++) {
					DontDisturbPeriod item = read(i);
					if (item != null) iItems.add(item);
				}
			}
			
			private void write(DontDisturbPeriod item, int index) {
				if (item instanceof DontDisturbPeriodSimple) {
					String[] values = new String[4];
					values[0] = ((DontDisturbPeriodSimple) item).getStartDay();
					values[1] = Long.toString(item.getStartHour());
					values[2] = ((DontDisturbPeriodSimple) item).getEndDay();
					values[3] = Long.toString(item.getEndHour());
					putString(getDontDisturbPeriodKey(index), StringUtilities.join(values, DONT_DISTURB_PERIOD_FIELDS_SEPARATOR));
				} else if (item instanceof DontDisturbPeriodRepeated) {
					String[] values = new String[3];
					values[0] = ((DontDisturbPeriodRepeated) item).getStoreableDays();
					values[1] = Long.toString(item.getStartHour());
					values[2] = Long.toString(item.getEndHour());
					putString(getDontDisturbPeriodKey(index), StringUtilities.join(values, DONT_DISTURB_PERIOD_FIELDS_SEPARATOR));
				}
			}
			
			public DontDisturbPeriod add(String className) {
				DontDisturbPeriod item = null;
				if (DontDisturbPeriodSimple.class.getName().equals(className)) {
					// Hours are milliseconds since midnight: 17 h = 61200000 and 8 h = 28800000.
					item = new DontDisturbPeriodSimple("friday", 17 * 60L * 60L * 1000L,
							"monday", 8 * 60L * 60L * 1000L);
				} else if (DontDisturbPeriodRepeated.class.getName().equals(className)) {
					// 23 h = 82800000 and 8 h = 28800000, an overnight period on every day.
					item = new DontDisturbPeriodRepeated(new String[]{
							"monday",
							"tuesday",
							"wednesday",
							"thursday",
							"friday",
							"saturday",
							"sunday"
					}, 23 * 60L * 60L * 1000L, 8 * 60L * 60L * 1000L);
				}
				if (item != null) {
					iItems.add(item);
					// The new entry is written at the last index before the count grows, so the
					// count never covers an unwritten slot.
					write(item, iItems.size() - 1);
					putInteger(getCalendarPreferenceKey("dont-disturb-periods", id), iItems.size());
				}
				return item;
			}

			public void remove(int index) {
				if ((index >= 0) && (index < iItems.size())) {
					iItems.remove(index);
					// The list shrank by one, so the old last slot is deleted and the later items
					// are rewritten one index down. Example: with 3 items, removing index 0
					// deletes key 2, rewrites keys 0 and 1, and stores a count of 2.
					removeKey(getDontDisturbPeriodKey(iItems.size()));
					int size = iItems.size();
					while (index < size) {
						write(iItems.get(index), index++);
					}
					putInteger(getCalendarPreferenceKey("dont-disturb-periods", id), iItems.size());
				}
			}
	
			public void remove(DontDisturbPeriod item) {
				remove(iDontDisturbPeriods.indexOf(item));
			}
	
			public void update(DontDisturbPeriod item,
					String startDay, long startHour, String endDay, long endHour) {
				if (item instanceof DontDisturbPeriodSimple) {
					((DontDisturbPeriodSimple) item).set(startDay, startHour, endDay, endHour);
					int index = iItems.indexOf(item);
					// An item that is no longer in the list is changed in memory only and is not
					// stored.
					if ((index >= 0) && (index < iItems.size())) write(item, index);
				}
			}
			
			public void update(DontDisturbPeriod item,
					String[] days, long startHour, long endHour) {
				if (item instanceof DontDisturbPeriodRepeated) {
					((DontDisturbPeriodRepeated) item).set(days, startHour, endHour);
					int index = iItems.indexOf(item);
					if ((index >= 0) && (index < iItems.size())) write(item, index);
				}
			}
	
			public DontDisturbPeriod get(int index) {
				return ((index >= 0) && (index < iItems.size())) ? iItems.get(index) : null;
			}
			
			private void removeAll() {
				// Only keys up to the in-memory size are deleted, along with the count key.
				for (int i = 0, size = iItems.size(); i < size; i++) {
					removeKey(getDontDisturbPeriodKey(i));
				}
				removeKey(getCalendarPreferenceKey("dont-disturb-periods", id));
				iItems.clear();
			}
			
			private void copyFrom(DontDisturbPeriods from) {
				removeAll();
				int size = from.size();
				for (int i = 0 ; i < size ; i++) {
					DontDisturbPeriod item = null;
					if (from.get(i) instanceof DontDisturbPeriodSimple) {
						item = new DontDisturbPeriodSimple((DontDisturbPeriodSimple) from.get(i));
					} else if (from.get(i) instanceof DontDisturbPeriodRepeated) {
						item = new DontDisturbPeriodRepeated((DontDisturbPeriodRepeated) from.get(i));
					}
					iItems.add(item);
					write(item, i);
				}
				putInteger(getCalendarPreferenceKey("dont-disturb-periods", id), iItems.size());
			}
			
			/**
			 * The time is split into week day and time of day. Any matching period is enough, and
			 * an empty list never matches.
			 */
			public boolean inRange(long time) {
				if (! iItems.isEmpty()) {
					int day = DateTimeUtilities.getWeekDay(time);
					time = DateTimeUtilities.getDayHourTime(time);
					for (int i = 0, size = iItems.size(); i < size; i++)
						if (iItems.get(i).inRange(day, time)) return true;
				}
				return false;
			}
			
			public int size() {
				return iItems.size();
			}

			public boolean isEmpty() {
				return iItems.isEmpty();
			}

			public int indexOf(DontDisturbPeriod item) {
				return iItems.indexOf(item);
			}

			/**
			 * Values are keyed by base names without the calendar id, so they can be restored
			 * under another id. The calendar-specific keys handled here are removed from
			 * extraValues.
			 */
			public void backup(Map<String, Object> values, Map<String, Object> extraValues) {
				int count = getInteger(getCalendarPreferenceKey("dont-disturb-periods", id), 0);
				for (int i = 0; i < count; i++) {
					String data = getString(getDontDisturbPeriodKey(i), null);
					if (data != null) values.put(getDontDisturbPeriodKeyBase(i), data);
					extraValues.remove(getDontDisturbPeriodKey(i));
				}
				// The stored count is copied as is, even when some entries were missing.
				values.put("dont-disturb-periods", count);
				extraValues.remove(getCalendarPreferenceKey("dont-disturb-periods", id));
			}

			public void restore(Map<String, Object> values) {
				removeAll();
				if (values.containsKey("dont-disturb-periods")) {
					// The count must be an Integer, or the cast throws ClassCastException.
					int count = (Integer) values.get("dont-disturb-periods");
					int index = 0;
					// Restored entries are compacted. With a count of 3 and entry 1 absent,
					// entries 0 and 2 are stored at keys 0 and 1 with a count of 2. The count is
					// rewritten after each entry so it always matches what has been stored.
					for (int i = 0; i < count; i++) {
						if (values.containsKey(getDontDisturbPeriodKeyBase(i))) {
							putString(getDontDisturbPeriodKey(index), (String) values.get(getDontDisturbPeriodKeyBase(i)));
							putInteger(getCalendarPreferenceKey("dont-disturb-periods", id), ++index);
						}
					}
					// Without a count key, the list stays empty after removeAll.
					readAll();
				}
			}

		}
	}

}

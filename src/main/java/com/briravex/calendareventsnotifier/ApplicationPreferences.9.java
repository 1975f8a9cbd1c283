package com.briravex.calendareventsnotifier;
import android.os.Build;
import com.briravex.utilities.DateTimeUtilities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPreferences {
	
	public static String ACCOUNT_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static String CALENDAR_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static String EVENT_BEGIN_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static String EVENT_DESCRIPTION_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static String EVENT_END_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static String EVENT_ORIGINAL_ALERT_TIME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static String EVENT_RELEVANT_MOMENT_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static String EVENT_TITLE_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	
	// Helpers to describe and split intervals given in milliseconds. From Android M on, seconds are not
	//	offered and intervals are at least two minutes long.
	public static class Intervals {
		public enum IntervalsType { DAYS_HOURS, DAYS_HOURS_MINUTES, DAYS_HOURS_MINUTES_SECONDS; }

		/**
		 * Uses the largest unit that divides the interval exactly. 7200000 gives 2 hours, and
		 * 5400000 gives 90 minutes. From Android M the seconds branch is never reached, and
		 * anything under 2 minutes shows as 2 minutes. An inStringId of 0 returns the bare value.
		 */
		public static String getIntervalString(long milliseconds, int inStringId) {
			int days = (int) (milliseconds / 86400000L);
			if ((days > 0) && (milliseconds % 86400000L) == 0) {
				String value = getContext().getResources().getQuantityString(R.plurals.days_value, days, days);
				return (inStringId != 0) ? getContext().getString(inStringId, value) : value;
			}
			int hours = (int) (milliseconds / 3600000L);
			if ((hours > 0) && (milliseconds % 3600000L) == 0) {
				String value = getContext().getResources().getQuantityString(R.plurals.hours_value, hours, hours);
				return (inStringId != 0) ? getContext().getString(inStringId, value) : value;
			}
			int minutes = (int) (milliseconds / 60000L);
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || ((minutes > 0) && ((milliseconds % 60000L) == 0))) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					minutes = Math.max(2, minutes);
				String value = getContext().getResources().getQuantityString(R.plurals.minutes_value, minutes, minutes);
				return (inStringId != 0) ? getContext().getString(inStringId, value) : value;
			}
			int seconds = (int) (milliseconds / 1000L);
			String value = getContext().getResources().getQuantityString(R.plurals.seconds_value, seconds, seconds);
			return (inStringId != 0) ? getContext().getString(inStringId, value) : value;
		}

		/**
		 * Returns the count in the chosen unit and that unit's index in
		 * getIntervalMultipliersValues. For example, 5400000 with DAYS_HOURS_MINUTES gives {90,
		 * 0}, and 90 × 60000 restores the interval. Days land at index 3, 2 or 1 depending on
		 * usage.
		 */
		public static int[] getIntervalModifiers(long milliseconds, IntervalsType usage)  {
			// From Android M seconds are not offered, so this usage falls back to minutes, the
			// same as in the methods below.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (usage == IntervalsType.DAYS_HOURS_MINUTES_SECONDS))
				usage = IntervalsType.DAYS_HOURS_MINUTES;
			int days = (int) (milliseconds / 86400000L);
			if ((days > 0) && (milliseconds % 86400000L) == 0) {
				return (usage == IntervalsType.DAYS_HOURS_MINUTES_SECONDS)
						? new int[]{ days, 3 } : ((usage == IntervalsType.DAYS_HOURS_MINUTES) ? new int[]{ days, 2 } : new int[]{ days, 1 });
			}
			int hours = (int) (milliseconds / 3600000L);
			if ((hours > 0) && (milliseconds % 3600000L) == 0) {
				return (usage == IntervalsType.DAYS_HOURS_MINUTES_SECONDS)
						? new int[]{ hours, 2 } : ((usage == IntervalsType.DAYS_HOURS_MINUTES) ? new int[]{ hours, 1 } : new int[]{ hours, 0 });
			}
			int minutes = (int) (milliseconds / 60000L);
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || ((minutes > 0) && ((milliseconds % 60000L) == 0))) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					minutes = Math.max(2, minutes);
				return (usage == IntervalsType.DAYS_HOURS_MINUTES_SECONDS) ? new int[]{ minutes, 1 } : new int[]{ minutes, 0 };
			}
			return new int[]{ (int) (milliseconds / 1000L), 0 };
		}

		/**
		 * Units are ordered smallest first; the strings and bounds methods follow the same order.
		 */
		public static long[] getIntervalMultipliersValues(IntervalsType usage)  {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (usage == IntervalsType.DAYS_HOURS_MINUTES_SECONDS))
				usage = IntervalsType.DAYS_HOURS_MINUTES;
			if (usage == IntervalsType.DAYS_HOURS_MINUTES_SECONDS)
				return new long[] { 1000L, 60000L, 3600000L, 86400000L };
			if (usage == IntervalsType.DAYS_HOURS_MINUTES)
				return new long[] { 60000L, 3600000L, 86400000L };
			return new long[] { 3600000L, 86400000L };
		}

		public static String[] getIntervalMultipliersStrings(IntervalsType usage)  {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (usage == IntervalsType.DAYS_HOURS_MINUTES_SECONDS))
				usage = IntervalsType.DAYS_HOURS_MINUTES;
			if (usage == IntervalsType.DAYS_HOURS_MINUTES_SECONDS) {
				return new String[]{
                        getContext().getString(R.string.seconds_description),
                        getContext().getString(R.string.minutes_description),
                        getContext().getString(R.string.hours_description),
                        getContext().getString(R.string.days_description)
                };
			} if (usage == IntervalsType.DAYS_HOURS_MINUTES) {
				return new String[]{
                        getContext().getString(R.string.minutes_description),
                        getContext().getString(R.string.hours_description),
                        getContext().getString(R.string.days_description)
                };
			} else {
				return new String[]{
                        getContext().getString(R.string.hours_description),
                        getContext().getString(R.string.days_description)
                };
			}
		}

		public static int[] getIntervalMultipliersMinValues(IntervalsType usage)  {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (usage == IntervalsType.DAYS_HOURS_MINUTES_SECONDS))
				usage = IntervalsType.DAYS_HOURS_MINUTES;
			// From Android M the smallest minute count allowed is 2, matching the floor applied
			// when intervals are split.
			return (usage == IntervalsType.DAYS_HOURS_MINUTES_SECONDS) ? new int[]{ 10, 1, 1, 1 } : new int[]{ (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? 2 : 1, 1, 1 };
		}

		public static int[] getIntervalMultipliersMaxValues(IntervalsType usage)  {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (usage == IntervalsType.DAYS_HOURS_MINUTES_SECONDS))
				usage = IntervalsType.DAYS_HOURS_MINUTES;
			return (usage == IntervalsType.DAYS_HOURS_MINUTES_SECONDS) ? new int[]{ 59, 59, 23, 60 } : new int[]{ 59, 23, 60 };
		}

	}

	private static class SpeechUtilities {
		/**
		 * A positive day count means the past, so 1 is yesterday and -1 is tomorrow. Other days
		 * use the plain date, wrapped in inStringId unless it is 0.
		 */
		public static String getDateRelativeToNow(long timeInMillis, int inStringId) {
			int days = DateTimeUtilities.getDays(timeInMillis, System.currentTimeMillis());
			if (days == 1) return getContext().getString(R.string.yesterday);
			if (days == 0) return getContext().getString(R.string.today);
			if (days == -1) return getContext().getString(R.string.tomorrow);
			return (inStringId == 0) ? DateTimeUtilities.getStringDate(getContext(), timeInMillis, 0)
					: getContext().getString(inStringId, DateTimeUtilities.getStringDate(getContext(), timeInMillis, 0));
		}

		/**
		 * Shortens the time for speech. "00:30" becomes "0 30", and "10:00" becomes "10".
		 */
		public static String getStringTime(long timeInMillis, boolean includeSeconds) {
			String time = DateTimeUtilities.getStringTime(getContext(), timeInMillis,false);
			time = time.replace("00:", "0:").replace(":00", "");
			return time.replace(":", " ");
		}

		public static String getDateTimeRelativeToNow(long timeInMillis, int inStringId) {
			return getContext().getString(R.string.date_time, getDateRelativeToNow(timeInMillis, inStringId), getStringTime(timeInMillis, false));
		}

		public static String getDateTimeRelativeToNow(long timeInMillis) {
			return getContext().getString(R.string.date_time, getDateRelativeToNow(timeInMillis, 0), getStringTime(timeInMillis, false));
		}
	}

	// Backup and restore of the complete set of preferences.
	public static class PersistentSettingsOperations {

		public static class PersistentSettings {
			private final Map<String, Object> iGlobalPreferences;
			private final Map<String, Object> iDefaultCalendarPreferences;
			private final List<CalendarPersistentSettings> iCalendarsPreferences;

			/**
			 * Keeps the given maps and list as they are, without copying.
			 */
			PersistentSettings(Map<String, Object> inGlobalPreferences,  Map<String, Object> inDefaultCalendarPreferences, List<CalendarPersistentSettings> inCalendarsPreferences) {
				iGlobalPreferences = inGlobalPreferences;
				iDefaultCalendarPreferences = inDefaultCalendarPreferences;
				iCalendarsPreferences = inCalendarsPreferences;
			}

			public Map<String, Object> getGlobalPreferences() {
				return iGlobalPreferences;
			}

			public Map<String, Object> getDefaultCalendarPreferences() {
				return iDefaultCalendarPreferences;
			}

			public List<CalendarPersistentSettings> getCalendarsPreferences() {
				return iCalendarsPreferences;
			}

			public static class CalendarPersistentSettings implements Serializable {
				private final static long serialVersionUID = 1L;

				private String iAccountName;
				private String iCalendarName;
				private String iCalendarDisplayName;
				private Map<String, Object> iSettings;

				CalendarPersistentSettings(String inAccountName, String inCalendarName, String inCalendarDisplayName, Map<String, Object> inSettings) {
					iAccountName = inAccountName;
					iCalendarName = inCalendarName;
					iCalendarDisplayName = inCalendarDisplayName;
					iSettings = inSettings;
				}

				@SuppressWarnings("unchecked")
				private void readObject(ObjectInputStream inObjectInputStream) throws IOException, ClassNotFoundException {
					iAccountName = inObjectInputStream.readUTF();
					iCalendarName = inObjectInputStream.readUTF();
					iCalendarDisplayName = inObjectInputStream.readUTF();
					iSettings = (Map<String, Object>) inObjectInputStream.readObject();
				}

				/**
				 * writeUTF throws on a null string, so all three names must be non-null to
				 * serialize.
				 */
				private void writeObject(ObjectOutputStream inObjectOutputStream) throws IOException {
					inObjectOutputStream.writeUTF(iAccountName);
					inObjectOutputStream.writeUTF(iCalendarName);
					inObjectOutputStream.writeUTF(iCalendarDisplayName);
					inObjectOutputStream.writeObject(iSettings);
				}

				public String getAccountName() {
					return iAccountName;
				}

				public String getCalendarName() {
					return iCalendarName;
				}

				public String getCalendarDisplayName() {
					return iCalendarDisplayName;
				}

				public Map<String, Object> getSettings() {
					return iSettings;
				}
			}
		}

		public static PersistentSettings backup() {
			Map<String, Object> globalSettings = new HashMap<String, Object>();

			Map<String, ?> preferencesMap = getPreferences().getAll();
			for (String key : preferencesMap.keySet()) globalSettings.put(key, preferencesMap.get(key));

			Map<String, Object> currentCalendarSettings = null;
			List<PersistentSettings.CalendarPersistentSettings> calendarsSettings = new ArrayList<PersistentSettings.CalendarPersistentSettings>();
			for (DeviceCalendarDriver.Calendar calendar : new DeviceCalendarDriver(getContext()).getCalendars()) {
				// Each calendar receives the global map; calendars whose backup returns null are
				// left out of the list.
				currentCalendarSettings = Calendar.getInstance(calendar.id).backup(globalSettings);
                if (currentCalendarSettings != null)
                    calendarsSettings.add(new PersistentSettings.CalendarPersistentSettings(
                            calendar.account.id, calendar.name, calendar.displayName, currentCalendarSettings));
			}
			// Id -1 stands for the default calendar settings, which are stored apart from the
			// per-calendar list.
			currentCalendarSettings = Calendar.getInstance(-1L).backup(globalSettings);
			return new PersistentSettings(globalSettings, currentCalendarSettings, calendarsSettings);
		}

		@SuppressWarnings("unchecked")
		private static void restore(Map<String, Object> inSettings) {
			for (String name : inSettings.keySet()) {
				Object value = inSettings.get(name);
				if (value == null) {
					removeKey(name);
				} else if (value instanceof Boolean) {
					putBoolean(name, (Boolean) value);
				} else if (value instanceof Integer) {
					putInteger(name, (Integer) value);
				} else if (value instanceof Long) {
					putLong(name, (Long) value);
				} else if (value instanceof String) {
					putString(name, (String) value);
				} else if (value instanceof Set) {
					putStrings(name, (Set<String>) value);
				} else if (value instanceof Float) {
					putFloat(name, (Float) value);
				}
			}
		}

		public static void restore(PersistentSettings inPersistingOptions) {
			// Captured before the preferences are cleared and written back last, so these values
			// survive the restore and override any copies in the backup.
			Map<String, Object> alarmSettings = ScheduleAlarmsService.getImmutableValues(getContext(),
                    SettingsThatDependsOfActiveEventsService.getImmutableValues(getContext(), null));
			// The clear comes before anything is written, so keys missing from the backup end up
			// removed rather than kept.
			ApplicationPreferences.getPreferences().edit().clear().commit();
			// Drops cached calendar instances so none keeps settings from before the clear.
			ApplicationPreferences.Calendar.iCalendars.clear();
			if (inPersistingOptions != null) {
				Map<String, Object> settings = inPersistingOptions.getGlobalPreferences();
				if (settings != null) restore(settings);

				settings = inPersistingOptions.getDefaultCalendarPreferences();
				if (settings != null) Calendar.getInstance(-1L).restore(settings);

				List<PersistentSettings.CalendarPersistentSettings> calendars = inPersistingOptions.getCalendarsPreferences();
				if ((calendars != null) && (!calendars.isEmpty())) {
					List<DeviceCalendarDriver.Calendar> systemCalendars = new DeviceCalendarDriver(getContext()).getCalendars();
					if ((systemCalendars != null) && (!systemCalendars.isEmpty())) {
						for (PersistentSettings.CalendarPersistentSettings calendarSettings : calendars) {
							for (DeviceCalendarDriver.Calendar calendar : systemCalendars) {
								// Calendars are matched by account id and calendar name only; the
								// display name is ignored. The first match wins, and saved
								// calendars with no match are skipped.
								if (calendar.account.id.equals(calendarSettings.getAccountName()) &&
                                        (calendar.name.equals(calendarSettings.getCalendarName()))) {
									Calendar.getInstance(calendar.id).restore(calendarSettings.getSettings());
									break;
								}
							}
						}
					}
				}
			}
			if (alarmSettings != null) restore(alarmSettings);
			// Runs only after every value is written, so initialization and the listeners below
			// see the restored state.
			ApplicationPreferences.initialize(getContext());
			Main.getInstance().onSettingsRestored();
			CalendarChangedReceiver.onCalendarChanged(getContext());
		}
	}

	/**
	 * Keys, values and descriptions are parallel lists, so an entry added to one must go at the
	 * same position in the other two.
	 */
	public static class SpeechTextModifiers {
		public static List<String> getKeys() {
			List<String> outList = new ArrayList<String>();
			outList.add("account-name-modifier-for-speech-text");
			outList.add("calendar-name-modifier-for-speech-text");
			outList.add("event-title-modifier-for-speech-text");
			outList.add("event-description-modifier-for-speech-text");
			outList.add("event-begin-modifier-for-speech-text");
			outList.add("event-end-modifier-for-speech-text");
			outList.add("event-relevant-moment-modifier-for-speech-text");
			outList.add("event-original-alert-time-modifier-for-speech-text");
			return outList;
		}

		public static List<String> getValues() {
			List<String> outList = new ArrayList<String>();
			outList.add(getString("account-name-modifier-for-speech-text", ACCOUNT_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT));
			outList.add(getString("calendar-name-modifier-for-speech-text", CALENDAR_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT));
			outList.add(getString("event-title-modifier-for-speech-text", EVENT_TITLE_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT));
			outList.add(getString("event-description-modifier-for-speech-text", EVENT_DESCRIPTION_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT));
			outList.add(getString("event-begin-modifier-for-speech-text", EVENT_BEGIN_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT));
			outList.add(getString("event-end-modifier-for-speech-text", EVENT_END_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT));
			outList.add(getString("event-relevant-moment-modifier-for-speech-text", EVENT_RELEVANT_MOMENT_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT));
			outList.add(getString("event-original-alert-time-modifier-for-speech-text", EVENT_ORIGINAL_ALERT_TIME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT));
			return outList;
		}

		public static List<String> getDescriptions() {
			List<String> outList = new ArrayList<String>();
			outList.add(getContext().getString(R.string.account_name_wildcard_for_speech_text_description));
			outList.add(getContext().getString(R.string.calendar_name_wildcard_for_speech_text_description));
			outList.add(getContext().getString(R.string.event_title_wildcard_for_speech_text_description));
			outList.add(getContext().getString(R.string.event_description_wildcard_for_speech_text_description));
			outList.add(getContext().getString(R.string.event_begin_wildcard_for_speech_text_description));
			outList.add(getContext().getString(R.string.event_end_wildcard_for_speech_text_description));
			outList.add(getContext().getString(R.string.event_relevant_moment_wildcard_for_speech_text_description));
			outList.add(getContext().getString(R.string.event_original_alert_time_wildcard_for_speech_text_description));
			return outList;
		}
	}


}

package com.briravex.calendareventsnotifier;

import android.util.LongSparseArray;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class ApplicationPreferences {
	/**
	 * Fallback used when "synchronize-calendar-visibility" has not been stored; false unless
	 * assigned elsewhere.
	 */
	public static boolean SYNCHRONIZE_CALENDAR_VISIBILITY_DEFAULT;

	public static class Calendar {
		/**
		 * Calendar instances keyed by calendar id; remove() evicts an entry.
		 */
		private static LongSparseArray<Calendar> iCalendars = new LongSparseArray<>();

		public final long id;
		private final Calendar iDefaultCalendar;
		private boolean iPersisted;
		private boolean iNotificationsEnabled;
		private int iPriority;
		private String iAlertMode;
		private String iSpeechTextOnFirstAlert;
		private String iSpeechTextOnReminderAlert;
		private String iSound;
		private int iSoundRepeats;
		private long iSoundRepeatsPause;
		private int iVolume;
		private boolean iPlaySoundEvenIfSilenced;
		private String iPlaySoundAccordingToSystemProfile;
		private boolean iDontPlaySoundsWhileInAirplaneMode;
		private String iVibration;
		private String iVibrationPattern;
		private int iVibrationRepeats;
		private String iLedColor;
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

		public void persist() {
			if ((id != -1) && (! iPersisted)) {
				// iPersisted is set to true before any setter runs, so each setter's own persist()
				// call returns at once instead of recursing. From here on the getters read this
				// calendar's own fields, which the calls below fill with the default calendar's
				// current values.
				putBoolean(getCalendarPreferenceKey("calendar-is-persisted", id), iPersisted = true);
				// The notifications-enabled flag is not among the copied settings, so persisting
				// never changes it.
				setPriority(iDefaultCalendar.iPriority);
				setAlertMode(iDefaultCalendar.iAlertMode);
				setSpeechTextOnFirstAlert(iDefaultCalendar.iSpeechTextOnFirstAlert);
				setSpeechTextOnReminderAlert(iDefaultCalendar.iSpeechTextOnReminderAlert);
				setSound(iDefaultCalendar.iSound);
				setSoundRepeats(iDefaultCalendar.iSoundRepeats);
				setSoundRepeatsPause(iDefaultCalendar.iSoundRepeatsPause);
				setVolume(iDefaultCalendar.iVolume);
				setPlaySoundEvenIfSilenced(iDefaultCalendar.iPlaySoundEvenIfSilenced);
				setPlaySoundAccordingToSystemProfile(iDefaultCalendar.iPlaySoundAccordingToSystemProfile);
				setDontPlaySoundsWhileInAirplaneMode(iDefaultCalendar.iDontPlaySoundsWhileInAirplaneMode);
				setVibration(iDefaultCalendar.iVibration);
				setVibrationPattern(iDefaultCalendar.iVibrationPattern);
				setVibrationRepeats(iDefaultCalendar.iVibrationRepeats);
				setLedColor(iDefaultCalendar.iLedColor);
				setLedOnTime(iDefaultCalendar.iLedOnTime);
				setLedOffTime(iDefaultCalendar.iLedOffTime);
				setRepeatsInterval(iDefaultCalendar.iRepeatsInterval);
				setRepeatUntil(iDefaultCalendar.iRepeatUntil);
				setMaxNumberOfConsequtiveRepeats(iDefaultCalendar.iMaxNumberOfConsequtiveRepeats);
				setDontDisturbPeriodsEnabled(iDefaultCalendar.iEnableDontDisturbPeriods);
				// Do-not-disturb periods are copied as a whole set through copyFrom rather than
				// through a setter.
				iDontDisturbPeriods.copyFrom(iDefaultCalendar.iDontDisturbPeriods);
				setNotificationSoundDisabledWhileInDontDisturbPeriod(iDefaultCalendar.iDisableNotificationSoundWhileInDontDisturbPeriod);
				setNotificationVibrationDisabledWhileInDontDisturbPeriod(iDefaultCalendar.iDisableNotificationVibrationWhileInDontDisturbPeriod);
				setNotificationLedDisabledWhileInDontDisturbPeriod(iDefaultCalendar.iDisableNotificationLedWhileInDontDisturbPeriod);
				setEnableCustomManagementForAllDayEvents(iDefaultCalendar.iEnableCustomManagementForAllDayEvents);
				setDisableAllDayEventsStockAlerts(iDefaultCalendar.iDisableAllDayEventsStockAlerts);
				setCustomAlertsForAllDayEventsDaysBefore(iDefaultCalendar.iCustomAlertsForAllDayEventsDaysBefore);
				setCustomAlertsForAllDayEventsHour(iDefaultCalendar.iCustomAlertsForAllDayEventsHour);
			}
		}

		/**
		 * Stores the value under the plain setting name, without the calendar id, and removes this
		 * calendar's id-qualified key from the preferences map. The returned map therefore has the
		 * same key names for every calendar.
		 */
		private void backup(Map<String, Object> ret, String name, Object value, Map<String, Object> preferences) {
			ret.put(name, value);
			preferences.remove(getCalendarPreferenceKey(name, id));
		}

		private Map<String, Object> backup(Map<String, Object> preferences) {
			// Only the default calendar (id -1) and calendars with their own settings are backed
			// up. An unpersisted calendar returns null and leaves its keys in the map, since it
			// still follows the defaults.
			if ((id == -1) || (iPersisted)) {
				preferences.remove(getCalendarPreferenceKey("calendar-is-persisted", id));
				Map<String, Object> ret = new HashMap<String, Object>();
				// The raw field is saved rather than areNotificationsEnabled(), so the device
				// calendar's visibility never goes into the backup.
				backup(ret, "calendar-notifications-enabled", iNotificationsEnabled, preferences);
				backup(ret, "calendar-priority", iPriority, preferences);
				backup(ret, "calendar-notification-alert-mode", iAlertMode, preferences);
				backup(ret, "calendar-notification-speech-text-on-first-alert", iSpeechTextOnFirstAlert, preferences);
				backup(ret, "calendar-notification-speech-text-on-reminder-alert", iSpeechTextOnReminderAlert, preferences);
				backup(ret, "calendar-notification-sound", iSound, preferences);
				backup(ret, "calendar-notification-sound-repeats", iSoundRepeats, preferences);
				backup(ret, "calendar-notification-sound-pause-between-repeats", iSoundRepeatsPause, preferences);
				backup(ret, "calendar-notification-volume", iVolume, preferences);
				backup(ret, "calendar-notification-play-sound-even-if-silenced", iPlaySoundEvenIfSilenced, preferences);
				backup(ret, "calendar-notification-play-sound-according-to-the-system-profile", iPlaySoundAccordingToSystemProfile, preferences);
				backup(ret, "dont-play-sounds-while-in-airplane-mode", iDontPlaySoundsWhileInAirplaneMode, preferences);
				backup(ret, "calendar-notification-vibration", iVibration, preferences);
				backup(ret, "calendar-notification-vibration-pattern", iVibrationPattern, preferences);
				backup(ret, "calendar-notification-vibration-repeats", iVibrationRepeats, preferences);
				backup(ret, "calendar-notification-led-color", iLedColor, preferences);
				backup(ret, "calendar-notification-led-on-time", iLedOnTime, preferences);
				backup(ret, "calendar-notification-led-off-time", iLedOffTime, preferences);
				backup(ret, "calendar-notification-repeat-interval", iRepeatsInterval, preferences);
				backup(ret, "calendar-notification-repeat-events-end", iRepeatUntil, preferences);
				backup(ret, "calendar-notification-max-number-of-consequtive-repeats", iMaxNumberOfConsequtiveRepeats, preferences);
				backup(ret, "enable-dont-disturb-periods", iEnableDontDisturbPeriods, preferences);
				iDontDisturbPeriods.backup(ret, preferences);
				backup(ret, "disable-notification-sound-while-in-dont-disturb-period", iDisableNotificationSoundWhileInDontDisturbPeriod, preferences);
				backup(ret, "disable-notification-vibration-while-in-dont-disturb-period", iDisableNotificationVibrationWhileInDontDisturbPeriod, preferences);
				backup(ret, "disable-notification-led-while-in-dont-disturb-period", iDisableNotificationLedWhileInDontDisturbPeriod, preferences);
				backup(ret, "enable-custom-management-for-all-day-events", iEnableCustomManagementForAllDayEvents, preferences);
				backup(ret, "disable-all-day-events-stock-alerts", iDisableAllDayEventsStockAlerts, preferences);
				backup(ret, "custom-alerts-for-all-day-events-days-before", iCustomAlertsForAllDayEventsDaysBefore, preferences);
				backup(ret, "custom-alerts-for-all-day-events-hour", iCustomAlertsForAllDayEventsHour, preferences);
				return ret;
			} else return null;
		}

		public void restore(Map<String, Object> preferences) {
			// Persisting first copies the current defaults, so any key missing from the map keeps
			// the default value rather than an unset field. Each key that is present must hold the
			// boxed type backup wrote for it. A different type throws ClassCastException, and a
			// null Boolean, Integer or Long throws NullPointerException when unboxed.
			if (id != -1) persist();
			if (preferences.containsKey("calendar-notifications-enabled")) setNotificationsEnabled((Boolean) preferences.get("calendar-notifications-enabled"));
			if (preferences.containsKey("calendar-priority")) setPriority((Integer) preferences.get("calendar-priority"));
			if (preferences.containsKey("calendar-notification-alert-mode")) setAlertMode((String) preferences.get("calendar-notification-alert-mode"));
			if (preferences.containsKey("calendar-notification-speech-text-on-first-alert")) setSpeechTextOnFirstAlert((String) preferences.get("calendar-notification-speech-text-on-first-alert"));
			if (preferences.containsKey("calendar-notification-speech-text-on-reminder-alert")) setSpeechTextOnReminderAlert((String) preferences.get("calendar-notification-speech-text-on-reminder-alert"));
			if (preferences.containsKey("calendar-notification-sound")) setSound((String) preferences.get("calendar-notification-sound"));
			if (preferences.containsKey("calendar-notification-sound-repeats")) setSoundRepeats((Integer) preferences.get("calendar-notification-sound-repeats"));
			// The sound pause, the repeat interval and the all-day alert hour are read as Long.
			// The other numeric settings are read as Integer, matching the types backup stored.
			if (preferences.containsKey("calendar-notification-sound-pause-between-repeats")) setSoundRepeatsPause((Long) preferences.get("calendar-notification-sound-pause-between-repeats"));
			if (preferences.containsKey("calendar-notification-volume")) setVolume(((Integer) preferences.get("calendar-notification-volume")).intValue());
			if (preferences.containsKey("calendar-notification-play-sound-even-if-silenced")) setPlaySoundEvenIfSilenced((Boolean) preferences.get("calendar-notification-play-sound-even-if-silenced"));
			if (preferences.containsKey("calendar-notification-play-sound-according-to-the-system-profile")) setPlaySoundAccordingToSystemProfile((String) preferences.get("calendar-notification-play-sound-according-to-the-system-profile"));
			if (preferences.containsKey("dont-play-sounds-while-in-airplane-mode")) setDontPlaySoundsWhileInAirplaneMode((Boolean) preferences.get("dont-play-sounds-while-in-airplane-mode"));
			if (preferences.containsKey("calendar-notification-vibration")) setVibration((String) preferences.get("calendar-notification-vibration"));
			if (preferences.containsKey("calendar-notification-vibration-pattern")) setVibrationPattern((String) preferences.get("calendar-notification-vibration-pattern"));
			if (preferences.containsKey("calendar-notification-vibration-repeats")) setVibrationRepeats((Integer) preferences.get("calendar-notification-vibration-repeats"));
			if (preferences.containsKey("calendar-notification-led-color")) setLedColor((String) preferences.get("calendar-notification-led-color"));
			if (preferences.containsKey("calendar-notification-led-on-time")) setLedOnTime((Integer) preferences.get("calendar-notification-led-on-time"));
			if (preferences.containsKey("calendar-notification-led-off-time")) setLedOffTime((Integer) preferences.get("calendar-notification-led-off-time"));
			if (preferences.containsKey("calendar-notification-repeat-interval")) setRepeatsInterval((Long) preferences.get("calendar-notification-repeat-interval"));
			if (preferences.containsKey("calendar-notification-repeat-events-end")) setRepeatUntil((String) preferences.get("calendar-notification-repeat-events-end"));
			if (preferences.containsKey("calendar-notification-max-number-of-consequtive-repeats")) setMaxNumberOfConsequtiveRepeats((Integer) preferences.get("calendar-notification-max-number-of-consequtive-repeats"));
			if (preferences.containsKey("enable-dont-disturb-periods")) setDontDisturbPeriodsEnabled((Boolean) preferences.get("enable-dont-disturb-periods"));
			iDontDisturbPeriods.restore(preferences);
			if (preferences.containsKey("disable-notification-sound-while-in-dont-disturb-period")) setNotificationSoundDisabledWhileInDontDisturbPeriod((Boolean) preferences.get("disable-notification-sound-while-in-dont-disturb-period"));
			if (preferences.containsKey("disable-notification-vibration-while-in-dont-disturb-period")) setNotificationVibrationDisabledWhileInDontDisturbPeriod((Boolean) preferences.get("disable-notification-vibration-while-in-dont-disturb-period"));
			if (preferences.containsKey("disable-notification-led-while-in-dont-disturb-period")) setNotificationLedDisabledWhileInDontDisturbPeriod((Boolean) preferences.get("disable-notification-led-while-in-dont-disturb-period"));
			if (preferences.containsKey("enable-custom-management-for-all-day-events")) setEnableCustomManagementForAllDayEvents((Boolean) preferences.get("enable-custom-management-for-all-day-events"));
			if (preferences.containsKey("disable-all-day-events-stock-alerts")) setDisableAllDayEventsStockAlerts((Boolean) preferences.get("disable-all-day-events-stock-alerts"));
			if (preferences.containsKey("custom-alerts-for-all-day-events-days-before")) setCustomAlertsForAllDayEventsDaysBefore((Integer) preferences.get("custom-alerts-for-all-day-events-days-before"));
			if (preferences.containsKey("custom-alerts-for-all-day-events-hour")) setCustomAlertsForAllDayEventsHour((Long) preferences.get("custom-alerts-for-all-day-events-hour"));
		}

		public void remove() {
			// The default calendar (id -1) is never removed. For other calendars every
			// id-qualified key is deleted, the persisted marker included, and the instance is
			// evicted from iCalendars.
			if (id != -1) {
				removeKey(getCalendarPreferenceKey("calendar-notifications-enabled", id));
				removeKey(getCalendarPreferenceKey("calendar-priority", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-alert-mode", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-speech-text-on-first-alert", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-speech-text-on-reminder-alert", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-sound", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-sound-repeats", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-sound-pause-between-repeats", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-volume", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-play-sound-even-if-silenced", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-play-sound-according-to-the-system-profile", id));
				removeKey(getCalendarPreferenceKey("dont-play-sounds-while-in-airplane-mode", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-vibration", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-vibration-pattern", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-vibration-repeats", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-led-color", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-led-on-time", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-led-off-time", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-repeat-interval", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-repeat-events-end", id));
				removeKey(getCalendarPreferenceKey("calendar-notification-max-number-of-consequtive-repeats", id));
				removeKey(getCalendarPreferenceKey("enable-dont-disturb-periods", id));
				iDontDisturbPeriods.removeAll();
				removeKey(getCalendarPreferenceKey("disable-notification-sound-while-in-dont-disturb-period", id));
				removeKey(getCalendarPreferenceKey("disable-notification-vibration-while-in-dont-disturb-period", id));
				removeKey(getCalendarPreferenceKey("disable-notification-led-while-in-dont-disturb-period", id));
				removeKey(getCalendarPreferenceKey("enable-custom-management-for-all-day-events", id));
				removeKey(getCalendarPreferenceKey("disable-all-day-events-stock-alerts", id));
				removeKey(getCalendarPreferenceKey("custom-alerts-for-all-day-events-days-before", id));
				removeKey(getCalendarPreferenceKey("custom-alerts-for-all-day-events-hour", id));
				removeKey(getCalendarPreferenceKey("calendar-is-persisted", id));
				iCalendars.remove(id);
			}
		}

		public boolean areNotificationsEnabled() {
			// The default calendar always reports notifications as enabled.
			if (id == -1) return true;
			// With visibility synchronization on, the device calendar's visibility decides and the
			// stored flag is ignored. With it off, the stored flag decides.
			return getBoolean("synchronize-calendar-visibility", SYNCHRONIZE_CALENDAR_VISIBILITY_DEFAULT)?
					DeviceCalendarDriver.isCalendarVisible(getContext(), id) : iNotificationsEnabled;
		}

		public void setNotificationsEnabled(boolean notificationsEnabled) {
			// The call is ignored for the default calendar. The flag is stored even while
			// synchronization is on, and the device calendar's visibility is only pushed when
			// synchronization is on.
			if (id != -1) {
				putBoolean(getCalendarPreferenceKey("calendar-notifications-enabled", id), iNotificationsEnabled = notificationsEnabled);
				if (getBoolean("synchronize-calendar-visibility", SYNCHRONIZE_CALENDAR_VISIBILITY_DEFAULT)) DeviceCalendarDriver.setCalendarVisibility(getContext(), id, notificationsEnabled);
			}
		}

		/**
		 * Until this calendar is persisted, reads go to the default calendar, so changes to the
		 * defaults reach every calendar that was never customized. The other getters follow the
		 * same rule.
		 */
		public int getPriority() {
			return (! iPersisted)?iDefaultCalendar.iPriority:iPriority;
		}

		public void setPriority(int priority) {
			// persist() must come before the write. The first change to any single setting copies
			// every default into this calendar. Once iPersisted is true, the getters stop falling
			// back to the default calendar and would otherwise return zero or null for fields that
			// were never set.
			persist();
			putInteger(getCalendarPreferenceKey("calendar-priority", id), iPriority = priority);
		}

		public String getAlertMode() {
			return (! iPersisted)?iDefaultCalendar.iAlertMode:iAlertMode;
		}

		public void setAlertMode(String alertMode) {
			persist();
			putString(getCalendarPreferenceKey("calendar-notification-alert-mode", id), iAlertMode = alertMode);
		}

		public String getSpeechTextOnFirstAlert() {
			return (! iPersisted)?iDefaultCalendar.iSpeechTextOnFirstAlert:iSpeechTextOnFirstAlert;
		}

		public void setSpeechTextOnFirstAlert(String speechText) {
			persist();
			putString(getCalendarPreferenceKey("calendar-notification-speech-text-on-first-alert", id), iSpeechTextOnFirstAlert = speechText);
		}

		public String getSpeechTextOnReminderAlert() {
			return (! iPersisted)?iDefaultCalendar.iSpeechTextOnReminderAlert:iSpeechTextOnReminderAlert;
		}

		public void setSpeechTextOnReminderAlert(String speechText) {
			persist();
			putString(getCalendarPreferenceKey("calendar-notification-speech-text-on-reminder-alert", id), iSpeechTextOnReminderAlert = speechText);
		}

		/**
		 * All-day events are spoken as a date only, timed events as a date and time, both relative
		 * to now.
		 */
		private String getSpeechTextForEventBegin(AbstractAlarm alarm) {
			return (alarm.allDay?
					SpeechUtilities.getDateRelativeToNow(alarm.begin, R.string.other_day) :
					SpeechUtilities.getDateTimeRelativeToNow(alarm.begin, R.string.other_day));
		}

	}

}

package com.briravex.calendareventsnotifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.preference.PreferenceManager;
import android.util.LongSparseArray;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;
import java.util.Set;

public class ApplicationPreferences {
	public static boolean CALENDAR_ENABLE_DONT_DISTURB_PERIODS_DEFAULT;
	public static boolean CALENDAR_NOTIFICATIONS_ENABLED_DEFAULT;
	public static String CALENDAR_NOTIFICATION_ALERT_MODE_DEFAULT;
	public static boolean CALENDAR_NOTIFICATION_DONT_PLAY_SOUNDS_WHILE_IN_AIRPLANE_MODE_DEFAULT;
	public static String CALENDAR_NOTIFICATION_LED_COLOR_DEFAULT;
	public static int CALENDAR_NOTIFICATION_LED_OFF_TIME_DEFAULT;
	public static int CALENDAR_NOTIFICATION_LED_ON_TIME_DEFAULT;
	public static int CALENDAR_NOTIFICATION_MAX_NUMBER_OF_CONSEQUTIVE_REPEATS_DEFAULT;
	public static String CALENDAR_NOTIFICATION_PLAY_SOUND_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT;
	public static boolean CALENDAR_NOTIFICATION_PLAY_SOUND_EVEN_IF_SILENCED_DEFAULT;
	public static String CALENDAR_NOTIFICATION_REPEAT_ENDS_DEFAULT;
	public static long CALENDAR_NOTIFICATION_REPEAT_INTERVAL_DEFAULT;
	public static long CALENDAR_NOTIFICATION_SOUND_PAUSE_BETWEEN_REPEATS_DEFAULT;
	public static String CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_FIRST_ALERT_DEFAULT;
	public static String CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_REMINDER_ALERT_DEFAULT;
	public static String CALENDAR_NOTIFICATION_VIBRATION_DEFAULT;
	public static String CALENDAR_NOTIFICATION_VIBRATION_PATTERN_DEFAULT;
	public static int CALENDAR_NOTIFICATION_VIBRATION_REPEATS_DEFAULT;
	public static int CALENDAR_NOTIFICATION_VOLUME_DEFAULT;
	public static int CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_DAYS_BEFORE_DEFAULT;
	public static long CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_HOUR_DEFAULT;
	public static boolean DISABLE_ALL_DAY_EVENTS_STOCK_ALERTS_DEFAULT;
	public static boolean DISABLE_NOTIFICATION_LED_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT;
	public static boolean DISABLE_NOTIFICATION_SOUND_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT;
	public static boolean DISABLE_NOTIFICATION_VIBRATION_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT;
	public static boolean ENABLE_CUSTOM_MANAGEMENT_FOR_ALL_DAY_EVENTS_DEFAULT;
	public static String VIBRATION_PATTERN_VALUES_SEPARATOR;
	
	private static Context iContext = null;

	public static void initialize(Context context) {
		iContext = context;
		SharedPreferences preferences = getPreferences();
		initializeConstants();
		// Older settings stored their version under the "version" key
		float version = preferences.getFloat("settings-version", preferences.getFloat("version", 0.0f));
		// Exact float comparison works here because the stored value is always written from the
		// same 4.4f literal.
		if (version != 4.4f) {
			SharedPreferences.Editor editor;
			// A stored version above 4.4, such as 5.0, takes the downgrade path instead.
			if (version < 4.4f) editor = upgrade(context, preferences, version);
			else editor = downgrade(context, preferences, version);
			// downgrade always returns null, so a newer store keeps its values and only has its
			// version keys rewritten.
			if (editor == null) editor = preferences.edit();
			// The older key is dropped so the fallback above only ever applies once.
			editor.remove("version");
			editor.putFloat("settings-version", 4.4f);
			// commit() writes synchronously, so the new version is on disk before initialize
			// returns.
			editor.commit();
		}
	}

	public static SharedPreferences getPreferences() {
		return (PreferenceManager.getDefaultSharedPreferences(getContext()));
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return (getPreferences().getBoolean(key, defaultValue));
	}

	/**
	 * Reads the value and then deletes the key, so the next read returns defaultValue. An absent
	 * key still returns defaultValue, and the remove is then a no-op.
	 */
	public static boolean getOneTimeBoolean(String key, boolean defaultValue) {
		boolean value = getBoolean(key, defaultValue);
		getPreferences().edit().remove(key).commit();
		return (value);
	}

	/**
	 * Every put commits synchronously and blocks the calling thread until the write finishes.
	 */
	public static void putBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public static int getInteger(String key, int defaultValue) {
		return (getPreferences().getInt(key, defaultValue));
	}

	public static int getOneTimeInteger(String key, int defaultValue) {
		int value = getInteger(key, defaultValue);
		getPreferences().edit().remove(key).commit();
		return (value);
	}

	public static void putInteger(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public static long getLong(String key, long defaultValue) {
		return (getPreferences().getLong(key, defaultValue));
	}

	public static long getOneTimeLong(String key, long defaultValue) {
		long value = getLong(key, defaultValue);
		getPreferences().edit().remove(key).commit();
		return (value);
	}

	public static void putLong(String key, long value) {
		getPreferences().edit().putLong(key, value).commit();
	}

	public static String getString(String key, String defaultValue) {
		return (getPreferences().getString(key, defaultValue));
	}

	public static String getOneTimeString(String key, String defaultValue) {
		String value = getString(key, defaultValue);
		getPreferences().edit().remove(key).commit();
		return (value);
	}

	public static void putString(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public static Set<String> getOneTimeStrings(String key, Set<String> defaultValues) {
		Set<String> values = getStrings(key, defaultValues);
		getPreferences().edit().remove(key).commit();
		return (values);
	}

	public static Set<String> getStrings(String key, Set<String> defaultValues) {
		return (getPreferences().getStringSet(key, defaultValues));
	}

	public static void putStrings(String key, Set<String> values) {
		getPreferences().edit().putStringSet(key, values).commit();
	}

	public static float getFloat(String key, float defaultValue) {
		return (getPreferences().getFloat(key, defaultValue));
	}

	public static float getOneTimeFloat(String key, float defaultValue) {
		float value = getFloat(key, defaultValue);
		getPreferences().edit().remove(key).commit();
		return (value);
	}

	public static void putFloat(String key, float value) {
		getPreferences().edit().putFloat(key, value).commit();
	}

	public static boolean hasKey(String key) {
		return (getPreferences().contains(key));
	}

	public static void removeKey(String key) {
		getPreferences().edit().remove(key).commit();
	}

	public static String getPreferencesVersion(Context context) {
		// An absent version key reports "4.4" instead of failing.
		return (Float.toString(getPreferences().getFloat("settings-version", 4.4f)));
	}

	private static SharedPreferences.Editor downgrade(Context context, SharedPreferences preferences, float version) {
	    SharedPreferences.Editor result = null;
		return (result);
	}

	public static class Vibrator {
		private static boolean iHasVibrator = false;
		private static boolean iHasVibratorChecked = false;
		
		/**
		 * repeats is passed to Android as the index in pattern to loop back to. REPEATS_ONCE (-1)
		 * plays the pattern once and REPEATS_FOREVER (0) loops it from the start.
		 */
		public static void vibrate(long[] pattern, int repeats) {
			android.os.Vibrator vibrator = (android.os.Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
			// Patterns with fewer than two values are ignored without vibrating.
			if ((vibrator != null) && (pattern != null) && (pattern.length > 1)) {
				// With an even length the pattern ends on a vibrate slot, so a leading 0 would
				// make looped on-slots run back to back. For example, {0,400,200,400} becomes
				// {500,400,200,400}. The caller's array is changed in place.
				if ((repeats != REPEATS_ONCE) && ((pattern.length % 2) == 0) && (pattern[0] == 0L)) pattern[0] = DEFAULT_VIBRATION_START_DELAY_TO_PREVENT_VIBRATOR_OVERHEAT; // Repeating patterns start after a short delay to prevent vibrator overheat
				LogUtilities.show(ApplicationPreferences.class, String.format("Vibration pattern is: %s", StringUtilities.join(pattern, ",")));
				// API 26 and later take a VibrationEffect, and the alarm usage attributes are
				// attached there.
				if (Build.VERSION.SDK_INT >= 26) {
					final AudioAttributes attr = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build();
					vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeats), attr);
				}else vibrator.vibrate(pattern, repeats);
			}
		}
		
		public static void vibrate(long[] pattern) {
			vibrate(pattern, Vibrator.REPEATS_ONCE);
		}
		
		public static void vibrate(String pattern, int repeats) {
			// split() treats VIBRATION_PATTERN_VALUES_SEPARATOR as a regular expression, and a
			// null pattern throws here.
			vibrate(StringUtilities.toLongs(pattern.split(VIBRATION_PATTERN_VALUES_SEPARATOR)), repeats);
		}
		
		public static void vibrate(String pattern) {
			vibrate(pattern, Vibrator.REPEATS_ONCE);
		}
		
		public static void stop() {
			android.os.Vibrator vibrator = (android.os.Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
			// Cancels any vibration this app started, including looping ones.
			if (vibrator != null) vibrator.cancel();
		}
		
		// Value to use when you want the Vibrator to vibrate once
		public static final int REPEATS_ONCE = -1;
		
		// Other special value to use when you want the Vibrator to vibrate forever
		public static final int REPEATS_FOREVER = 0;
		
		private static final long DEFAULT_VIBRATION_START_DELAY_TO_PREVENT_VIBRATOR_OVERHEAT = 500l; // 0.5 seconds

		/**
		 * The first answer is cached for the life of the process. A missing vibrator service is
		 * also cached as false.
		 */
		public static boolean hasVibrator() {
			if (! iHasVibratorChecked) {
				android.os.Vibrator vibrator = (android.os.Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
				iHasVibrator = ((vibrator != null) && vibrator.hasVibrator());
				iHasVibratorChecked = true;
			}
			return (iHasVibrator);
		}
	}

	/**
	 * Per-calendar settings, with each value stored under its own preference key suffixed by the
	 * calendar id.
	 */
	public static class Calendar {
		/**
		 * This id holds the settings shared as defaults by all calendars.
		 */
		public static final long DEFAULT_CALENDAR_ID = -1;

		private static final String CALENDAR_IS_PERSISTED_KEY = "calendar-is-persisted";
		
		/**
		 * Keyed by calendar id.
		 */
		private static LongSparseArray<Calendar> iCalendars = new LongSparseArray<Calendar>();
		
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
		
		/**
		 * Every field is loaded from preferences once, at construction. The built-in constants are
		 * used for keys that were never stored.
		 */
		private Calendar(long id) {
			Uri defaultNotificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			this.id = id;
			// Only non-default calendars keep a reference to the default instance, so the default
			// calendar never looks itself up while it is being built.
			iDefaultCalendar = ((id == DEFAULT_CALENDAR_ID) ? null : getInstance(DEFAULT_CALENDAR_ID));
			// The default calendar always counts as persisted. Other calendars count as persisted
			// only once their flag has been stored.
			iPersisted = ((id == DEFAULT_CALENDAR_ID) ? true : getBoolean(getCalendarPreferenceKey(CALENDAR_IS_PERSISTED_KEY, id), false));
			iNotificationsEnabled = getBoolean(getCalendarPreferenceKey("calendar-notifications-enabled", id), CALENDAR_NOTIFICATIONS_ENABLED_DEFAULT);
			// A calendar with no stored priority gets 1.
			iPriority = getInteger(getCalendarPreferenceKey("calendar-priority", id), 1);
			iAlertMode = getString(getCalendarPreferenceKey("calendar-notification-alert-mode", id), CALENDAR_NOTIFICATION_ALERT_MODE_DEFAULT);
			iSpeechTextOnFirstAlert = getString(getCalendarPreferenceKey("calendar-notification-speech-text-on-first-alert", id), CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_FIRST_ALERT_DEFAULT);
			iSpeechTextOnReminderAlert = getString(getCalendarPreferenceKey("calendar-notification-speech-text-on-reminder-alert", id), CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_REMINDER_ALERT_DEFAULT);
			// When no sound is stored, the system default notification sound is used, or null if
			// the device has none.
			iSound = getString(getCalendarPreferenceKey("calendar-notification-sound", id), ((defaultNotificationSound != null) ? defaultNotificationSound.toString() : null));
			iSoundRepeats = getInteger(getCalendarPreferenceKey("calendar-notification-sound-repeats", id), 1);
			iSoundRepeatsPause = getLong(getCalendarPreferenceKey("calendar-notification-sound-pause-between-repeats", id), CALENDAR_NOTIFICATION_SOUND_PAUSE_BETWEEN_REPEATS_DEFAULT);
			iVolume = getInteger(getCalendarPreferenceKey("calendar-notification-volume", id), CALENDAR_NOTIFICATION_VOLUME_DEFAULT);
			iPlaySoundEvenIfSilenced = getBoolean(getCalendarPreferenceKey("calendar-notification-play-sound-even-if-silenced", id), CALENDAR_NOTIFICATION_PLAY_SOUND_EVEN_IF_SILENCED_DEFAULT);
			iPlaySoundAccordingToSystemProfile = getString(getCalendarPreferenceKey("calendar-notification-play-sound-according-to-the-system-profile", id), CALENDAR_NOTIFICATION_PLAY_SOUND_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT);
			iDontPlaySoundsWhileInAirplaneMode = getBoolean(getCalendarPreferenceKey("dont-play-sounds-while-in-airplane-mode", id), CALENDAR_NOTIFICATION_DONT_PLAY_SOUNDS_WHILE_IN_AIRPLANE_MODE_DEFAULT);
			iVibration = getString(getCalendarPreferenceKey("calendar-notification-vibration", id), CALENDAR_NOTIFICATION_VIBRATION_DEFAULT);
			iVibrationPattern = getString(getCalendarPreferenceKey("calendar-notification-vibration-pattern", id), CALENDAR_NOTIFICATION_VIBRATION_PATTERN_DEFAULT);
			iVibrationRepeats = getInteger(getCalendarPreferenceKey("calendar-notification-vibration-repeats", id), CALENDAR_NOTIFICATION_VIBRATION_REPEATS_DEFAULT);
			iLedColor = getString(getCalendarPreferenceKey("calendar-notification-led-color", id), CALENDAR_NOTIFICATION_LED_COLOR_DEFAULT);
			iLedOnTime = getInteger(getCalendarPreferenceKey("calendar-notification-led-on-time", id), CALENDAR_NOTIFICATION_LED_ON_TIME_DEFAULT);
			iLedOffTime = getInteger(getCalendarPreferenceKey("calendar-notification-led-off-time", id), CALENDAR_NOTIFICATION_LED_OFF_TIME_DEFAULT);
			iRepeatsInterval = getLong(getCalendarPreferenceKey("calendar-notification-repeat-interval", id), CALENDAR_NOTIFICATION_REPEAT_INTERVAL_DEFAULT);
			iRepeatUntil = getString(getCalendarPreferenceKey("calendar-notification-repeat-events-end", id), CALENDAR_NOTIFICATION_REPEAT_ENDS_DEFAULT);
			iMaxNumberOfConsequtiveRepeats = getInteger(getCalendarPreferenceKey("calendar-notification-max-number-of-consequtive-repeats", id), CALENDAR_NOTIFICATION_MAX_NUMBER_OF_CONSEQUTIVE_REPEATS_DEFAULT);
			iEnableDontDisturbPeriods = getBoolean(getCalendarPreferenceKey("enable-dont-disturb-periods", id), CALENDAR_ENABLE_DONT_DISTURB_PERIODS_DEFAULT);
			// Built fresh for each calendar rather than read from a per-calendar key.
			iDontDisturbPeriods = new DontDisturbPeriods();
			iDisableNotificationSoundWhileInDontDisturbPeriod = getBoolean(getCalendarPreferenceKey("disable-notification-sound-while-in-dont-disturb-period", id), DISABLE_NOTIFICATION_SOUND_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT);
			iDisableNotificationVibrationWhileInDontDisturbPeriod = getBoolean(getCalendarPreferenceKey("disable-notification-vibration-while-in-dont-disturb-period", id), DISABLE_NOTIFICATION_VIBRATION_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT);
			iDisableNotificationLedWhileInDontDisturbPeriod = getBoolean(getCalendarPreferenceKey("disable-notification-led-while-in-dont-disturb-period", id), DISABLE_NOTIFICATION_LED_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT);
			iEnableCustomManagementForAllDayEvents = getBoolean(getCalendarPreferenceKey("enable-custom-management-for-all-day-events", id), ENABLE_CUSTOM_MANAGEMENT_FOR_ALL_DAY_EVENTS_DEFAULT);
			iDisableAllDayEventsStockAlerts = getBoolean(getCalendarPreferenceKey("disable-all-day-events-stock-alerts", id), DISABLE_ALL_DAY_EVENTS_STOCK_ALERTS_DEFAULT);
			iCustomAlertsForAllDayEventsDaysBefore = getInteger(getCalendarPreferenceKey("custom-alerts-for-all-day-events-days-before", id), CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_DAYS_BEFORE_DEFAULT);
			iCustomAlertsForAllDayEventsHour = getLong(getCalendarPreferenceKey("custom-alerts-for-all-day-events-hour", id), CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_HOUR_DEFAULT);
		}
		
		/**
		 * Appends the id after a dash. For example, "calendar-priority" with id 42 gives
		 * "calendar-priority-42", and the default calendar gives "calendar-priority--1".
		 */
		private String getCalendarPreferenceKey(String key, long id) {
			return (String.format("%s-%d", key, id));
		}
		
		public boolean isPersisted() {
			return (iPersisted);
		}
		
	}

}

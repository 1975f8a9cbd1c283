package com.briravex.calendareventsnotifier;

import android.text.format.DateUtils;
import android.widget.Toast;

/**
 * Declares the preference keys, default values, and option lists used by the application's settings.
 */
public class ApplicationPreferences {
	public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=RYO+Software";
	public static final String RYO_SOFTWARE_EMAIL_ADDRESS = "info@app-maker.example";
	public static final String BIRTHDAYS_NOTIFIER_PACKAGE_NAME = "com.briravex.contacteventsnotifier";
	public static final String BIRTHDAYS_NOTIFIER_PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=com.briravex.contacteventsnotifier";

	public static final String PRO_VERSION_KEY = "pro-key";
	public static final String PRO_VERSION_ACCOUNT_KEY = "pro-account";

	public static final String SATURDAY_WEEK_DAY = "saturday";
	public static final String FRIDAY_WEEK_DAY = "friday";
	public static final String MONDAY_WEEK_DAY = "monday";

	/**
	 * This is a Toast duration flag for Toast.makeText, not a number of milliseconds, so it cannot
	 * be used as a delay or timeout.
	 */
	public static final int DEFAULT_TOAST_DURATION = Toast.LENGTH_LONG;
	
	/**
	 * Key strings are the names under which settings are saved. Changing one leaves values saved
	 * under the old text unread, so keep each string exactly as written.
	 */
	public static final String EXTERNAL_CALENDAR_APP_KEY = "external-calendar-app";
	public static final String OTHER_CALENDAR_APP  = "other-calendar-app";
	/**
	 * This field and every other non-final *_DEFAULT field here has no initializer. Until
	 * something assigns it, it holds false, 0, 0L or null, and a read before that sees those
	 * values rather than a real default.
	 */
	public static String EXTERNAL_CALENDAR_APP_DEFAULT;

	public static final String EVENTS_LIST_DISPLAYS_EVENTS_FROM_DISABLED_CALENDARS_KEY = "events-list-displays-events-from-disabled-calendars";
	public static boolean EVENTS_LIST_DISPLAYS_EVENTS_FROM_DISABLED_CALENDARS_DEFAULT;
	public static final String DISPLAY_FUTURE_EVENTS_KEY = "display-future-events";
	public static boolean DISPLAY_FUTURE_EVENTS_DEFAULT;
	public static final String DISPLAY_FUTURE_EVENTS_INTERVAL_KEY = "display-future-events-interval";
	public static long DISPLAY_FUTURE_EVENTS_INTERVAL_DEFAULT;
	public static final String DISPLAY_SNOOZED_EVENTS_KEY = "display-snoozed-events";
	public static boolean DISPLAY_SNOOZED_EVENTS_DEFAULT;
	public static final String DISPLAY_SNOOZED_EVENTS_INTERVAL_KEY = "display-snoozed-events-interval";
	public static long DISPLAY_SNOOZED_EVENTS_INTERVAL_DEFAULT;
	public static final String CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_HOUR_KEY = "custom-alerts-for-all-day-events-hour";
	public static long CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_HOUR_DEFAULT;
	public static final String CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_DAYS_BEFORE_KEY = "custom-alerts-for-all-day-events-days-before";
	public static int CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_DAYS_BEFORE_DEFAULT;

	public static final String CALENDAR_NOTIFICATIONS_ENABLED_KEY = "calendar-notifications-enabled";
	public static boolean CALENDAR_NOTIFICATIONS_ENABLED_DEFAULT;
	public static final String CALENDAR_NOTIFICATIONS_SHOW_ACCOUNT_NAME_KEY = "calendar-notifications-show-account-name";
	public static boolean CALENDAR_NOTIFICATIONS_SHOW_ACCOUNT_NAME_DEFAULT;
	/**
	 * The stored key is "calendar-priority", which does not follow the constant name. Search saved
	 * data by the string, not by the name.
	 */
	public static final String CALENDAR_NOTIFICATION_PRIORITY_KEY = "calendar-priority";
	/**
	 * Priority is bounded to 1..1000 inclusive.
	 */
	public static final int CALENDAR_NOTIFICATION_PRIORITY_MAX = 1000;
	public static final int CALENDAR_NOTIFICATION_PRIORITY_MIN = 1;
	/**
	 * The default equals the minimum. Being private, it can only be read inside this class.
	 */
	private static final int CALENDAR_NOTIFICATION_PRIORITY_DEFAULT = 1;
	public static final String GROUP_NOTIFICATIONS_KEY = "group-notifications";
	public static boolean GROUP_NOTIFICATIONS_DEFAULT;
	public static final String DISMISS_ALERT_WHEN_NOTIFICATION_DELETED_KEY = "dismiss-alert-when-notification-deleted";
	public static boolean DISMISS_ALERT_WHEN_NOTIFICATION_DELETED_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_ALERT_MODE_KEY = "calendar-notification-alert-mode";
	public static String CALENDAR_NOTIFICATION_ALERT_MODE_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_ALERT_MODE_IS_PLAY_SOUND = "play-sound";
	public static final String CALENDAR_NOTIFICATION_ALERT_MODE_IS_SPEECH = "speech";
	public static final String CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_FIRST_ALERT_KEY = "calendar-notification-speech-text-on-first-alert";
	public static String CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_FIRST_ALERT_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_REMINDER_ALERT_KEY = "calendar-notification-speech-text-on-reminder-alert";
	public static String CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_REMINDER_ALERT_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_SOUND_KEY = "calendar-notification-sound";
	public static final String CALENDAR_NOTIFICATION_SOUND_REPEATS_KEY = "calendar-notification-sound-repeats";
	public static final String NO_VIBRATE = "no-vibrate";
	public static final String CALENDAR_NOTIFICATION_VIBRATION_KEY = "calendar-notification-vibration";
	public static String CALENDAR_NOTIFICATION_VIBRATION_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_VIBRATION_PATTERN_KEY = "calendar-notification-vibration-pattern";
	public static String CALENDAR_NOTIFICATION_VIBRATION_PATTERN_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_VIBRATION_REPEATS_KEY = "calendar-notification-vibration-repeats";
	public static int CALENDAR_NOTIFICATION_VIBRATION_REPEATS_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_PLAY_SOUND_EVEN_IF_SILENCED_KEY = "calendar-notification-play-sound-even-if-silenced";
	public static boolean CALENDAR_NOTIFICATION_PLAY_SOUND_EVEN_IF_SILENCED_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_PLAY_SOUND_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY = "calendar-notification-play-sound-according-to-the-system-profile";
	public static String CALENDAR_NOTIFICATION_PLAY_SOUND_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT;
	/**
	 * The stored key ends in "repeat-events-end", unlike the REPEAT_ENDS wording of the constant.
	 */
	public static final String CALENDAR_NOTIFICATION_REPEAT_ENDS_KEY = "calendar-notification-repeat-events-end";
	public static final String CALENDAR_NOTIFICATION_REPEAT_ENDS_WHEN_EVENT_ENDS = "repeat-ends-when-event-ends";
	public static final String CALENDAR_NOTIFICATION_REPEAT_ENDS_WHEN_EVENT_BEGINS = "repeat-ends-when-event-begins";
	public static final String CALENDAR_NOTIFICATION_REPEAT_ENDS_WHEN_EVENT_DISMISSED = "repeat-ends-when-event-manually-dismissed";
	public static String CALENDAR_NOTIFICATION_REPEAT_ENDS_DEFAULT;
	/**
	 * Declared without a value. It stays null until assigned, so indexing it or reading its length
	 * earlier throws NullPointerException. The same holds for the other VALUES and DESCRIPTIONS
	 * arrays.
	 */
	public static String[] CALENDAR_NOTIFICATION_REPEAT_ENDS_VALUES;
	public static String[] CALENDAR_NOTIFICATION_REPEAT_ENDS_DESCRIPTIONS;
	/**
	 * The stored key carries the same spelling as the constant name. Saved values are found only
	 * under this exact text.
	 */
	public static final String CALENDAR_NOTIFICATION_MAX_NUMBER_OF_CONSEQUTIVE_REPEATS_KEY = "calendar-notification-max-number-of-consequtive-repeats";
	public static int CALENDAR_NOTIFICATION_MAX_NUMBER_OF_CONSEQUTIVE_REPEATS_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_REPEAT_INTERVAL_KEY = "calendar-notification-repeat-interval";
	public static long CALENDAR_NOTIFICATION_REPEAT_INTERVAL_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_VOLUME_KEY = "calendar-notification-volume";
	public static int CALENDAR_NOTIFICATION_VOLUME_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_SOUND_PAUSE_BETWEEN_REPEATS_KEY = "calendar-notification-sound-pause-between-repeats";
	public static long CALENDAR_NOTIFICATION_SOUND_PAUSE_BETWEEN_REPEATS_DEFAULT;
	public static final String NO_LED = "";
	public static String[] LED_COLOR_VALUES;
	public static String[] LED_COLOR_DESCRIPTIONS;
	public static final String CALENDAR_NOTIFICATION_LED_COLOR_KEY = "calendar-notification-led-color";
	public static String CALENDAR_NOTIFICATION_LED_COLOR_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_LED_ON_TIME_KEY = "calendar-notification-led-on-time";
	public static int CALENDAR_NOTIFICATION_LED_ON_TIME_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_LED_OFF_TIME_KEY = "calendar-notification-led-off-time";
	public static int CALENDAR_NOTIFICATION_LED_OFF_TIME_DEFAULT;
	/**
	 * The *_WILDCARD_* keys are saved under "...-modifier-for-speech-text" strings, so constant
	 * name and stored key differ in that word. Their default fields end in _KEY_DEFAULT.
	 */
	public static final String CALENDAR_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY = "calendar-name-modifier-for-speech-text";
	public static String CALENDAR_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static final String ACCOUNT_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY = "account-name-modifier-for-speech-text";
	public static String ACCOUNT_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static final String EVENT_TITLE_WILDCARD_FOR_SPEECH_TEXT_KEY = "event-title-modifier-for-speech-text";
	public static String EVENT_TITLE_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static final String EVENT_DESCRIPTION_WILDCARD_FOR_SPEECH_TEXT_KEY = "event-description-modifier-for-speech-text";
	public static String EVENT_DESCRIPTION_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static final String EVENT_BEGIN_WILDCARD_FOR_SPEECH_TEXT_KEY = "event-begin-modifier-for-speech-text";
	public static String EVENT_BEGIN_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static final String EVENT_END_WILDCARD_FOR_SPEECH_TEXT_KEY = "event-end-modifier-for-speech-text";
	public static String EVENT_END_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static final String EVENT_RELEVANT_MOMENT_WILDCARD_FOR_SPEECH_TEXT_KEY = "event-relevant-moment-modifier-for-speech-text";
	public static String EVENT_RELEVANT_MOMENT_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static final String EVENT_ORIGINAL_ALERT_TIME_WILDCARD_FOR_SPEECH_TEXT_KEY = "event-original-alert-time-modifier-for-speech-text";
	public static String EVENT_ORIGINAL_ALERT_TIME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static final String APP_VIBRATION_PROFILES_KEY = "app-vibration-profiles";
	public static String APP_VIBRATION_PROFILES_DEFAULT;
	public static final String HIDE_NOTIFICATIONS_FROM_LOCKSCREEN_KEY = "hide-notifications-from-lockscreen";
	public static boolean HIDE_NOTIFICATIONS_FROM_LOCKSCREEN_DEFAULT;
	public static final String EVENT_TITLE_MAX_LINES_KEY = "event-title-max-lines";
	public static int EVENT_TITLE_MAX_LINES_DEFAULT;
	public static final String EVENT_DESCRIPTION_MAX_LINES_KEY = "event-description-max-lines";
	public static int EVENT_DESCRIPTION_MAX_LINES_DEFAULT;
	public static final String NOTIFICATION_SCREEN_ORIENTATION_KEY = "notification-screen-orientation";
	public static final String NOTIFICATION_SCREEN_ORIENTATION_PORTRAIT = "portrait";
	public static final String NOTIFICATION_SCREEN_ORIENTATION_LANDSCAPE = "landscape";
	public static final String NOTIFICATION_SCREEN_ORIENTATION_USE_SENSORS = "use-sensors";
	public static String NOTIFICATION_SCREEN_ORIENTATION_DEFAULT;
	public static final String NOTIFICATION_SET_SCREEN_ON_KEY = "notification-set-screen-on";
	/**
	 * The stored value is "allways". Saved choices are matched against this exact text, so it
	 * cannot change without orphaning them.
	 */
	public static final String NOTIFICATION_SET_SCREEN_ON_ALLWAYS = "allways";
	public static final String NOTIFICATION_SET_SCREEN_ON_ONLY_IF_SOUND_NOT_PLAYED = "only-if-sound-not-played";
	public static final String NOTIFICATION_SET_SCREEN_ON_NEVER = "never";
	public static String NOTIFICATION_SET_SCREEN_ON_DEFAULT;
	public static String[] NOTIFICATION_SET_SCREEN_ON_VALUES;
	public static String[] NOTIFICATION_SET_SCREEN_ON_DESCRIPTIONS;
	public static final String DEBUG_MODE_KEY = "debug-mode";
	public static boolean DEBUG_MODE_DEFAULT;
	public static int MAX_NUMBER_OF_REMEMBERED_SNOOZE_TIMES_DEFAULT;
	/**
	 * Remembered snooze times are bounded to 3..15 inclusive. The non-final default above is not
	 * tied to these bounds here, so any value assigned to it must fall inside them.
	 */
	public static final int MAX_NUMBER_OF_REMEMBERED_SNOOZE_TIMES = 15;
	public static final int MIN_NUMBER_OF_REMEMBERED_SNOOZE_TIMES = 3;
	public static final String MAX_NUMBER_OF_REMEMBERED_SNOOZE_TIMES_KEY = "max-number-of-remembered-snooze-times";
	/**
	 * This key has no _KEY suffix and no default field declared with it.
	 */
	public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";
	public static final String DISABLE_ALL_DAY_EVENTS_STOCK_ALERTS_KEY = "disable-all-day-events-stock-alerts";
	public static boolean DISABLE_ALL_DAY_EVENTS_STOCK_ALERTS_DEFAULT;
	public static final String ENABLE_CUSTOM_MANAGEMENT_FOR_ALL_DAY_EVENTS_KEY = "enable-custom-management-for-all-day-events";
	public static boolean ENABLE_CUSTOM_MANAGEMENT_FOR_ALL_DAY_EVENTS_DEFAULT;
	public static final String ACCOUNT_CALENDARS_VISIBLE_KEY = "account-calendars-visible";
	public static boolean ACCOUNT_CALENDARS_VISIBLE_DEFAULT;
	public static final String NOTIFICATION_ACTION_BUTTONS_STYLE_KEY = "notification-action-buttons-style";
	public static String ACTION_BUTTONS_STYLE_TEXT = "text";
	public static String ACTION_BUTTONS_STYLE_ICON = "icon";
	public static String ACTION_BUTTONS_STYLE_TEXT_AND_ICON = "text-and-icon";
	public static String[] ACTION_BUTTON_STYLES_DESCRIPTIONS;
	public static String NOTIFICATION_ACTION_BUTTONS_STYLE_DEFAULT;
	public static final String ALLOW_OUT_OF_TIME_CALENDAR_ALERTS_KEY = "allow-out-of-time-calendar-alerts";
	public static boolean ALLOW_OUT_OF_TIME_CALENDAR_ALERTS_DEFAULT;
	public static final String ENABLE_ONE_CLICK_SNOOZE_INTERVALS_KEY = "enable-one-click-snooze-intervals";
	public static boolean ENABLE_ONE_CLICK_SNOOZE_INTERVALS_DEFAULT;
	public static final String LAST_USED_SNOOZE_TIMES_KEY = "last-used-snooze-times";
	/**
	 * Twelve hours in milliseconds: 12 × 3,600,000 = 43,200,000 ms.
	 */
	public static final long LICENSE_GRACE_TIME = DateUtils.HOUR_IN_MILLIS * 12;
	public static final String AUTOMATICALLY_DISMISS_SIMILAR_ALERTS_KEY = "automatically-dismiss-similar-alerts";
	public static boolean AUTOMATICALLY_DISMISS_SIMILAR_ALERTS_DEFAULT;
	public static final String ON_SNOOZED_ALERT_TOAST_TYPE = "on-snoozed-alert";
	public static final String ON_DISMISSED_ALERT_TOAST_TYPE = "on-dismissed-alert";
	public static final String ON_COMPLETED_EVENT_TOAST_TYPE = "on-completed-event";
	public static final String ON_UNCOMPLETED_EVENT_TOAST_TYPE = "on-uncompleted-event";
	public static final String ON_ERROR_TOAST_TYPE = "on-error";
	public static final String OTHER_TOASTS_TYPE = "other-toasts";
	public static final String ON_SILENCED_ALERT_TOAST_TYPE = "on-silenced-alert";
	public static final String ON_UNSILENCED_ALERT_TOAST_TYPE = "on-unsilenced-alert";

	/**
	 * "one-click-snooze-interval" is a leading substring of this count key,
	 * "one-click-snooze-intervals". A startsWith scan on the prefix therefore also matches the
	 * count key.
	 */
	public static final String ONE_CLICK_SNOOZE_INTERVALS_COUNT_KEY = "one-click-snooze-intervals";
	public static final String ONE_CLICK_SNOOZE_INTERVAL_PREFIX_KEY = "one-click-snooze-interval";

	public static final String ENABLE_SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_KEY = "enable-settings-that-depends-of-active-events";
	public static boolean ENABLE_SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_DEFAULT;
	/**
	 * Final and fixed at false, unlike the neighbouring String defaults, which are left
	 * unassigned.
	 */
	public static final boolean SET_AIRPLANE_MODE_DEPENDING_OF_ACTIVE_EVENTS_ENABLED_DEFAULT = false;
	public static String SET_AIRPLANE_MODE_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT;
	public static final String DISABLE_NOTIFICATION_SOUND_DEPENDING_OF_ACTIVE_EVENTS_KEY = "disable-notification-sound-depending-of-active-events";
	public static String DISABLE_NOTIFICATION_SOUND_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT;
	public static final String DISABLE_NOTIFICATION_PHONE_VIBRATION_DEPENDING_OF_ACTIVE_EVENTS_KEY = "disable-notification-phone-vibration-depending-of-active-events";
	public static String DISABLE_NOTIFICATION_PHONE_VIBRATION_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT;
	public static final String DISABLE_NOTIFICATION_LED_DEPENDING_OF_ACTIVE_EVENTS_KEY = "disable-notification-led-depending-of-active-events";
	public static String DISABLE_NOTIFICATION_LED_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT;
	
	public static final String CALENDAR_ENABLE_DONT_DISTURB_PERIODS_KEY = "enable-dont-disturb-periods";
	public static boolean CALENDAR_ENABLE_DONT_DISTURB_PERIODS_DEFAULT;
	/**
	 * Here "dont-disturb-period" is also a leading substring of the count key
	 * "dont-disturb-periods". Both strings are private, so only this class can form these keys.
	 */
	private static final String CALENDAR_DONT_DISTURB_PERIOD_KEY_PREFIX = "dont-disturb-period";
	private static final String CALENDAR_DONT_DISTURB_PERIODS_COUNT = "dont-disturb-periods";
	
	/**
	 * The NOT_DISTURB constants are saved under keys spelled "dont-disturb".
	 */
	public static final String DISABLE_NOTIFICATION_SOUND_WHILE_IN_NOT_DISTURB_PERIOD_KEY = "disable-notification-sound-while-in-dont-disturb-period";
	public static boolean DISABLE_NOTIFICATION_SOUND_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT;
	public static final String DISABLE_NOTIFICATION_LED_WHILE_IN_NOT_DISTURB_PERIOD_KEY = "disable-notification-led-while-in-dont-disturb-period";
	public static boolean DISABLE_NOTIFICATION_LED_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT;
	public static final String DISABLE_NOTIFICATION_VIBRATION_WHILE_IN_NOT_DISTURB_PERIOD_KEY = "disable-notification-vibration-while-in-dont-disturb-period";
	public static boolean DISABLE_NOTIFICATION_VIBRATION_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT;
	/**
	 * The stored key has no "calendar-notification" prefix, although the constant name has one.
	 */
	public static final String CALENDAR_NOTIFICATION_DONT_PLAY_SOUNDS_WHILE_IN_AIRPLANE_MODE_KEY = "dont-play-sounds-while-in-airplane-mode";
	public static boolean CALENDAR_NOTIFICATION_DONT_PLAY_SOUNDS_WHILE_IN_AIRPLANE_MODE_DEFAULT;
	public static final String DONT_SHOW_POPUPS_FOR_SILENCED_ALERTS_KEY = "dont-show-popups-for-silenced-alerts";
	public static boolean DONT_SHOW_POPUPS_FOR_SILENCED_ALERTS_DEFAULT;
	public static final String DELAY_ALARMS_WHILE_IN_CALL_KEY = "delay-alarms-while-in-call";
	public static boolean DELAY_ALARMS_WHILE_IN_CALL_DEFAULT;
	public static final String DO_NOT_PLAY_SOUNDS_IF_SCREEN_IS_ON_KEY = "do-not-play-sounds-if-screen-is-on";
	public static boolean DO_NOT_PLAY_SOUNDS_IF_SCREEN_IS_ON_DEFAULT;
	public static final String DO_NOT_DISTURB_IF_SCREEN_IS_ON_KEY = "do-not-disturb-if-screen-is-on";
	public static boolean DO_NOT_DISTURB_IF_SCREEN_IS_ON_DEFAULT;
}

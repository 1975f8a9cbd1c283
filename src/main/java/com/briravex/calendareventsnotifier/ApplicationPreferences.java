/*
 * Keeps every application setting in the default SharedPreferences: string keys, defaults loaded
 * from resources, typed get and put helpers that commit at once, and a versioned migration that
 * initialize runs. initialize(context) must come before any other call, because the stored
 * context, the preferences and the non-final defaults all stay unset until then. Per-calendar
 * settings live in cached Calendar objects whose keys end in the calendar id, and a calendar that
 * was never persisted reads the default calendar (id -1) instead. Nested helpers encode snooze
 * times as "millis:type" and don't-disturb periods as joined strings, describe intervals and
 * speech text, and back up or restore the whole set.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.LongSparseArray;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import com.briravex.dialogs.SetSnoozeTimeDialog;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.VolumeUtilities;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
	 * Toast length used when a caller does not pick one. It is the platform's long length, which
	 * is separate from the TOAST_DURATION_* codes declared further down.
	 */
	public static final int DEFAULT_TOAST_DURATION = Toast.LENGTH_LONG;
	
	public static final String EXTERNAL_CALENDAR_APP_KEY = "external-calendar-app";
	public static final String OTHER_CALENDAR_APP  = "other-calendar-app";
	/**
	 * Like every non-final *_DEFAULT field in this class, this stays null, false or zero until
	 * initializeConstants copies it from a string resource. Reading it before initialize therefore
	 * gives that zero value, not the configured default.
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
	public static final String CALENDAR_NOTIFICATION_PRIORITY_KEY = "calendar-priority";
	/**
	 * Inclusive range for a calendar's priority, 1 to 1000. The Calendar constructor falls back to
	 * the literal 1, which is the same value as the private default declared next.
	 */
	public static final int CALENDAR_NOTIFICATION_PRIORITY_MAX = 1000;
	public static final int CALENDAR_NOTIFICATION_PRIORITY_MIN = 1;
	private static final int CALENDAR_NOTIFICATION_PRIORITY_DEFAULT = 1;
	public static final String GROUP_NOTIFICATIONS_KEY = "group-notifications";
	public static boolean GROUP_NOTIFICATIONS_DEFAULT;
	public static final String DISMISS_ALERT_WHEN_NOTIFICATION_DELETED_KEY = "dismiss-alert-when-notification-deleted";
	public static boolean DISMISS_ALERT_WHEN_NOTIFICATION_DELETED_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_ALERT_MODE_KEY = "calendar-notification-alert-mode";
	public static String CALENDAR_NOTIFICATION_ALERT_MODE_DEFAULT;
	/**
	 * The two alert modes a calendar can store under CALENDAR_NOTIFICATION_ALERT_MODE_KEY: play
	 * the calendar's sound, or speak a text. The first-alert and reminder speech templates
	 * declared next hold that text.
	 */
	public static final String CALENDAR_NOTIFICATION_ALERT_MODE_IS_PLAY_SOUND = "play-sound";
	public static final String CALENDAR_NOTIFICATION_ALERT_MODE_IS_SPEECH = "speech";
	public static final String CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_FIRST_ALERT_KEY = "calendar-notification-speech-text-on-first-alert";
	public static String CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_FIRST_ALERT_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_REMINDER_ALERT_KEY = "calendar-notification-speech-text-on-reminder-alert";
	public static String CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_REMINDER_ALERT_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_SOUND_KEY = "calendar-notification-sound";
	public static final String CALENDAR_NOTIFICATION_SOUND_REPEATS_KEY = "calendar-notification-sound-repeats";
	/**
	 * Vibration mode that turns vibration off. Calendar.shouldVibrate(String) returns false for
	 * it, and it is always the last entry of VIBRATION_VALUES.
	 */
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
	 * Repeat-end modes: stop once the event ends, once it begins, or only when the alert is
	 * dismissed by hand. Calendar.areRepeatsEnded compares the first two with the current time and
	 * treats any other stored value as never ended.
	 */
	public static final String CALENDAR_NOTIFICATION_REPEAT_ENDS_KEY = "calendar-notification-repeat-events-end";
	public static final String CALENDAR_NOTIFICATION_REPEAT_ENDS_WHEN_EVENT_ENDS = "repeat-ends-when-event-ends";
	public static final String CALENDAR_NOTIFICATION_REPEAT_ENDS_WHEN_EVENT_BEGINS = "repeat-ends-when-event-begins";
	public static final String CALENDAR_NOTIFICATION_REPEAT_ENDS_WHEN_EVENT_DISMISSED = "repeat-ends-when-event-manually-dismissed";
	public static String CALENDAR_NOTIFICATION_REPEAT_ENDS_DEFAULT;
	/**
	 * Parallel arrays filled by initializeConstants. Index i of the values matches index i of the
	 * descriptions, so a list preference can show one and store the other.
	 */
	public static String[] CALENDAR_NOTIFICATION_REPEAT_ENDS_VALUES;
	public static String[] CALENDAR_NOTIFICATION_REPEAT_ENDS_DESCRIPTIONS;
	/**
	 * Upper limit on consecutive repeats. getSound(alarm) and shouldVibrate(alarm) use it only
	 * when it is above zero, so zero or a negative value means no limit.
	 */
	public static final String CALENDAR_NOTIFICATION_MAX_NUMBER_OF_CONSEQUTIVE_REPEATS_KEY = "calendar-notification-max-number-of-consequtive-repeats";
	public static int CALENDAR_NOTIFICATION_MAX_NUMBER_OF_CONSEQUTIVE_REPEATS_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_REPEAT_INTERVAL_KEY = "calendar-notification-repeat-interval";
	public static long CALENDAR_NOTIFICATION_REPEAT_INTERVAL_DEFAULT;
	/**
	 * Per-calendar volume. The sign carries meaning: a negative stored value means the system
	 * volume is used, and getVolume returns the absolute value.
	 */
	public static final String CALENDAR_NOTIFICATION_VOLUME_KEY = "calendar-notification-volume";
	public static int CALENDAR_NOTIFICATION_VOLUME_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_SOUND_PAUSE_BETWEEN_REPEATS_KEY = "calendar-notification-sound-pause-between-repeats";
	public static long CALENDAR_NOTIFICATION_SOUND_PAUSE_BETWEEN_REPEATS_DEFAULT;
	/**
	 * LED colour value that means no LED. isShowingLed treats a colour equal to this as off, and
	 * setLedColor(builder) then leaves the notification lights unset.
	 */
	public static final String NO_LED = "";
	/**
	 * Colour values and their labels, both read from resource arrays. The two arrays are meant to
	 * be indexed together, so the resource files must keep them the same length and order.
	 */
	public static String[] LED_COLOR_VALUES;
	public static String[] LED_COLOR_DESCRIPTIONS;
	public static final String CALENDAR_NOTIFICATION_LED_COLOR_KEY = "calendar-notification-led-color";
	public static String CALENDAR_NOTIFICATION_LED_COLOR_DEFAULT;
	/**
	 * Blink timing passed to NotificationCompat.Builder.setLights as the on and off durations in
	 * milliseconds.
	 */
	public static final String CALENDAR_NOTIFICATION_LED_ON_TIME_KEY = "calendar-notification-led-on-time";
	public static int CALENDAR_NOTIFICATION_LED_ON_TIME_DEFAULT;
	public static final String CALENDAR_NOTIFICATION_LED_OFF_TIME_KEY = "calendar-notification-led-off-time";
	public static int CALENDAR_NOTIFICATION_LED_OFF_TIME_DEFAULT;
	/**
	 * Each wildcard key stores placeholder text that Calendar.getSpeechText replaces inside a
	 * speech template. The defaults come from resources, and SpeechTextModifiers lists the same
	 * eight keys in the same order.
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
	/**
	 * Comma-joined list of system profile names in which the app-settings vibration mode vibrates.
	 * shouldVibrate(String) splits it and checks the current profile against it.
	 */
	public static final String APP_VIBRATION_PROFILES_KEY = "app-vibration-profiles";
	public static String APP_VIBRATION_PROFILES_DEFAULT;
	public static final String HIDE_NOTIFICATIONS_FROM_LOCKSCREEN_KEY = "hide-notifications-from-lockscreen";
	public static boolean HIDE_NOTIFICATIONS_FROM_LOCKSCREEN_DEFAULT;
	public static final String EVENT_TITLE_MAX_LINES_KEY = "event-title-max-lines";
	public static int EVENT_TITLE_MAX_LINES_DEFAULT;
	public static final String EVENT_DESCRIPTION_MAX_LINES_KEY = "event-description-max-lines";
	public static int EVENT_DESCRIPTION_MAX_LINES_DEFAULT;
	/**
	 * Orientation choices for the alert screen: fixed portrait, fixed landscape, or follow the
	 * sensors.
	 */
	public static final String NOTIFICATION_SCREEN_ORIENTATION_KEY = "notification-screen-orientation";
	public static final String NOTIFICATION_SCREEN_ORIENTATION_PORTRAIT = "portrait";
	public static final String NOTIFICATION_SCREEN_ORIENTATION_LANDSCAPE = "landscape";
	public static final String NOTIFICATION_SCREEN_ORIENTATION_USE_SENSORS = "use-sensors";
	public static String NOTIFICATION_SCREEN_ORIENTATION_DEFAULT;
	/**
	 * Three-way setting that replaced two older booleans. The 3.8 step in upgrade maps those
	 * booleans onto these three values under the same key name.
	 */
	public static final String NOTIFICATION_SET_SCREEN_ON_KEY = "notification-set-screen-on";
	public static final String NOTIFICATION_SET_SCREEN_ON_ALLWAYS = "allways";
	public static final String NOTIFICATION_SET_SCREEN_ON_ONLY_IF_SOUND_NOT_PLAYED = "only-if-sound-not-played";
	public static final String NOTIFICATION_SET_SCREEN_ON_NEVER = "never";
	public static String NOTIFICATION_SET_SCREEN_ON_DEFAULT;
	/**
	 * Values and labels for the screen-on choice, kept in the order always, only if no sound was
	 * played, never.
	 */
	public static String[] NOTIFICATION_SET_SCREEN_ON_VALUES;
	public static String[] NOTIFICATION_SET_SCREEN_ON_DESCRIPTIONS;
	public static final String DEBUG_MODE_KEY = "debug-mode";
	public static boolean DEBUG_MODE_DEFAULT;
	/**
	 * Bounds 3 and 15 for how many snooze times are remembered. The default count comes from a
	 * resource.
	 */
	public static int MAX_NUMBER_OF_REMEMBERED_SNOOZE_TIMES_DEFAULT;
	public static final int MAX_NUMBER_OF_REMEMBERED_SNOOZE_TIMES = 15;
	public static final int MIN_NUMBER_OF_REMEMBERED_SNOOZE_TIMES = 3;
	public static final String MAX_NUMBER_OF_REMEMBERED_SNOOZE_TIMES_KEY = "max-number-of-remembered-snooze-times";
	public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";
	public static final String DISABLE_ALL_DAY_EVENTS_STOCK_ALERTS_KEY = "disable-all-day-events-stock-alerts";
	public static boolean DISABLE_ALL_DAY_EVENTS_STOCK_ALERTS_DEFAULT;
	public static final String ENABLE_CUSTOM_MANAGEMENT_FOR_ALL_DAY_EVENTS_KEY = "enable-custom-management-for-all-day-events";
	public static boolean ENABLE_CUSTOM_MANAGEMENT_FOR_ALL_DAY_EVENTS_DEFAULT;
	public static final String ACCOUNT_CALENDARS_VISIBLE_KEY = "account-calendars-visible";
	public static boolean ACCOUNT_CALENDARS_VISIBLE_DEFAULT;
	public static final String NOTIFICATION_ACTION_BUTTONS_STYLE_KEY = "notification-action-buttons-style";
	/**
	 * Action-button style names. They are not final, but they are assigned the same literals that
	 * ACTION_BUTTON_STYLES_VALUES holds, in the same order as ACTION_BUTTON_STYLES_DESCRIPTIONS.
	 */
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
	 * Twelve hours in milliseconds: 12 × 3,600,000 = 43,200,000.
	 */
	public static final long LICENSE_GRACE_TIME = DateUtils.HOUR_IN_MILLIS * 12;
	public static final String AUTOMATICALLY_DISMISS_SIMILAR_ALERTS_KEY = "automatically-dismiss-similar-alerts";
	public static boolean AUTOMATICALLY_DISMISS_SIMILAR_ALERTS_DEFAULT;
	/**
	 * Identifiers for the kinds of toast the app shows, such as after snoozing, dismissing,
	 * completing an event or an error.
	 */
	public static final String ON_SNOOZED_ALERT_TOAST_TYPE = "on-snoozed-alert";
	public static final String ON_DISMISSED_ALERT_TOAST_TYPE = "on-dismissed-alert";
	public static final String ON_COMPLETED_EVENT_TOAST_TYPE = "on-completed-event";
	public static final String ON_UNCOMPLETED_EVENT_TOAST_TYPE = "on-uncompleted-event";
	public static final String ON_ERROR_TOAST_TYPE = "on-error";
	public static final String OTHER_TOASTS_TYPE = "other-toasts";
	public static final String ON_SILENCED_ALERT_TOAST_TYPE = "on-silenced-alert";
	public static final String ON_UNSILENCED_ALERT_TOAST_TYPE = "on-unsilenced-alert";

	/**
	 * Key of the stored interval count, and the prefix of each one-click snooze interval key.
	 * OneClickSnoozeIntervals.getKey builds names such as "one-click-snooze-interval-one" from
	 * this prefix.
	 */
	public static final String ONE_CLICK_SNOOZE_INTERVALS_COUNT_KEY = "one-click-snooze-intervals";
	public static final String ONE_CLICK_SNOOZE_INTERVAL_PREFIX_KEY = "one-click-snooze-interval";

	/**
	 * Master switch and per-feature settings for changes that depend on active events. The feature
	 * values are strings loaded from resources, not booleans.
	 */
	public static final String ENABLE_SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_KEY = "enable-settings-that-depends-of-active-events";
	public static boolean ENABLE_SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_DEFAULT;
	/**
	 * The airplane-mode switch default is fixed at false in code. Its neighbours are loaded from
	 * resources.
	 */
	public static final boolean SET_AIRPLANE_MODE_DEPENDING_OF_ACTIVE_EVENTS_ENABLED_DEFAULT = false;
	public static String SET_AIRPLANE_MODE_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT;
	public static final String DISABLE_NOTIFICATION_SOUND_DEPENDING_OF_ACTIVE_EVENTS_KEY = "disable-notification-sound-depending-of-active-events";
	public static String DISABLE_NOTIFICATION_SOUND_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT;
	public static final String DISABLE_NOTIFICATION_PHONE_VIBRATION_DEPENDING_OF_ACTIVE_EVENTS_KEY = "disable-notification-phone-vibration-depending-of-active-events";
	public static String DISABLE_NOTIFICATION_PHONE_VIBRATION_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT;
	public static final String DISABLE_NOTIFICATION_LED_DEPENDING_OF_ACTIVE_EVENTS_KEY = "disable-notification-led-depending-of-active-events";
	public static String DISABLE_NOTIFICATION_LED_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT;
	
	/**
	 * Don't-disturb periods are stored per calendar. The count is kept under
	 * "dont-disturb-periods-<id>", and each period under "dont-disturb-period-<index>-<id>".
	 */
	public static final String CALENDAR_ENABLE_DONT_DISTURB_PERIODS_KEY = "enable-dont-disturb-periods";
	public static boolean CALENDAR_ENABLE_DONT_DISTURB_PERIODS_DEFAULT;
	private static final String CALENDAR_DONT_DISTURB_PERIOD_KEY_PREFIX = "dont-disturb-period";
	private static final String CALENDAR_DONT_DISTURB_PERIODS_COUNT = "dont-disturb-periods";
	
	/**
	 * Which alert outputs are muted while the current time falls inside one of a calendar's
	 * don't-disturb periods: sound, LED and vibration are switched separately.
	 */
	public static final String DISABLE_NOTIFICATION_SOUND_WHILE_IN_NOT_DISTURB_PERIOD_KEY = "disable-notification-sound-while-in-dont-disturb-period";
	public static boolean DISABLE_NOTIFICATION_SOUND_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT;
	public static final String DISABLE_NOTIFICATION_LED_WHILE_IN_NOT_DISTURB_PERIOD_KEY = "disable-notification-led-while-in-dont-disturb-period";
	public static boolean DISABLE_NOTIFICATION_LED_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT;
	public static final String DISABLE_NOTIFICATION_VIBRATION_WHILE_IN_NOT_DISTURB_PERIOD_KEY = "disable-notification-vibration-while-in-dont-disturb-period";
	public static boolean DISABLE_NOTIFICATION_VIBRATION_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT;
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
	/**
	 * Vibration modes read by Calendar.shouldVibrate(String): always, follow the ringer and
	 * interrupt filter, or follow the app's own profile list. With NO_VIBRATE these make up
	 * VIBRATION_VALUES.
	 */
	public static final String VIBRATE_ALLWAYS = "vibrate-allways";
	public static final String USE_WAKELOCKS_KEY = "use-wakelocks";
	public static boolean USE_WAKELOCKS_DEFAULT;
	public static final String VIBRATE_DEPENDING_OF_SYSTEM_SETTINGS = "use-system-vibration-settings";
	public static final String VIBRATE_DEPENDING_OF_APP_SETTINGS = "use-app-vibration-settings";

	/**
	 * Key and value of the settings schema version. initialize writes the same literals and
	 * compares against them when deciding whether to migrate.
	 */
	private static final String VERSION_KEY = "settings-version";
	private static final float VERSION_VALUE = 4.4f;

	/**
	 * Keys of the interrupt-filter and airplane-mode changes driven by active events. The enabled
	 * key for airplane mode is separate from its value key.
	 */
	public static final String SET_ONLY_ALARMS_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_KEY = "set-only-alarms-interrupt-filter-depending-of-active-events";
	public static String SET_ONLY_ALARMS_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT;
	public static final String SET_PRIORITY_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_KEY = "set-priority-interrupt-filter-depending-of-active-events";
	public static String SET_PRIORITY_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT;
	public static final String SET_SILENT_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_KEY = "set-silent-interrupt-filter-depending-of-active-events";
	public static String SET_SILENT_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT;
	public static final String SET_AIRPLANE_MODE_DEPENDING_OF_ACTIVE_EVENTS_KEY = "set-airplane-mode-depending-of-active-events";
	public static final String SET_AIRPLANE_MODE_DEPENDING_OF_ACTIVE_EVENTS_ENABLED_KEY = "enable-set-airplane-mode-depending-of-active-events";

	/**
	 * Reference points a snooze time can be measured from. SnoozeTimes.TYPES_VALUES lists them in
	 * the order current time, event begin, event end.
	 */
	public static final String SNOOZE_TIME_BASED_ON_EVENT_BEGIN_TIME = "before-event-begin";
	public static final String SNOOZE_TIME_BASED_ON_EVENT_END_TIME = "before-event-end";
	public static final String SNOOZE_TIME_BASED_ON_CURRENT_TIME = "after-current-time";
	/**
	 * Separates the millisecond amount from the reference type in a snooze value, for example
	 * "600000:before-event-begin".
	 */
	public static final String SNOOZE_TIME_FIELDS_SEPARATOR = ":";
	/**
	 * Built once from a resource array as a HashSet, so duplicates in the array collapse and the
	 * order is not kept.
	 */
	public static Set<String> SNOOZE_TIMES_DEFAULT;

	/**
	 * Sort orders for the active alerts list. initializeConstants builds the value array in the
	 * same order as its descriptions.
	 */
	public static final String SORT_ACTIVE_ALERTS_BY_ORIGINAL_ALARM_TIME_ASCENDING = "by-original-alarm-time-ascending";
	public static final String SORT_ACTIVE_ALERTS_BY_ORIGINAL_ALARM_TIME_DESCENDING = "by-original-alarm-time-descending";
	public static final String SORT_ACTIVE_ALERTS_MODE_KEY = "sort-active-alerts-mode";
	public static String SORT_ACTIVE_ALERTS_MODE_DEFAULT, SORT_ACTIVE_ALERTS_VALUES[], SORT_ACTIVE_ALERTS_DESCRIPTIONS[];

	/**
	 * Week day names stored in settings. WEEK_DAYS_VALUES lists them starting with monday,
	 * matching WEEK_DAYS_DESCRIPTIONS.
	 */
	public static final String SUNDAY_WEEK_DAY = "sunday";
	public static final String TUESDAY_WEEK_DAY = "tuesday";
	public static final String WEDNESDAY_WEEK_DAY = "wednesday";
	public static final String THURSDAY_WEEK_DAY = "thursday";
	public static String WEEK_DAYS_VALUES[], WEEK_DAYS_DESCRIPTIONS[];

	public static final String SHOW_ALARMS_ACTIVITY_INVERT_ELEMENTS_LAYOUT_KEY = "show-alarms-activity-invert-elements-layout";
	public static boolean SHOW_ALARMS_ACTIVITY_INVERT_ELEMENTS_LAYOUT_DEFAULT;
	public static final String SHOW_ALARMS_ACTIVITY_ACTION_BUTTONS_STYLES_KEY = "show-alarms-activity-action-buttons-styles";
	public static String SHOW_ALARMS_ACTIVITY_ACTION_BUTTONS_STYLES_DEFAULT;
	/**
	 * Stored style names, index-aligned with ACTION_BUTTON_STYLES_DESCRIPTIONS.
	 */
	public static final String ACTION_BUTTON_STYLES_VALUES[] = { "text", "icon", "text-and-icon" };

	public static final String SHOW_EVENTS_HAS_DONT_HAS_ALARM_KEY = "show-events-that-dont-has-alarm";
	public static boolean SHOW_EVENTS_HAS_DONT_HAS_ALARM_DEFAULT;

	/**
	 * System profile names, stored as comma-joined lists. "none" is offered below API 23; from 23
	 * on the two silent profiles replace it, which the 4.0 migration step mirrors.
	 */
	public static final String SYSTEM_PROFILES_SEPARATOR = ",";
	public static final String SYSTEM_PROFILE_NONE = "none";
	public static final String SYSTEM_PROFILE_PRIORITARY = "prioritary";
	public static final String SYSTEM_PROFILE_SILENT_ALL_EXCEPT_ALARMS = "only-alarms";
	public static final String SYSTEM_PROFILE_SILENT_ALL = "silent-all";
	public static final String SYSTEM_PROFILE_NORMAL = "normal";
	public static String SYSTEM_PROFILES[], SYSTEM_PROFILES_DESCRIPTIONS[];

	public static final String SHOW_FULL_SCREEN_ALERTS_KEY = "show-full-screen-alerts";
	public static boolean SHOW_FULL_SCREEN_ALERTS_DEFAULT;

	public static final String USE_LEGACY_MODE_TO_DISPLAY_FULLSCREEN_ALERTS_KEY = "use-legacy-mode-to-display-fullscreen-alerts";
	public static boolean USE_LEGACY_MODE_TO_DISPLAY_FULLSCREEN_ALERTS_DEFAULT;

	public static final String SHOW_ALERTS_OVER_LOCKSCREEN_KEY = "show-alerts-over-lockscreen";
	public static boolean SHOW_ALERTS_OVER_LOCKSCREEN_DEFAULT;

	public static final String SIMPLE_SNOOZE_BUTTON_KEY = "simple-snooze-button";
	public static boolean SIMPLE_SNOOZE_BUTTON_DEFAULT;

	public static final String SYNCHRONIZE_CALENDAR_VISIBILITY_KEY = "synchronize-calendar-visibility";
	public static boolean SYNCHRONIZE_CALENDAR_VISIBILITY_DEFAULT;

	public static final String SILENT_ALL_ALERTS_UNTIL_KEY = "silent-all-alerts-until";

	/**
	 * Codes for how long a toast stays up, with -1 meaning no toast at all.
	 */
	public static final int TOAST_DURATION_NONE = -1;
	public static final int TOAST_DURATION_SHORT = 0;
	public static final int TOAST_DURATION_LONG = 1;

	public static final String SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_KEY = "silence-sounds-if-wearable-connected";
	public static boolean SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT;
	/**
	 * Wearable defaults fixed in code rather than loaded from resources.
	 */
	public static final boolean SEND_NOTIFICATIONS_TO_THE_WEARABLE_IF_CONNECTED_DEFAULT = true;
	public static final boolean DISMISS_ALERT_WHEN_NOTIFICATION_DELETED_ON_WEARABLE_DEFAULT = false;
	public static final boolean WEARABLE_USES_CUSTOM_SNOOZE_TIMES_DEFAULT = false;

	/**
	 * Minute step for time pickers. initializeConstants forces it to 1 when the resource is not
	 * positive or is a multiple of 60.
	 */
	public static final String TIME_PICKERS_DELTA_KEY = "time-pickers-delta";
	public static int TIME_PICKERS_DELTA_DEFAULT;

	public static final String TURN_SCREEN_OFF_QUICKLY_KEY = "turn-screen-off-quickly";
	public static boolean TURN_SCREEN_OFF_QUICKLY_DEFAULT;
	public static final String TURN_SCREEN_OFF_QUICKLY_TIME_KEY = "turn-screen-off-quickly-time";
	/**
	 * How long the screen stays on when it is turned off quickly, read from a resource as a long.
	 */
	public static long TURN_SCREEN_OFF_QUICKLY_TIME_DEFAULT;

	public static final String SHOW_TODAY_EVENTS_THAT_HAS_ALREADY_OCURRED_KEY = "show-today-events-that-has-already-ocurred";
	public static boolean SHOW_TODAY_EVENTS_THAT_HAS_ALREADY_OCURRED_DEFAULT;

	/**
	 * Value that selects the stock calendar and compatible apps. It matches the first entry of
	 * SUPPORTED_EXTERNAL_CALENDAR_APPS_VALUES.
	 */
	public static final String STOCK_CALENDAR_AND_COMPATIBLE_APPS = "";
	public static String SUPPORTED_EXTERNAL_CALENDAR_APPS_VALUES[], SUPPORTED_EXTERNAL_CALENDAR_APPS_DESCRIPTIONS[];

	/**
	 * Vibration mode values and labels, plus the separator used to split a stored vibration
	 * pattern into numbers. All three are set by initializeConstants.
	 */
	public static String VIBRATION_VALUES[], VIBRATION_DESCRIPTIONS[];
	public static String VIBRATION_PATTERN_VALUES_SEPARATOR;

	/**
	 * Context shared by every static helper. It is null until initialize stores it, and
	 * getPreferences, getContext-based resource lookups and the system services all depend on it.
	 */
	private static Context iContext = null;
	/**
	 * Guards initializeConstants so that the resource reads happen once per process.
	 */
	private static boolean iConstantsInitialized = false;

	/**
	 * Returns whatever initialize stored, which is null before the first call.
	 */
	private static Context getContext() {
		return iContext;
	}

	// Migrates stored settings written by older versions; returns the editor holding the pending changes, or null if none was needed
	private static SharedPreferences.Editor upgrade(Context context, SharedPreferences preferences, float version) {
		// Every step reads the stored values from preferences, not the changes pending in this
		// editor; only the 3.3 step reapplies the rescaling done by the step before it.
		SharedPreferences.Editor editor = null;
		// Tracks whether the 3.3 step rescaled volumes, so that the following step can work from
		// the rescaled value instead of the stored one.
		boolean volumesRescaled = false;
		// 3.1 step: drops the old key and gives the new key the current default value, not the
		// value stored under the old key.
		if (version < (float) 3.1) {
			editor = preferences.edit();
			if (preferences.contains("do-not-disturb-is-screen-is-on")) {
				editor.putBoolean("do-not-disturb-if-screen-is-on", DO_NOT_DISTURB_IF_SCREEN_IS_ON_DEFAULT);
				editor.remove("do-not-disturb-is-screen-is-on");
			}
		}
		// 3.2 step: turns the stored boolean into a two-valued string; since contains was checked
		// first, the true fallback of getBoolean never applies.
		if (version < (float) 3.2) {
			if (editor == null) editor = preferences.edit();
			if (preferences.contains(SHOW_ALERTS_OVER_LOCKSCREEN_KEY)) {
				if (preferences.getBoolean(SHOW_ALERTS_OVER_LOCKSCREEN_KEY, true)) {
					editor.putString("how-display-notifications-when-screen-off", "over-lockscreen");
				} else {
					editor.putString("how-display-notifications-when-screen-off", "after-lockscreen");
				}
				editor.remove(SHOW_ALERTS_OVER_LOCKSCREEN_KEY);
			}
		}
		// 3.3 step: moves each stored calendar volume from the notification scale to the music
		// scale with integer division. For example, 7 with notification max 7 and music max 15
		// becomes 7 × 15 / 7 = 15.
		if (version < (float) 3.3) {
			int maxNotificationVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			int maxMusicVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Skips the rescale when both maxima are equal, since nothing would change, and when
			// the notification maximum is zero, which would make the division throw.
			if ((maxNotificationVolume != maxMusicVolume) && (maxNotificationVolume != 0)) {
				if (editor == null) editor = preferences.edit();
				for (String key : preferences.getAll().keySet()) {
					if (key.startsWith("calendar-notification-volume")) {
						editor.putInt(key, (preferences.getInt(key, 0) * maxMusicVolume) / maxNotificationVolume);
					}
				}
				// Setting version to 3.3 makes the next step run as well, even when the stored
				// version was lower.
				version = 3.3f;
				volumesRescaled = true;
			}
		}
		// Exact float comparison; it matches only a stored 3.3f or the value set just above. It
		// rescales the other way, e.g. 15 with maxima 7 and 15 becomes 15*7/15 = 7. When the
		// previous step ran, it rescales the value that step produced rather than the stored one.
		if (version == 3.3f) {
			int maxNotificationVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			int maxMusicVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// The music maximum is the divisor here, so it must not be zero.
			if ((maxNotificationVolume != maxMusicVolume) && (maxMusicVolume != 0)) {
				if (editor == null) editor = preferences.edit();
				for (String key : preferences.getAll().keySet()) {
					if (key.startsWith("calendar-notification-volume")) {
						int value = preferences.getInt(key, 0);
						if (volumesRescaled) value = (value * maxMusicVolume) / maxNotificationVolume;
						editor.putInt(key, (value * maxNotificationVolume) / maxMusicVolume);
					}
				}
			}
		}
		// 3.6 step on API 23 and later: raises every per-calendar repeat interval to at least
		// 120,000 ms, two minutes. For example, 60000 becomes 120000 and 300000 stays. An editor
		// is only created when a matching key exists.
		if ((version < (float) 3.6) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
			for (String key : preferences.getAll().keySet()) {
				if (key.startsWith("calendar-notification-repeat-interval-")) {
					if (editor == null) editor = preferences.edit();
					editor.putLong(key, Math.max(120000, preferences.getLong(key, 0)));
				}
			}
		}
		// 3.7 step: turns the string back into the boolean key. A null stored value only removes
		// the string key.
		if ((version < (float) 3.7) && preferences.contains("how-display-notifications-when-screen-off")) {
			if (editor == null) editor = preferences.edit();
			String value = preferences.getString("how-display-notifications-when-screen-off", null);
			editor.remove("how-display-notifications-when-screen-off");
			if (value != null) editor.putBoolean(SHOW_ALERTS_OVER_LOCKSCREEN_KEY, value.equals("over-lockscreen"));
		}
		// 3.8 step: merges two booleans into the three-valued screen-on string. "only if sound not
		// played" wins over "always", so with both true the result is "only-if-sound-not-played".
		if (version < (float) 3.8) {
			if (preferences.contains("notification-set-screen-on") || preferences.contains("notification-set-screen-on-only-if-sound-not-played")) {
				boolean setScreenOnValue = preferences.getBoolean("notification-set-screen-on", false);
				boolean onlyIfSoundNotPlayedValue = preferences.getBoolean("notification-set-screen-on-only-if-sound-not-played", false);
				if (editor == null) editor = preferences.edit();
				editor.remove("notification-set-screen-on");
				editor.remove("notification-set-screen-on-only-if-sound-not-played");
				if (onlyIfSoundNotPlayedValue == true) editor.putString("notification-set-screen-on", "only-if-sound-not-played");
				else if (setScreenOnValue == true) editor.putString("notification-set-screen-on", "allways");
				else editor.putString("notification-set-screen-on", "never");
			}
			// Reads the stored boolean and writes it back under
			// SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_KEY.
			if (preferences.contains("silence-sounds-if-wearable-connected")) {
				boolean value = preferences.getBoolean("silence-sounds-if-wearable-connected", false);
				if (editor == null) editor = preferences.edit();
				editor.remove("silence-sounds-if-wearable-connected");
				editor.putBoolean(SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_KEY, value);
			}
		}
		// 4.0 step on API 23 and later: in every per-calendar profile list, the first "none" entry
		// becomes the two silent profiles. For example, "normal,none" becomes
		// "normal,only-alarms,silent-all". Lists without "none" are left untouched.
		if ((version < (float) 4.0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
			String defaultProfiles, foundProfiles[];
			defaultProfiles = context.getString(R.string.calendar_notification_play_sound_according_to_the_system_profile_default);
			for (String key : preferences.getAll().keySet()) {
				if (key.startsWith("calendar-notification-play-sound-according-to-the-system-profile")) {
					String profiles = preferences.getString(key, defaultProfiles);
					if (profiles == null) continue;
					foundProfiles = profiles.split(SYSTEM_PROFILES_SEPARATOR);
					if ((foundProfiles == null) || (foundProfiles.length <= 0)) continue;
					boolean found = false;
					for (int i = 0; i < foundProfiles.length; i++) {
						if (SYSTEM_PROFILE_NONE.equals(foundProfiles[i])) {
							found = true;
							foundProfiles[i] = String.format("%s%s%s", SYSTEM_PROFILE_SILENT_ALL_EXCEPT_ALARMS, SYSTEM_PROFILES_SEPARATOR, SYSTEM_PROFILE_SILENT_ALL);
							break;
						}
					}
					if (found == true) {
						if (editor == null) editor = preferences.edit();
						editor.putString(key, StringUtilities.join(foundProfiles, SYSTEM_PROFILES_SEPARATOR));
					}
				}
			}
		}
		// 4.1 step: goes through the static hasKey and getLong, which read the same default
		// preferences because initialize stored the context before calling upgrade. A nonzero time
		// is converted with DateTimeUtilities.convertToUTC, and a zero time is just removed.
		if (version < (float) 4.1) {
			if (hasKey("last-scheduled-alarms-time")) {
				long lastScheduledTime = getLong("last-scheduled-alarms-time", 0);
				if (editor == null) editor = preferences.edit();
				editor.remove("last-scheduled-alarms-time");
				if (lastScheduledTime != 0) editor.putLong("last-scheduled-alarms-time", DateTimeUtilities.convertToUTC(lastScheduledTime));
			}
		}
		// 4.2 step: one stored window value becomes both the future-events and the snoozed-events
		// interval, and both displays are turned on. An absent or zero window changes nothing.
		if (version < (float) 4.2) {
			long windowValue = preferences.getLong("calendar-notifications-window", 0);
			if (windowValue != 0) {
				if (editor == null) editor = preferences.edit();
				editor.remove("calendar-notifications-window");
				editor.putBoolean("display-future-events", true);
				editor.putLong("display-future-events-interval", windowValue);
				editor.putBoolean("display-snoozed-events", true);
				editor.putLong("display-snoozed-events-interval", windowValue);
			}
		}
		// 4.3 step: always creates the editor, so for any stored version below 4.3 the method
		// returns non-null.
		if (version < (float) 4.3) {
			if (editor == null) editor = preferences.edit();
			editor.remove("cookies-consent-obtained");
		}
		// 4.4 step: renames the two dialog flags and keeps their stored values.
		if ((version < (float) 4.4) && (preferences.contains("disable-complete-event-advertisement-dialog") || preferences.contains("disable-uncomplete-event-advertisement-dialog"))) {
			if (editor == null) editor = preferences.edit();
			if (preferences.contains("disable-complete-event-advertisement-dialog")) {
				editor.putBoolean("hide-complete-event-dialog", preferences.getBoolean("disable-complete-event-advertisement-dialog", false))
						.remove("disable-complete-event-advertisement-dialog");
			}
			if (preferences.contains("disable-uncomplete-event-advertisement-dialog")) {
				editor.putBoolean("hide-uncomplete-event-dialog", preferences.getBoolean("disable-uncomplete-event-advertisement-dialog", false))
						.remove("disable-uncomplete-event-advertisement-dialog");
			}
		}
		// Returns null only when no step needed an editor. initialize then creates one itself to
		// write the version.
		return(editor);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	
	private static void initializeConstants() {
		// Every value is read through getContext, so this must run after initialize has stored the
		// context. The flag is set only at the end, so if a resource fails to parse the flag stays
		// false and the next call tries again.
		if (! iConstantsInitialized) {
			Context context = getContext();
			
			DEBUG_MODE_DEFAULT = Boolean.parseBoolean(context.getString(R.string.debug_mode_default));
			ALLOW_OUT_OF_TIME_CALENDAR_ALERTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.allow_out_of_time_calendar_alerts_default));
			EVENT_TITLE_MAX_LINES_DEFAULT = Integer.parseInt(context.getString(R.string.event_title_max_lines_default));
			EVENT_DESCRIPTION_MAX_LINES_DEFAULT = Integer.parseInt(context.getString(R.string.event_description_max_lines_default));
			SORT_ACTIVE_ALERTS_MODE_DEFAULT = context.getString(R.string.sort_active_alerts_mode_default);
			SORT_ACTIVE_ALERTS_DESCRIPTIONS = new String[] {
					context.getString(R.string.sort_active_alerts_by_original_alert_time_ascending),
					context.getString(R.string.sort_active_alerts_by_original_alert_time_descending),
			};
			SORT_ACTIVE_ALERTS_VALUES = new String[] {
					"by-original-alarm-time-ascending",
					"by-original-alarm-time-descending",
			};
			TIME_PICKERS_DELTA_DEFAULT = Integer.parseInt(context.getString(R.string.time_pickers_delta_default));
			// For example, 0 becomes 1, 60 becomes 1 and 120 becomes 1, while 15 stays 15.
			if ((TIME_PICKERS_DELTA_DEFAULT <= 0) || ((TIME_PICKERS_DELTA_DEFAULT % 60) == 0)) TIME_PICKERS_DELTA_DEFAULT = 1;
			SIMPLE_SNOOZE_BUTTON_DEFAULT = Boolean.parseBoolean(context.getString(R.string.simple_snooze_button_default));
			NOTIFICATION_ACTION_BUTTONS_STYLE_DEFAULT = context.getString(R.string.notification_action_buttons_style_default);
			SHOW_ALARMS_ACTIVITY_ACTION_BUTTONS_STYLES_DEFAULT = context.getString(R.string.show_alarms_activity_action_buttons_styles_default);
			SHOW_ALARMS_ACTIVITY_INVERT_ELEMENTS_LAYOUT_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_alarms_activity_invert_elements_layout_default));
			ACTION_BUTTON_STYLES_DESCRIPTIONS = new String[] {
					context.getString(R.string.action_buttons_style_text),
					context.getString(R.string.action_buttons_style_icon),
					context.getString(R.string.action_buttons_style_text_and_icon),
			};
			DISMISS_ALERT_WHEN_NOTIFICATION_DELETED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.dismiss_alert_when_notification_deleted_default));
			SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.silence_sounds_if_wearable_connected_default));
			SYNCHRONIZE_CALENDAR_VISIBILITY_DEFAULT = Boolean.parseBoolean(context.getString(R.string.synchronize_calendar_visibility_default));
			DONT_SHOW_POPUPS_FOR_SILENCED_ALERTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.dont_show_popups_for_silenced_alerts_default));
			EVENTS_LIST_DISPLAYS_EVENTS_FROM_DISABLED_CALENDARS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.events_list_displays_events_from_disabled_calendars_default));
			AUTOMATICALLY_DISMISS_SIMILAR_ALERTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.automatically_dismiss_similar_alerts_default));
			SNOOZE_TIMES_DEFAULT = new HashSet<String>(Arrays.asList(context.getResources().getStringArray(R.array.default_snooze_times)));
			SHOW_FULL_SCREEN_ALERTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_full_screen_alerts_default));
			USE_LEGACY_MODE_TO_DISPLAY_FULLSCREEN_ALERTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.use_legacy_mode_to_display_fullscreen_alerts_default));
			DO_NOT_DISTURB_IF_SCREEN_IS_ON_DEFAULT = Boolean.parseBoolean(context.getString(R.string.do_not_disturb_if_screen_is_on_default));
			DO_NOT_PLAY_SOUNDS_IF_SCREEN_IS_ON_DEFAULT = Boolean.parseBoolean(context.getString(R.string.do_not_play_sounds_if_screen_is_on_default));
			SHOW_ALERTS_OVER_LOCKSCREEN_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_alerts_over_lockscreen_default));
			HIDE_NOTIFICATIONS_FROM_LOCKSCREEN_DEFAULT = Boolean.parseBoolean(context.getString(R.string.hide_notifications_from_lockscreen_default));
			DELAY_ALARMS_WHILE_IN_CALL_DEFAULT = Boolean.parseBoolean(context.getString(R.string.delay_alarms_while_in_call_default));
			DISPLAY_FUTURE_EVENTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.display_future_events_default));
			DISPLAY_FUTURE_EVENTS_INTERVAL_DEFAULT = Long.parseLong(context.getString(R.string.display_future_events_interval_default));
			DISPLAY_SNOOZED_EVENTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.display_snoozed_events_default));
			DISPLAY_SNOOZED_EVENTS_INTERVAL_DEFAULT = Long.parseLong(context.getString(R.string.display_snoozed_events_interval_default));
			CALENDAR_NOTIFICATIONS_SHOW_ACCOUNT_NAME_DEFAULT = Boolean.parseBoolean(context.getString(R.string.calendar_notifications_show_account_name_default));
			SHOW_EVENTS_HAS_DONT_HAS_ALARM_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_events_that_dont_has_alarm_default));
			SHOW_TODAY_EVENTS_THAT_HAS_ALREADY_OCURRED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_today_events_that_has_already_ocurred_default));
			GROUP_NOTIFICATIONS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.group_notifications_default));
			ENABLE_ONE_CLICK_SNOOZE_INTERVALS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_one_click_snooze_intervals_default));
			MAX_NUMBER_OF_REMEMBERED_SNOOZE_TIMES_DEFAULT = Integer.parseInt(context.getString(R.string.max_number_of_remembered_snooze_times_default));
			// Labels and values stay index-aligned. The empty value selects the stock calendar,
			// matching STOCK_CALENDAR_AND_COMPATIBLE_APPS.
			SUPPORTED_EXTERNAL_CALENDAR_APPS_DESCRIPTIONS = new String[] {
				context.getString(R.string.stock_calendar_and_compatible_apps),
				context.getString(R.string.other_calendar_app),
			};
			SUPPORTED_EXTERNAL_CALENDAR_APPS_VALUES = new String[] {
				"", "other-calendar-app"
			};
			EXTERNAL_CALENDAR_APP_DEFAULT = context.getString(R.string.external_calendar_app_default);
			ACCOUNT_CALENDARS_VISIBLE_DEFAULT = Boolean.parseBoolean(context.getString(R.string.account_calendars_visible_default));
			CALENDAR_NOTIFICATIONS_ENABLED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.calendar_notifications_enabled_default));
			NOTIFICATION_SET_SCREEN_ON_DEFAULT = context.getString(R.string.set_screen_on_default);
			NOTIFICATION_SET_SCREEN_ON_DESCRIPTIONS = new String[] {
					context.getString(R.string.set_screen_on_allways),
					context.getString(R.string.set_screen_on_only_if_sound_not_played),
					context.getString(R.string.set_screen_on_never),
			};
			NOTIFICATION_SET_SCREEN_ON_VALUES = new String[] {
					"allways",
					"only-if-sound-not-played",
					"never",
			};
			TURN_SCREEN_OFF_QUICKLY_DEFAULT = Boolean.parseBoolean(context.getString(R.string.turn_screen_off_quickly_default));
			TURN_SCREEN_OFF_QUICKLY_TIME_DEFAULT = Long.parseLong(context.getString(R.string.turn_screen_off_quickly_time_default));
			NOTIFICATION_SCREEN_ORIENTATION_DEFAULT = context.getString(R.string.notification_screen_orientation);
			CALENDAR_NOTIFICATION_ALERT_MODE_DEFAULT = context.getString(R.string.calendar_notifications_alert_mode_default);
			CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_FIRST_ALERT_DEFAULT = context.getString(R.string.calendar_notifications_speech_text_on_first_alert_default);
			CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_REMINDER_ALERT_DEFAULT = context.getString(R.string.calendar_notifications_speech_text_on_reminder_alert_default);
			ACCOUNT_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT = context.getString(R.string.account_name_wildcard_for_speech_text_key_default);
			CALENDAR_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT = context.getString(R.string.calendar_name_wildcard_for_speech_text_key_default);
			EVENT_TITLE_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT = context.getString(R.string.event_title_wildcard_for_speech_text_key_default);
			EVENT_DESCRIPTION_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT = context.getString(R.string.event_description_wildcard_for_speech_text_key_default);
			EVENT_BEGIN_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT = context.getString(R.string.event_begin_wildcard_for_speech_text_key_default);
			EVENT_END_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT = context.getString(R.string.event_end_wildcard_for_speech_text_key_default);
			EVENT_RELEVANT_MOMENT_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT = context.getString(R.string.event_relevant_moment_wildcard_for_speech_text_key_default);
			EVENT_ORIGINAL_ALERT_TIME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT = context.getString(R.string.event_original_alert_time_wildcard_for_speech_text_key_default);
			CALENDAR_NOTIFICATION_SOUND_PAUSE_BETWEEN_REPEATS_DEFAULT = Long.parseLong(context.getString(R.string.calendar_notification_sound_pause_between_repeats_default));
			CALENDAR_NOTIFICATION_VOLUME_DEFAULT = Integer.parseInt(context.getString(R.string.calendar_notification_volume_default));
			CALENDAR_NOTIFICATION_PLAY_SOUND_EVEN_IF_SILENCED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.calendar_notification_play_sound_even_if_silenced_default));
			// API 23 and later gets a separate default profile list, since the set of system
			// profiles differs there (see SYSTEM_PROFILES below).
			CALENDAR_NOTIFICATION_PLAY_SOUND_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT = context.getString((Build.VERSION.SDK_INT < 23) ? R.string.calendar_notification_play_sound_according_to_the_system_profile_default : R.string.calendar_notification_play_sound_according_to_the_system_profile_default_minapi_23);
			CALENDAR_NOTIFICATION_DONT_PLAY_SOUNDS_WHILE_IN_AIRPLANE_MODE_DEFAULT = Boolean.parseBoolean(context.getString(R.string.dont_play_sounds_while_in_airplane_mode_default));
			// The app-settings vibration mode is only offered where VolumeUtilities reports
			// profile support. In both branches the values and labels stay index-aligned.
			if (VolumeUtilities.canSupportProfiles()) {
				VIBRATION_VALUES = new String[] {
						"vibrate-allways",
						"use-system-vibration-settings",
						"use-app-vibration-settings",
						"no-vibrate"
				};
				VIBRATION_DESCRIPTIONS = new String[] {
						context.getString(R.string.vibrate_allways),
						context.getString(R.string.vibrate_depending_of_system_settings),
						context.getString(R.string.vibrate_depending_of_app_settings),
						context.getString(R.string.no_vibrate)
				};
			} else {
				VIBRATION_VALUES = new String[] {
						"vibrate-allways",
						"use-system-vibration-settings",
						"no-vibrate"
				};
				VIBRATION_DESCRIPTIONS = new String[] {
						context.getString(R.string.vibrate_allways),
						context.getString(R.string.vibrate_depending_of_system_settings),
						context.getString(R.string.no_vibrate)
				};
			}
			VIBRATION_PATTERN_VALUES_SEPARATOR = context.getString(R.string.vibration_pattern_values_separator);
			CALENDAR_NOTIFICATION_VIBRATION_PATTERN_DEFAULT = context.getString(R.string.calendar_notification_vibration_pattern_default);
			CALENDAR_NOTIFICATION_VIBRATION_REPEATS_DEFAULT = Integer.parseInt(context.getString(R.string.calendar_notification_vibration_repeats_default));
			CALENDAR_NOTIFICATION_VIBRATION_DEFAULT = context.getString(R.string.calendar_notification_vibration_default);
			LED_COLOR_VALUES = context.getResources().getStringArray(R.array.led_color_values);
			LED_COLOR_DESCRIPTIONS = context.getResources().getStringArray(R.array.led_color_descriptions);
			CALENDAR_NOTIFICATION_LED_COLOR_DEFAULT = context.getString(R.string.calendar_notification_led_color_default);
			CALENDAR_NOTIFICATION_LED_ON_TIME_DEFAULT = Integer.parseInt(context.getString(R.string.calendar_notification_led_on_time_default));
			CALENDAR_NOTIFICATION_LED_OFF_TIME_DEFAULT = Integer.parseInt(context.getString(R.string.calendar_notification_led_off_time_default));
			CALENDAR_NOTIFICATION_REPEAT_INTERVAL_DEFAULT = Long.parseLong(context.getString(R.string.calendar_notification_repeat_interval_default));
			// Values and labels for repeat ends, in the order dismissed, begins, ends.
			CALENDAR_NOTIFICATION_REPEAT_ENDS_VALUES = new String[] { "repeat-ends-when-event-manually-dismissed", "repeat-ends-when-event-begins", "repeat-ends-when-event-ends" };
			CALENDAR_NOTIFICATION_REPEAT_ENDS_DESCRIPTIONS = new String[] {
					context.getString(R.string.repeat_events_end_when_event_dismissed),
					context.getString(R.string.repeat_events_end_when_event_begin),
					context.getString(R.string.repeat_events_end_when_event_end),
			};
			CALENDAR_NOTIFICATION_REPEAT_ENDS_DEFAULT = context.getString(R.string.repeat_events_end_default);
			CALENDAR_NOTIFICATION_MAX_NUMBER_OF_CONSEQUTIVE_REPEATS_DEFAULT = Integer.parseInt(context.getString(R.string.max_number_of_consequtive_repeats_default));
			CALENDAR_ENABLE_DONT_DISTURB_PERIODS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_dont_disturb_periods_default));
			DISABLE_NOTIFICATION_SOUND_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT = Boolean.parseBoolean(context.getString(R.string.disable_notification_sound_while_in_dont_disturb_period_default));
			DISABLE_NOTIFICATION_VIBRATION_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT = Boolean.parseBoolean(context.getString(R.string.disable_notification_vibration_while_in_dont_disturb_period_default));
			DISABLE_NOTIFICATION_LED_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT = Boolean.parseBoolean(context.getString(R.string.disable_notification_led_while_in_dont_disturb_period_default));
			ENABLE_CUSTOM_MANAGEMENT_FOR_ALL_DAY_EVENTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_custom_management_for_all_day_events_default));
			DISABLE_ALL_DAY_EVENTS_STOCK_ALERTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.disable_all_day_events_stock_alerts_default));
			CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_DAYS_BEFORE_DEFAULT = Integer.parseInt(context.getString(R.string.custom_alerts_for_all_day_events_days_before_default));
			CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_HOUR_DEFAULT = Long.parseLong(context.getString(R.string.custom_alerts_for_all_day_events_hour_default));
			WEEK_DAYS_VALUES = new String[] {
					"monday",
					"tuesday",
					"wednesday",
					"thursday",
					"friday",
					"saturday",
					"sunday",
			};
			WEEK_DAYS_DESCRIPTIONS = new String[] {
					context.getString(R.string.monday),
					context.getString(R.string.tuesday),
					context.getString(R.string.wednesday),
					context.getString(R.string.thursday),
					context.getString(R.string.friday),
					context.getString(R.string.saturday),
					context.getString(R.string.sunday),
			};
			USE_WAKELOCKS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.use_wakelocks_default));
			// 23 is API M. Below it the profiles are normal, prioritary and none; from 23 the two
			// silent profiles take the place of none. Calendar.getCurrentSystemProfile uses the
			// same split.
			if (Build.VERSION.SDK_INT < 23) {
				SYSTEM_PROFILES = new String[] {
						"normal",
						"prioritary",
						"none",
				};
				SYSTEM_PROFILES_DESCRIPTIONS = new String[] {
						context.getString(R.string.system_profile_normal),
						context.getString(R.string.system_profile_prioritary),
						context.getString(R.string.system_profile_none),
				};
			} else {
				SYSTEM_PROFILES = new String[] {
						"normal",
						"prioritary",
						"only-alarms",
						"silent-all",
				};
				SYSTEM_PROFILES_DESCRIPTIONS = new String[] {
						context.getString(R.string.system_profile_normal),
						context.getString(R.string.system_profile_prioritary),
						context.getString(R.string.system_profile_silent_all_except_alarms),
						context.getString(R.string.system_profile_silent_all)
				};
			}
			APP_VIBRATION_PROFILES_DEFAULT = context.getString(R.string.app_vibration_profiles_default);
			ENABLE_SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_settings_that_depends_of_active_events_default));
			DISABLE_NOTIFICATION_SOUND_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT = context.getString(R.string.disable_notification_sound_depending_of_active_events_default);
			DISABLE_NOTIFICATION_PHONE_VIBRATION_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT = context.getString(R.string.disable_notification_vibration_depending_of_active_events_default);
			DISABLE_NOTIFICATION_LED_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT = context.getString(R.string.disable_notification_led_depending_of_active_events_default);
			SET_PRIORITY_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT = context.getString(R.string.set_priority_interrupt_filter_depending_of_active_events_default);
			SET_ONLY_ALARMS_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT = context.getString(R.string.set_only_alarms_interrupt_filter_depending_of_active_events_default);
			SET_SILENT_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT = context.getString(R.string.set_silent_interrupt_filter_depending_of_active_events_default);
			SET_AIRPLANE_MODE_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT = context.getString(R.string.set_airplane_mode_depending_of_active_events_default);
			// Set only after every assignment has succeeded.
			iConstantsInitialized = true;
		}
	}

	////////////////////////////////////////////////////////////////////////////////


	public static void initialize(Context context) {
		// The context is stored first, because getPreferences and initializeConstants both read
		// it.
		iContext = context;
		SharedPreferences preferences = getPreferences();
		// Constants are loaded before the migration, because the 3.1 step writes
		// DO_NOT_DISTURB_IF_SCREEN_IS_ON_DEFAULT.
		initializeConstants();
		// Older settings stored their version under the "version" key
		float version = preferences.getFloat("settings-version", preferences.getFloat("version", 0.0f));
		// Exact float comparison. A matching stored 4.4 skips all work. A fresh install reads 0.0
		// and runs every upgrade step, most of which only act on keys that exist.
		if (version != 4.4f) {
			SharedPreferences.Editor editor;
			// A version above 4.4 goes through downgrade, which returns null, so only the version
			// key is rewritten.
			if (version < 4.4f) editor = upgrade(context, preferences, version);
			else editor = downgrade(context, preferences, version);
			// The legacy "version" key is removed and the current version written in the same
			// commit as the migration changes.
			if (editor == null) editor = preferences.edit();
			editor.remove("version");
			editor.putFloat("settings-version", 4.4f);
			editor.commit();
		}
	}

	/**
	 * Looks the preferences up again on every call through the stored context.
	 */
	public static SharedPreferences getPreferences() {
		return (PreferenceManager.getDefaultSharedPreferences(getContext()));
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return (getPreferences().getBoolean(key, defaultValue));
	}

	/**
	 * Reads the value, or the default when it is absent, then removes the key with a synchronous
	 * commit. A second call therefore returns the default.
	 */
	public static boolean getOneTimeBoolean(String key, boolean defaultValue) {
		boolean value = getBoolean(key, defaultValue);
		getPreferences().edit().remove(key).commit();
		return (value);
	}

	/**
	 * Each put helper opens its own editor and commits synchronously, so every call is a separate
	 * blocking write.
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

	/**
	 * Same read-then-remove pattern as the other one-time getters, for a string set.
	 */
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

	/**
	 * Reports whether the key is stored at all, whatever its type.
	 */
	public static boolean hasKey(String key) {
		return (getPreferences().contains(key));
	}

	public static void removeKey(String key) {
		getPreferences().edit().remove(key).commit();
	}

	/**
	 * Returns the stored schema version as text, for example "4.4". It reports 4.4 when the key is
	 * absent.
	 */
	public static String getPreferencesVersion(Context context) {
		return (Float.toString(getPreferences().getFloat("settings-version", 4.4f)));
	}

	/**
	 * Returns no editor, so initialize only rewrites the version key for settings newer than this
	 * code.
	 */
	private static SharedPreferences.Editor downgrade(Context context, SharedPreferences preferences, float version) {
		SharedPreferences.Editor result = null;
		return (result);
	}

	/**
	 * Thin wrapper around the system vibrator that uses the shared context. The overloads taking
	 * strings split them with VIBRATION_PATTERN_VALUES_SEPARATOR before passing them on.
	 */
	public static class Vibrator {
		private static boolean iHasVibrator = false;
		private static boolean iHasVibratorChecked = false;
		
		/**
		 * Does nothing without a vibrator service or with a pattern shorter than two entries.
		 * repeats follows the platform convention: -1 plays once, otherwise it is the index at
		 * which the pattern loops.
		 */
		public static void vibrate(long[] pattern, int repeats) {
			android.os.Vibrator vibrator = (android.os.Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
			if ((vibrator != null) && (pattern != null) && (pattern.length > 1)) {
				// This changes the caller's array in place. For example, a looping {0, 400, 200,
				// 400} becomes {500, 400, 200, 400}.
				if ((repeats != REPEATS_ONCE) && ((pattern.length % 2) == 0) && (pattern[0] == 0L)) pattern[0] = DEFAULT_VIBRATION_START_DELAY_TO_PREVENT_VIBRATOR_OVERHEAT; // Repeating patterns start after a short delay to prevent vibrator overheat
				LogUtilities.show(ApplicationPreferences.class, String.format("Vibration pattern is: %s", StringUtilities.join(pattern, ",")));
				// API 26 and later uses VibrationEffect with alarm usage attributes; older
				// versions use the array-based call.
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
			// For example, with "," as separator, "0,500,200" becomes {0, 500, 200}.
			vibrate(StringUtilities.toLongs(pattern.split(VIBRATION_PATTERN_VALUES_SEPARATOR)), repeats);
		}
		
		public static void vibrate(String pattern) {
			vibrate(pattern, Vibrator.REPEATS_ONCE);
		}
		
		/**
		 * Cancels any vibration in progress, including a looping pattern started with
		 * REPEATS_FOREVER.
		 */
		public static void stop() {
			android.os.Vibrator vibrator = (android.os.Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) vibrator.cancel();
		}
		
		// Value to use when you want the Vibrator to vibrate once
		public static final int REPEATS_ONCE = -1;
		
		// Other special value to use when you want the Vibrator to vibrate forever
		public static final int REPEATS_FOREVER = 0;
		
		/**
		 * Start delay, in milliseconds, put in place of a zero first delay on looping patterns.
		 */
		private static final long DEFAULT_VIBRATION_START_DELAY_TO_PREVENT_VIBRATOR_OVERHEAT = 500l; // 0.5 seconds

		/**
		 * Asks the system once and caches the answer for the life of the process.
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
	 * Settings of one calendar, or of the default calendar when the id is -1. Every setting is
	 * stored under "<name>-<id>". A calendar that has not been persisted answers every getter from
	 * the default calendar's fields, and the first setter call persists it by copying all
	 * defaults.
	 */
	public static class Calendar {
		/**
		 * Id of the default calendar, which holds the values shown by every calendar that has no
		 * settings of its own.
		 */
		public static final long DEFAULT_CALENDAR_ID = -1;

		private static final String CALENDAR_IS_PERSISTED_KEY = "calendar-is-persisted";
		
		/**
		 * One instance per id, created lazily by getInstance. PersistentSettingsOperations.restore
		 * clears it so that no stale in-memory values survive a restore.
		 */
		private static LongSparseArray<Calendar> iCalendars = new LongSparseArray<Calendar>();
		
		public final long id;
		/**
		 * Null for the default calendar itself. For every other calendar it points at the shared
		 * default instance.
		 */
		private final Calendar iDefaultCalendar;
		/**
		 * The default calendar is always treated as persisted. For other calendars this mirrors
		 * the stored "calendar-is-persisted-<id>" flag.
		 */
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
		 * Reads every setting from preferences using this calendar's id, falling back to the class
		 * defaults. The default calendar uses keys such as "calendar-priority--1", since %d
		 * formats -1 with its sign.
		 */
		private Calendar(long id) {
			Uri defaultNotificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			this.id = id;
			// getInstance(-1) creates and caches the default calendar first when needed, so a
			// regular calendar always has its fallback ready.
			iDefaultCalendar = ((id == DEFAULT_CALENDAR_ID) ? null : getInstance(DEFAULT_CALENDAR_ID));
			iPersisted = ((id == DEFAULT_CALENDAR_ID) ? true : getBoolean(getCalendarPreferenceKey(CALENDAR_IS_PERSISTED_KEY, id), false));
			iNotificationsEnabled = getBoolean(getCalendarPreferenceKey("calendar-notifications-enabled", id), CALENDAR_NOTIFICATIONS_ENABLED_DEFAULT);
			iPriority = getInteger(getCalendarPreferenceKey("calendar-priority", id), 1);
			iAlertMode = getString(getCalendarPreferenceKey("calendar-notification-alert-mode", id), CALENDAR_NOTIFICATION_ALERT_MODE_DEFAULT);
			iSpeechTextOnFirstAlert = getString(getCalendarPreferenceKey("calendar-notification-speech-text-on-first-alert", id), CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_FIRST_ALERT_DEFAULT);
			iSpeechTextOnReminderAlert = getString(getCalendarPreferenceKey("calendar-notification-speech-text-on-reminder-alert", id), CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_REMINDER_ALERT_DEFAULT);
			// The system default notification sound is the fallback when no sound is stored; with
			// no system default it is null.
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
			// Built here because the inner class reads its periods using this calendar's id.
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
		 * For example, ("calendar-priority", 42) gives "calendar-priority-42".
		 */
		private String getCalendarPreferenceKey(String key, long id) {
			return (String.format("%s-%d", key, id));
		}
		
		public boolean isPersisted() {
			return (iPersisted);
		}

		/**
		 * Marks the calendar persisted before copying, so the persist calls inside the setters
		 * below return at once. Each default value is then written under this calendar's keys, and
		 * the periods are deep-copied. The notifications-enabled flag is not part of this copy.
		 */
		public void persist() {
			if ((id != -1) && (! iPersisted)) {
				putBoolean(getCalendarPreferenceKey("calendar-is-persisted", id), iPersisted = true);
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
		 * Records a value under its base name and removes the id-suffixed key from the global map,
		 * so a backup does not carry the same setting twice.
		 */
		private void backup(Map<String, Object> ret, String name, Object value, Map<String, Object> preferences) {
			ret.put(name, value);
			preferences.remove(getCalendarPreferenceKey(name, id));
		}

		/**
		 * Only the default calendar and persisted calendars produce a map; others return null and
		 * leave their keys in the global map. The values come from the in-memory fields, not from
		 * preferences.
		 */
		private Map<String, Object> backup(Map<String, Object> preferences) {
			if ((id == -1) || (iPersisted)) {
				preferences.remove(getCalendarPreferenceKey("calendar-is-persisted", id));
				Map<String, Object> ret = new HashMap<String, Object>();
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

		/**
		 * A regular calendar is persisted first, so keys missing from the map keep the copied
		 * defaults. The casts assume the types that backup wrote. Periods are always reset, and
		 * they stay empty when the map has no period count.
		 */
		public void restore(Map<String, Object> preferences) {
			if (id != -1) persist();
			if (preferences.containsKey("calendar-notifications-enabled")) setNotificationsEnabled((Boolean) preferences.get("calendar-notifications-enabled"));
			if (preferences.containsKey("calendar-priority")) setPriority((Integer) preferences.get("calendar-priority"));
			if (preferences.containsKey("calendar-notification-alert-mode")) setAlertMode((String) preferences.get("calendar-notification-alert-mode"));
			if (preferences.containsKey("calendar-notification-speech-text-on-first-alert")) setSpeechTextOnFirstAlert((String) preferences.get("calendar-notification-speech-text-on-first-alert"));
			if (preferences.containsKey("calendar-notification-speech-text-on-reminder-alert")) setSpeechTextOnReminderAlert((String) preferences.get("calendar-notification-speech-text-on-reminder-alert"));
			if (preferences.containsKey("calendar-notification-sound")) setSound((String) preferences.get("calendar-notification-sound"));
			if (preferences.containsKey("calendar-notification-sound-repeats")) setSoundRepeats((Integer) preferences.get("calendar-notification-sound-repeats"));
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

		/**
		 * Deletes every key of this calendar, its periods and its persisted flag, one commit each,
		 * and drops it from the cache. The next getInstance builds it again from defaults. The
		 * default calendar cannot be removed.
		 */
		public void remove() {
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

		/**
		 * The default calendar always reports enabled. With synchronize-calendar-visibility on,
		 * the device calendar's visibility decides instead of the stored flag.
		 */
		public boolean areNotificationsEnabled() {
			if (id == -1) return true;
			return getBoolean("synchronize-calendar-visibility", SYNCHRONIZE_CALENDAR_VISIBILITY_DEFAULT)?
					DeviceCalendarDriver.isCalendarVisible(getContext(), id) : iNotificationsEnabled;
		}

		/**
		 * Ignored for the default calendar. Unlike the other setters it does not persist the
		 * calendar first; with visibility sync on, it also shows or hides the device calendar.
		 */
		public void setNotificationsEnabled(boolean notificationsEnabled) {
			if (id != -1) {
				putBoolean(getCalendarPreferenceKey("calendar-notifications-enabled", id), iNotificationsEnabled = notificationsEnabled);
				if (getBoolean("synchronize-calendar-visibility", SYNCHRONIZE_CALENDAR_VISIBILITY_DEFAULT)) DeviceCalendarDriver.setCalendarVisibility(getContext(), id, notificationsEnabled);
			}
		}

		/**
		 * Same pattern as every getter below: an unpersisted calendar returns the default
		 * calendar's field, so a change to the default shows up immediately.
		 */
		public int getPriority() {
			return (! iPersisted)?iDefaultCalendar.iPriority:iPriority;
		}

		/**
		 * persist must come before the assignment. Otherwise persisting would copy the default's
		 * value over the one just set.
		 */
		public void setPriority(int priority) {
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
		 * All-day events are spoken as a day only; timed events as day and time.
		 */
		private String getSpeechTextForEventBegin(AbstractAlarm alarm) {
			return (alarm.allDay?
					SpeechUtilities.getDateRelativeToNow(alarm.begin, R.string.other_day) :
					SpeechUtilities.getDateTimeRelativeToNow(alarm.begin, R.string.other_day));
		}

	private String getSpeechTextForEventEnd(AbstractAlarm alarm) {
	  if (alarm.allDay) return SpeechUtilities.getDateRelativeToNow(alarm.end, R.string.other_day);
	  else return SpeechUtilities.getDateTimeRelativeToNow(alarm.end, R.string.other_day);
	}

	/**
	 * Chooses the sentence by where now falls. A begin in the future speaks the begin; after the
	 * end it speaks the end. While the event runs, it picks whichever edge is nearer. For example,
	 * begin 10:00, end 12:00, now 10:30: 30 minutes since begin is less than 90 to end, so it
	 * speaks the begin. Events with begin equal to end use point-in-time strings.
	 */
	private String getSpeechTextForEventRelevantMoment(AbstractAlarm alarm) {
	  long now = System.currentTimeMillis();
	  if (alarm.begin >= now) {
		// The same day convention as SpeechUtilities: 0 is today, -1 tomorrow and 1 yesterday.
		int days = DateTimeUtilities.getDays(alarm.begin, now);
		if (days == 0) return ApplicationPreferences.getContext().getString(alarm.begin==alarm.end ? R.string.event_today_future : R.string.event_begin_today_future, SpeechUtilities.getStringTime(alarm.begin, false));
		else if (days == -1) return ApplicationPreferences.getContext().getString(alarm.begin==alarm.end ? R.string.event_tomorrow : R.string.event_begin_tomorrow, SpeechUtilities.getStringTime(alarm.begin, false));
		else return ApplicationPreferences.getContext().getString(alarm.begin==alarm.end ? R.string.event_long_future : R.string.event_begin_long_future, SpeechUtilities.getDateTimeRelativeToNow(alarm.begin));
	  } else {
		if (now <= alarm.end) {
		  if ((now-alarm.begin) < (alarm.end-now)) {
			int days = DateTimeUtilities.getDays(alarm.begin, now);
			if (days == 0) return ApplicationPreferences.getContext().getString(R.string.event_begin_today_past, SpeechUtilities.getStringTime(alarm.begin, false));
			else if (days == 1) return ApplicationPreferences.getContext().getString(R.string.event_begin_yesterday, SpeechUtilities.getStringTime(alarm.begin, false));
			else return ApplicationPreferences.getContext().getString(R.string.event_begin_long_past, SpeechUtilities.getDateTimeRelativeToNow(alarm.begin));
		  } else {
			int days = DateTimeUtilities.getDays(alarm.end, now);
			if (days == 0) return ApplicationPreferences.getContext().getString(R.string.event_end_today_future, SpeechUtilities.getStringTime(alarm.end, false));
			else if (days == -1) return ApplicationPreferences.getContext().getString(R.string.event_end_tomorrow, SpeechUtilities.getStringTime(alarm.end, false));
			else return ApplicationPreferences.getContext().getString(R.string.event_end_long_future, SpeechUtilities.getDateTimeRelativeToNow(alarm.end));
		  }
		} else {
		  int days = DateTimeUtilities.getDays(alarm.end, now);
		  if (days == 0) return ApplicationPreferences.getContext().getString(alarm.begin==alarm.end ? R.string.event_today_past : R.string.event_end_today_past, SpeechUtilities.getStringTime(alarm.end, false));
		  else if (days == 1) return ApplicationPreferences.getContext().getString(alarm.begin==alarm.end ? R.string.event_yesterday : R.string.event_end_yesterday, SpeechUtilities.getStringTime(alarm.end, false));
		  else return ApplicationPreferences.getContext().getString(alarm.begin==alarm.end ? R.string.event_long_past : R.string.event_end_long_past, SpeechUtilities.getDateTimeRelativeToNow(alarm.end));
		}
	  }
	}
	
	private String getSpeechTextForEventOriginalAlertTime(AbstractAlarm alarm) {
	  return SpeechUtilities.getDateTimeRelativeToNow(alarm.originalAlarm, R.string.other_day);
	}

	/**
	 * Uses the first-alert template when the alarm has not repeated yet and the reminder template
	 * otherwise. Each stored wildcard is replaced in turn, with null fields becoming empty text.
	 * Because the replacements run in sequence, text inserted earlier, such as a title, is also
	 * searched for the later wildcards.
	 */
	public String getSpeechText(AbstractAlarm alarm) {
	  return (alarm.repeats == 0 ? getSpeechTextOnFirstAlert() : getSpeechTextOnReminderAlert()).replace(ApplicationPreferences.getString("account-name-modifier-for-speech-text", ApplicationPreferences.ACCOUNT_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), (alarm.accountDisplayName==null ? "" : alarm.accountDisplayName)).
		replace(ApplicationPreferences.getString("calendar-name-modifier-for-speech-text", ApplicationPreferences.CALENDAR_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), (alarm.calendarDisplayName==null ? "" : alarm.calendarDisplayName)).
		replace(ApplicationPreferences.getString("event-title-modifier-for-speech-text", ApplicationPreferences.EVENT_TITLE_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), (alarm.title==null ? "" : alarm.title)).
		replace(ApplicationPreferences.getString("event-description-modifier-for-speech-text", ApplicationPreferences.EVENT_DESCRIPTION_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), (alarm.description==null ? "" : alarm.description)).
		replace(ApplicationPreferences.getString("event-begin-modifier-for-speech-text", ApplicationPreferences.EVENT_BEGIN_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), getSpeechTextForEventBegin(alarm)).
		replace(ApplicationPreferences.getString("event-end-modifier-for-speech-text", ApplicationPreferences.EVENT_END_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), getSpeechTextForEventEnd(alarm)).
		replace(ApplicationPreferences.getString("event-relevant-moment-modifier-for-speech-text", ApplicationPreferences.EVENT_RELEVANT_MOMENT_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), getSpeechTextForEventRelevantMoment(alarm)).
		replace(ApplicationPreferences.getString("event-original-alert-time-modifier-for-speech-text", ApplicationPreferences.EVENT_ORIGINAL_ALERT_TIME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT), getSpeechTextForEventOriginalAlertTime(alarm));
	}

	/**
	 * An empty stored sound is returned as null, so callers only need to test for null.
	 */
	public String getSound() {
	  String value;
	  if (this.iPersisted) value = this.iSound; else value = this.iDefaultCalendar.iSound;
	  if (value == null || value.isEmpty()) return null;
	  return value;
	}

	/**
	 * Silenced alarms get no sound. With a positive limit, an alarm that has already repeated that
	 * many times gets none either; for example, with limit 3, repeats 3 returns null and repeats 2
	 * plays.
	 */
	public String getSound(AbstractAlarm alarm) {
	  if (alarm.silenced) return null;

	  int maxRepeats = getMaxNumberOfConsequtiveRepeats();
	  if (maxRepeats > 0) { // Check for max number of consecutive repeats has been reached
		if (alarm.repeats >= maxRepeats) return null;
	  }

	  // Return calendar sound
	  return getSound();
	}

	/**
	 * A null sound is stored as an empty string, which getSound reads back as null.
	 */
	public void setSound(String value) {
	  persist();
	  ApplicationPreferences.putString(getCalendarPreferenceKey("calendar-notification-sound", this.id), this.iSound = (value==null ? "" : value));
	}

	public int getSoundRepeats() {
	  if (this.iPersisted) return this.iSoundRepeats; else return this.iDefaultCalendar.iSoundRepeats;
	}

	public void setSoundRepeats(int value) {
	  persist();
	  ApplicationPreferences.putInteger(getCalendarPreferenceKey("calendar-notification-sound-repeats", this.id), this.iSoundRepeats = value);
	}

	public long getSoundRepeatsPause() {
	  if (this.iPersisted) return this.iSoundRepeatsPause; else return this.iDefaultCalendar.iSoundRepeatsPause;
	}

	public void setSoundRepeatsPause(long value) {
	  persist();
	  ApplicationPreferences.putLong(getCalendarPreferenceKey("calendar-notification-sound-pause-between-repeats", this.id), this.iSoundRepeatsPause = value);
	}

	/**
	 * A negative stored volume means the system volume; zero and positive values mean the
	 * calendar's own level.
	 */
	public boolean isUsingSystemVolume() {
	  if (this.iPersisted) return (this.iVolume >= 0 ? false : true);
	  else return (this.iDefaultCalendar.iVolume >= 0 ? false : true);
	}

	public int getVolume() {
	  if (! this.iPersisted) return Math.abs(this.iDefaultCalendar.iVolume);
	  else return Math.abs(this.iVolume);
	}

	/**
	 * Maximum of the notification stream reported by getStreamType.
	 */
	public int getMaxVolume() {
	  return ((AudioManager) ApplicationPreferences.getContext().getSystemService("audio")).getStreamMaxVolume(getStreamType());
	}

	/**
	 * Stores the absolute level, negated when the system volume is used. For example, (true, 5)
	 * stores -5 and (false, -5) stores 5.
	 */
	public void setVolume(boolean systemVolume, int value) {
	  persist();
	  int setValue = Math.abs(value);
	  String key = getCalendarPreferenceKey("calendar-notification-volume", this.id);
	  // A negative stored volume means the system volume is used
	  if (systemVolume) setValue = -setValue;
	  ApplicationPreferences.putInteger(key, this.iVolume = setValue);
	}
	
	/**
	 * Restores a signed stored value as it was. Zero counts as the calendar's own volume.
	 */
	private void setVolume(int value) {
	  setVolume((value < 0 ? true : false), value);
	}
	
	public boolean isPlayingSoundEventIfSilenced() {
	  if (! this.iPersisted) return this.iDefaultCalendar.iPlaySoundEvenIfSilenced;
	  else return this.iPlaySoundEvenIfSilenced;
	}
	
	public void setPlaySoundEvenIfSilenced(boolean value) {
	  persist();
	  ApplicationPreferences.putBoolean(getCalendarPreferenceKey("calendar-notification-play-sound-even-if-silenced", this.id), this.iPlaySoundEvenIfSilenced = value);
	}

	/**
	 * Splits the stored comma-joined list. With the system volume in use, "none", "silent-all" and
	 * "only-alarms" are dropped. For example, "normal,silent-all" gives ["normal"], and a list
	 * left empty becomes null.
	 */
	public String[] getPlaySoundAccordingToSystemProfile() {
	  String value;
	  if (this.iPersisted) value = this.iPlaySoundAccordingToSystemProfile;
	  else value = this.iDefaultCalendar.iPlaySoundAccordingToSystemProfile;
	  if (value == null || value.isEmpty()) return null;
	  else {
		List<String> data = new ArrayList<String>();
		// When the system volume is used, silence profiles are dropped from the allowed profile list
		List<String> configurable = Arrays.asList(new String[] { "none", "silent-all", "only-alarms" });
		boolean systemVolume = isUsingSystemVolume();
		for (String profile : value.split(",")) if (! systemVolume || configurable.indexOf(profile) < 0) data.add(profile);
		if (!data.isEmpty()) return data.toArray(new String[data.size()]);
		else return null;
	  }
	}
	
	// return null if system profile can't be retrieved

	private String getCurrentSystemProfile(int currentInterruptFilter) {
	  // Maps interrupt filter codes to profile names: 1 normal, 2 prioritary, 3 "none" below API
	  // 23 and "silent-all" from 23, and 4 "only-alarms" from 23 only. Any other code gives null.
	  if (currentInterruptFilter == 1) return "normal";
	  else if (currentInterruptFilter == 2) return "prioritary";
	  else if (currentInterruptFilter == 3) return (Build.VERSION.SDK_INT < 23 ? "none" : "silent-all");
	  else if (Build.VERSION.SDK_INT >= 23 && currentInterruptFilter == 4) return "only-alarms";
	  else return null;
	}
	
	/**
	 * Codes 3 and, from API 23, 4 count as silencing filters.
	 */
	private boolean isSilentInterruptFilterActive(int currentInterruptFilter) {
	  if (currentInterruptFilter == 3) return true;
	  else return (Build.VERSION.SDK_INT >= 23 && currentInterruptFilter == 4);
	}

	/**
	 * Returns true only when the current profile appears in the allowed list. An unknown profile
	 * or a null list gives false.
	 */
	public boolean isCurrentProfilePlayingSounds() {
	  int currentInterruptFilter = VolumeUtilities.getInterruptionFilter(ApplicationPreferences.getContext());
	  String[] allowedProfiles = getPlaySoundAccordingToSystemProfile();
	  String currentProfile = getCurrentSystemProfile(VolumeUtilities.getInterruptionFilter(ApplicationPreferences.getContext()));
	  
	  // If system profile is used to decide wether an event can play sounds, don't allow any sound to be played when silence interrupt filter is active
	  if (isSilentInterruptFilterActive(currentInterruptFilter) && isUsingSystemVolume() && allowedProfiles != null) {
		// Blanks the silencing entries in place; the array is a fresh copy built by the getter.
		for (int i=0, size=allowedProfiles.length; i<size; i++) {
		  if ("none".equals(allowedProfiles[i]) || "silent-all".equals(allowedProfiles[i]) || "only-alarms".equals(allowedProfiles[i])) allowedProfiles[i] = null;
		}
	  }
	  
	  LogUtilities.show(this, String.format("Current profile is %s but can play sounds at %s", currentProfile, StringUtilities.join(allowedProfiles, ", ", " and ")));
	  if (currentProfile != null && allowedProfiles != null) {
		for (String candidateProfile : allowedProfiles) if (currentProfile.equals(candidateProfile)) return true;
	  }
	  return false;
	}
	
	private void setPlaySoundAccordingToSystemProfile(String value) {
	  persist();
	  ApplicationPreferences.putString(getCalendarPreferenceKey("calendar-notification-play-sound-according-to-the-system-profile", Calendar.this.id), this.iPlaySoundAccordingToSystemProfile = value);
	}

	/**
	 * Joins the list with commas before storing it; a null list is stored as null, which the
	 * getter reports as null.
	 */
	public void setPlaySoundAccordingToSystemProfile(List<String> value) {
	  setPlaySoundAccordingToSystemProfile(value == null ? null : StringUtilities.join(value, ","));
	}
	
	public boolean isDontPlayingSoundsWhileInAirplaneMode() {
	  if (! this.iPersisted) return this.iDefaultCalendar.iDontPlaySoundsWhileInAirplaneMode;
	  else return this.iDontPlaySoundsWhileInAirplaneMode;
	}
	
	public void setDontPlaySoundsWhileInAirplaneMode(boolean value) {
	  persist();
	  ApplicationPreferences.putBoolean(getCalendarPreferenceKey("dont-play-sounds-while-in-airplane-mode", this.id), this.iDontPlaySoundsWhileInAirplaneMode = value);
	}
	
	public String getVibration() {
	  if (! this.iPersisted) return this.iDefaultCalendar.iVibration;
	  else return this.iVibration;
	}

	public void setVibration(String value) {
	  persist();
	  ApplicationPreferences.putString(getCalendarPreferenceKey("calendar-notification-vibration", this.id), this.iVibration = value);
	}
	
	public String getVibrationPattern() {
	  if (! this.iPersisted) return this.iDefaultCalendar.iVibrationPattern;
	  else return this.iVibrationPattern;
	}

	public void setVibrationPattern(String value) {
	  persist();
	  ApplicationPreferences.putString(getCalendarPreferenceKey("calendar-notification-vibration-pattern", this.id), this.iVibrationPattern = value);
	}
	
	public int getVibrationRepeats() {
	  if (! this.iPersisted) return this.iDefaultCalendar.iVibrationRepeats;
	  else return this.iVibrationRepeats;
	}
	
	public void setVibrationRepeats(int value) {
	  persist();
	  ApplicationPreferences.putInteger(getCalendarPreferenceKey("calendar-notification-vibration-repeats", this.id), this.iVibrationRepeats = value);
	}

	/**
	 * Decides by mode. "Always" and "no-vibrate" answer directly. System settings say no when the
	 * interrupt filter is not 1 or the ringer is silent, and yes in vibrate mode. The app-settings
	 * mode checks the current profile against the stored list. Every other path, including the
	 * normal ringer mode and unknown modes, ends in true.
	 */
	private boolean shouldVibrate(String vibrationType) {
	  if("vibrate-allways".equals(vibrationType)) {
		LogUtilities.show(ApplicationPreferences.class, "Phone should vibrate allways");
		return true;
	  } else if("no-vibrate".equals(vibrationType)) {
		LogUtilities.show(ApplicationPreferences.class, "Phone doesn't should vibrate");
		return false;
	  } else if("use-system-vibration-settings".equals(vibrationType)) {
		AudioManager audioManager = (AudioManager) ApplicationPreferences.getContext().getSystemService("audio");
		int ringerMode = audioManager.getRingerMode();
		LogUtilities.show(ApplicationPreferences.class, String.format("Ringer mode is set to %d", ringerMode));
		if (VolumeUtilities.canSupportProfiles()) {
		  int interrupFilter = VolumeUtilities.getInterruptionFilterForVibration(ApplicationPreferences.getContext());
		  LogUtilities.show(ApplicationPreferences.class, String.format("Current interrupt filter is set to %d", interrupFilter));
		  // Only the "all" interruption filter (1) allows vibration
		  if (interrupFilter != 1) {
			LogUtilities.show(ApplicationPreferences.class, "Phone shouldn't vibrate due to current interrupt filter");
			return false;
		  }
		}
		if (ringerMode == AudioManager.RINGER_MODE_SILENT) return false;
		else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) return true;
	  }
	  // Applies only where profiles are supported. An empty list gives false; filter codes other
	  // than 1 to 4 fall through to true.
	  if("use-app-vibration-settings".equals(vibrationType) && VolumeUtilities.canSupportProfiles()) {
		String defaultValue = getString("app-vibration-profiles", APP_VIBRATION_PROFILES_DEFAULT);
		LogUtilities.show(ApplicationPreferences.class, String.format("App vibration profiles are: %s", defaultValue));
		if (defaultValue != null && !defaultValue.isEmpty()) {
		  List<String> vibrationProfiles = Arrays.asList(defaultValue.split(","));
		  int currentInterruptFilter = VolumeUtilities.getInterruptionFilter(ApplicationPreferences.getContext());
		  LogUtilities.show(ApplicationPreferences.class, String.format("Current interrupt filter is set to %d", currentInterruptFilter));
		  if (currentInterruptFilter == 1) return vibrationProfiles.contains("normal");
		  else if (currentInterruptFilter == 2) return vibrationProfiles.contains("prioritary");
		  else if (currentInterruptFilter == 3 || currentInterruptFilter == 4) return vibrationProfiles.contains(getCurrentSystemProfile(currentInterruptFilter));
		} else return false;
	  }
	  LogUtilities.show(ApplicationPreferences.class, "Phone should vibrate");
	  return true;
	}
	  
	/**
	 * Uses the same silenced and repeat-limit checks as getSound(alarm) before asking about the
	 * vibration mode.
	 */
	public boolean shouldVibrate(AbstractAlarm alarm) {
	  if (alarm.silenced) return false;
	  
	  int maxRepeats = getMaxNumberOfConsequtiveRepeats();
	  if (maxRepeats > 0) { // Check for max number of consecutive repeats has been reached
		if (alarm.repeats >= maxRepeats) return false;
	  }
	  return shouldVibrate(getVibration());
	}
	
	/**
	 * For example, with "," as separator, "0,300,200,300" becomes {0, 300, 200, 300}. A null
	 * pattern stays null.
	 */
	public long[] getPlayableVibrationPattern() {
	  String value = getVibrationPattern();
	  return value == null ? null : StringUtilities.toLongs(value.split(VIBRATION_PATTERN_VALUES_SEPARATOR));
	}

	public String getLedColor() {
	  if (! this.iPersisted) return this.iDefaultCalendar.iLedColor;
	  else return this.iLedColor;
	}
	
	public void setLedColor(String value) {
	  persist();
	  ApplicationPreferences.putString(getCalendarPreferenceKey("calendar-notification-led-color", this.id), this.iLedColor = value);
	}
	
	private boolean isShowingLed() {
	  return ! "".equals(getLedColor());
	}
	
	/**
	 * Silenced alarms never light the LED, whatever colour is set.
	 */
	public boolean isShowingLed(AbstractAlarm alarm) {
	  if (alarm.silenced) return false;
	  else return isShowingLed();
	}
	
	public int getLedOnTime() {
	  if (! this.iPersisted) return this.iDefaultCalendar.iLedOnTime;
	  else return this.iLedOnTime;
	}
	
		public int getMinVolume() {
			return 0;
		}
	
		/**
		 * Volumes here are read against the notification stream; its minimum is taken as zero.
		 */
		public int getStreamType() {
			return AudioManager.STREAM_NOTIFICATION;
		}
	
		public void setLedOnTime(int ledOnTime) {
			persist();
			putInteger(getCalendarPreferenceKey("calendar-notification-led-on-time", id), iLedOnTime = ledOnTime);
		}
		
		public int getLedOffTime() {
			return ! iPersisted ? iDefaultCalendar.iLedOffTime : iLedOffTime;
		}
	
		public void setLedOffTime(int ledOffTime) {
			persist();
			putInteger(getCalendarPreferenceKey("calendar-notification-led-off-time", id), iLedOffTime = ledOffTime);
		}
	
		/**
		 * Parses the colour as hexadecimal, for example "FF0000" gives 16711680, and sets it with
		 * the on and off durations. A value that is not hexadecimal throws NumberFormatException.
		 * Returns whether lights were set.
		 */
		public boolean setLedColor(NotificationCompat.Builder builder) {
			if (isShowingLed()) {
				builder.setLights(Integer.parseInt(getLedColor(), 16), getLedOnTime(), getLedOffTime());
				return true;
			}
			return false;
		}
	
		public long getRepeatsInterval() {
			return ! iPersisted ? iDefaultCalendar.iRepeatsInterval : iRepeatsInterval;
		}
		
		/**
		 * Returns the first interval boundary after now, counted from the alarm time. For example,
		 * with a 5-minute interval, alarm at 10:00 and now at 10:12: 720,000 / 300,000 = 2, so
		 * 10:00 + 10 + 5 gives 10:15. An interval of zero makes the division throw
		 * ArithmeticException.
		 */
		public long getNextRepeat(long alarmTime) {
			long repeat, now, repeatsInterval = getRepeatsInterval();
			now = System.currentTimeMillis();
			// Intervals of a minute or more are aligned to the alarm's minute start
			if (repeatsInterval >= (60L * 1000L)) {
				alarmTime = DateTimeUtilities.toMinuteStart(alarmTime, 30L);
			}
			repeat = alarmTime + (((now - alarmTime) / repeatsInterval) * repeatsInterval) + repeatsInterval;
			// Fallback for a result that is still not after now: one more interval, and if that is
			// still not later, one minute from now.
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
		
		/**
		 * Comparisons are strict, so at the exact begin or end time the repeats go on. The
		 * manual-dismiss mode and any unknown value never end by time.
		 */
		private boolean areRepeatsEnded(long now, long begin, long end) {
			String repeatUntil = getRepeatUntil();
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
	
		/**
		 * Returns the default calendar's periods while unpersisted, so edits made through that
		 * object change the default calendar.
		 */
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
		 * Creates the instance on first use and keeps it in the static cache, so later calls with
		 * the same id share state.
		 */
		public static Calendar getInstance(long id) {
			if (iCalendars.indexOfKey(id) < 0) {
				iCalendars.put(id, new Calendar(id));
			}
			return iCalendars.get(id);
		}

		// The calendar id follows the "calendar-is-persisted-" prefix
		private static long getCalendarIdByCalendarIsPersistedKey(String key) {
			return Long.parseLong(key.substring("calendar-is-persisted-".length()));
		}

		/**
		 * Looks for any persisted flag of a calendar with a non-negative id; the default
		 * calendar's flag parses to -1 and is ignored.
		 */
		public static boolean existsCustomCalendarPreferences() {
			for (String key : getPreferences().getAll().keySet())
				if (key.startsWith("calendar-is-persisted") &&
						(Long.valueOf(getCalendarIdByCalendarIsPersistedKey(key)) >= 0L)) return true;
			return false;
		}
	
		/**
		 * Collects the ids first and removes afterwards, so the key scan is over before any key is
		 * deleted.
		 */
		public static void removeAllCustomCalendarPreferences() {
			List<Long> keys = new ArrayList<Long>();
			for (String key : getPreferences().getAll().keySet())
				if (key.startsWith("calendar-is-persisted")) {
					Long id = getCalendarIdByCalendarIsPersistedKey(key);
					if (id >= 0L) keys.add(id);
				}
			for (Long key : keys) Calendar.getInstance(key).remove();
		}

		/**
		 * A calendar's don't-disturb periods, mirrored between a list and preferences. A simple
		 * period is stored as "startDay:startHour:endDay:endHour", for example
		 * "friday:61200000:monday:28800000". A repeated one is stored as "days:startHour:endHour",
		 * with the days comma-joined. Hours are milliseconds from midnight.
		 */
		public class DontDisturbPeriods {
			private static final String DONT_DISTURB_PERIOD_FIELDS_SEPARATOR = ":";
			private final List<DontDisturbPeriod> iItems;
			
			DontDisturbPeriods() {
				this.iItems = new ArrayList<DontDisturbPeriod>();
				readAll();
			}
			
			/**
			 * For example, index 2 gives "dont-disturb-period-2", which getDontDisturbPeriodKey
			 * then extends with the calendar id.
			 */
			private String getDontDisturbPeriodKeyBase(int index) {
				return String.format("%s-%d", "dont-disturb-period", index);
			}
			
			private String getDontDisturbPeriodKey(int index) {
				return getCalendarPreferenceKey(getDontDisturbPeriodKeyBase(index), id);
			}
			
			/**
			 * Four fields give a simple period and three a repeated one. Any other count, or a
			 * missing key, gives null. Numbers that do not parse throw NumberFormatException.
			 */
			private DontDisturbPeriod read(int index) {
				DontDisturbPeriod item = null;
				String values = getString(getDontDisturbPeriodKey(index), null);
				if (values != null) {
					String[] fields = values.split(DONT_DISTURB_PERIOD_FIELDS_SEPARATOR);
					if (fields.length == 4) {
						item = new DontDisturbPeriodSimple(fields[0], Long.parseLong(fields[1]), fields[2], Long.parseLong(fields[3]));
					} else if (fields.length == 3) {
						item = new DontDisturbPeriodRepeated(fields[0], Long.parseLong(fields[1]), Long.parseLong(fields[2]));
					}
				}
				return item;
			}
			
			/**
			 * Reads stored indices 0 to count-1 and skips entries that read as null.
			 */
			private void readAll() {
				iItems.clear();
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
			
			/**
			 * The name must be the full class name. Simple periods start as friday 17:00 to monday
			 * 08:00, and repeated ones as every day from 23:00 to 08:00. An unknown name stores
			 * nothing and returns null.
			 */
			public DontDisturbPeriod add(String className) {
				DontDisturbPeriod item = null;
				if (DontDisturbPeriodSimple.class.getName().equals(className)) {
					item = new DontDisturbPeriodSimple("friday", 17 * 60L * 60L * 1000L,
							"monday", 8 * 60L * 60L * 1000L);
				} else if (DontDisturbPeriodRepeated.class.getName().equals(className)) {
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
					write(item, iItems.size() - 1);
					putInteger(getCalendarPreferenceKey("dont-disturb-periods", id), iItems.size());
				}
				return item;
			}

			/**
			 * Drops the last stored key, then rewrites every item from the removed position onward
			 * one slot lower. For example, removing index 0 of [A, B, C] deletes key 2, writes B
			 * at 0 and C at 1, and stores count 2. Out-of-range indices are ignored.
			 */
			public void remove(int index) {
				if ((index >= 0) && (index < iItems.size())) {
					iItems.remove(index);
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
	
			/**
			 * Only simple periods that are in this list are written back; other items are changed
			 * in memory only.
			 */
			public void update(DontDisturbPeriod item,
					String startDay, long startHour, String endDay, long endHour) {
				if (item instanceof DontDisturbPeriodSimple) {
					((DontDisturbPeriodSimple) item).set(startDay, startHour, endDay, endHour);
					int index = iItems.indexOf(item);
					if ((index >= 0) && (index < iItems.size())) write(item, index);
				}
			}
			
			/**
			 * Same rule for repeated periods: the item is changed, but stored only when it belongs
			 * to this list.
			 */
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
			
			/**
			 * Removes the key of every listed item and the count, then empties the list.
			 */
			private void removeAll() {
				for (int i = 0, size = iItems.size(); i < size; i++) {
					removeKey(getDontDisturbPeriodKey(i));
				}
				removeKey(getCalendarPreferenceKey("dont-disturb-periods", id));
				iItems.clear();
			}
			
			/**
			 * Replaces this calendar's periods with copies of the source's, so later edits to one
			 * calendar do not reach the other.
			 */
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
			 * Splits the time into a week-day number and a time of day through DateTimeUtilities
			 * and returns true if any period covers it.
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
			 * Copies the stored strings, not the list, under base keys without the id, such as
			 * "dont-disturb-period-0". Restore can then write them for any calendar. The
			 * id-suffixed keys are removed from the global map.
			 */
			public void backup(Map<String, Object> values, Map<String, Object> extraValues) {
				int count = getInteger(getCalendarPreferenceKey("dont-disturb-periods", id), 0);
				for (int i = 0; i < count; i++) {
					String data = getString(getDontDisturbPeriodKey(i), null);
					if (data != null) values.put(getDontDisturbPeriodKeyBase(i), data);
					extraValues.remove(getDontDisturbPeriodKey(i));
				}
				values.put("dont-disturb-periods", count);
				extraValues.remove(getCalendarPreferenceKey("dont-disturb-periods", id));
			}

			/**
			 * Packs entries into consecutive indices and writes the count after each one, then
			 * reloads the list. For example, count 3 with index 1 missing stores indices 0 and 1
			 * and count 2.
			 */
			public void restore(Map<String, Object> values) {
				removeAll();
				if (values.containsKey("dont-disturb-periods")) {
					int count = (Integer) values.get("dont-disturb-periods");
					int index = 0;
					for (int i = 0; i < count; i++) {
						if (values.containsKey(getDontDisturbPeriodKeyBase(i))) {
							putString(getDontDisturbPeriodKey(index), (String) values.get(getDontDisturbPeriodKeyBase(i)));
							putInteger(getCalendarPreferenceKey("dont-disturb-periods", id), ++index);
						}
					}
					readAll();
				}
			}
		}
		/**
		 * Common base of both period kinds. Start and end are milliseconds from midnight; the
		 * subclasses add the days and the range test.
		 */
		public abstract class DontDisturbPeriod {
			private long iStartHour = 0L, iEndHour = 0L;
			DontDisturbPeriod(long startHour, long endHour) { set(startHour, endHour); }
			DontDisturbPeriod(DontDisturbPeriod p) { set(iStartHour, iEndHour); }
			
			/**
			 * Stores both times as given. Nothing here checks that they differ; isValid reports
			 * that.
			 */
			protected void set(long startHour, long endHour) { iStartHour = startHour; iEndHour = endHour; }
			
			// Returns the day of week number of given day (one for
			// sunday, seven for saturday)
			protected int getDayNumber(String day) {
				// An unrecognised name counts as sunday, number 1.
				if ("monday".equals(day)) { return 2; }
				else if ("tuesday".equals(day)) { return 3; }
				else if ("wednesday".equals(day)) { return 4; }
				else if ("thursday".equals(day)) { return 5; }
				else if ("friday".equals(day)) { return 6; }
				else if ("saturday".equals(day)) { return 7; }
				else { return 1; }
			}
			
			/**
			 * Wraps saturday to sunday; sunday and any unrecognised name give monday.
			 */
			protected String getNextDay(String day) {
				if ("monday".equals(day)) { return "tuesday"; }
				else if ("tuesday".equals(day)) { return "wednesday"; }
				else if ("wednesday".equals(day)) { return "thursday"; }
				else if ("thursday".equals(day)) { return "friday"; }
				else if ("friday".equals(day)) { return "saturday"; }
				else if ("saturday".equals(day)) { return "sunday"; }
				else { return "monday"; }
			}
			
			// Returns a description of given day of week
			protected String getDayDescription(String day) {
				// Looks the name up by index in WEEK_DAYS_VALUES. A name not found is returned
				// unchanged.
				for (int i = 0, c = WEEK_DAYS_VALUES.length; i < c; i++) {
					if (WEEK_DAYS_VALUES[i].equals(day)) { return WEEK_DAYS_DESCRIPTIONS[i]; }
				}
				return day;
			}
			
			// Returns the timestamp of initial time of this dont disturb period
			public long getStartHour() { return iStartHour; }
			public String getStartHourDescription() { return DateTimeUtilities.getStringTimeForDayTime(getContext(), getStartHour(), false); }
			// Returns the description of the time of the dont disturb period's
			// initial time
			
			// Returns the timestamp of the final time of this dont disturb period
			public long getEndHour() { return iEndHour; }
			public String getEndHourDescription() { return DateTimeUtilities.getStringTimeForDayTime(getContext(), getEndHour(), false); }
			// Returns the description of the time of the dont disturb period's
			// final time
			
			// Returns this dont disturb period description
			public abstract String describe();
			
			// Returns if given day of week and time are into of this dont
			// disturb period
			protected abstract boolean inRange(int day, long time);
			
			/** Returns if this period is properly set (for example, its start and end time are not the same)
			 */
			public abstract boolean isValid();
		}
		
		/**
		 * A single span from a start day and time to an end day and time. The day numbers are
		 * cached when the days are set.
		 */
		public class DontDisturbPeriodSimple extends DontDisturbPeriod {
			private String iStartDay = null, iEndDay = null;
			private int iStartDayNumber = 0, iEndDayNumber = 0;
			DontDisturbPeriodSimple(String startDay, long startHour, String endDay, long endHour) {
				super(startHour, endHour);
				set(startDay, endDay);
			}
			DontDisturbPeriodSimple(DontDisturbPeriodSimple p) { super(p); set(p.iStartDay, p.getStartHour(), p.iEndDay, p.getEndHour()); }
			
			public String getStartDay() { return iStartDay; }
			public String getStartDayDescription() { return getDayDescription(iStartDay); }

			public String getEndDay() { return iEndDay; }
			public String getEndDayDescription() { return getDayDescription(iEndDay); }
			
			private void set(String startDay, String endDay) {
				iStartDay = startDay;
				iStartDayNumber = getDayNumber(iStartDay);
				iEndDay = endDay;
				iEndDayNumber = getDayNumber(iEndDay);
			}
						
			/**
			 * Updates days and times together so the cached day numbers stay in step with the
			 * names.
			 */
			protected void set(String startDay, long startHour, String endDay, long endHour) {
				set(startDay, endDay);
				set(startHour, endHour);
			}
			
			// Returns this dont disturb period description
			public String describe() {
				return getContext().getString(
						R.string.dont_disturb_period_description,
						getStartDayDescription(),
						getStartHourDescription(),
						getEndDayDescription(),
						getEndHourDescription());
			}
			
			// Returns if both a pair of day of week and day time are included
			// into this dont disturb period
			protected boolean inRange(int day, long time) {
				// The range test itself is done by DateTimeUtilities.inRange with the cached day
				// numbers.
				boolean r = DateTimeUtilities.inRange(day, time, iStartDayNumber, getStartHour(), iEndDayNumber, getEndHour());
				LogUtilities.show(this, String.format("Checking if %d-%d in range (%d-%d , %d-%d) returns %s", day, time, iStartDayNumber, getStartHour(), iEndDayNumber, getEndHour(), Boolean.toString(r)));
				return r;
			}
			
			/**
			 * Invalid only when the start and end day are the same and so are the hours. For
			 * example, friday 17:00 to friday 17:00.
			 */
			public boolean isValid() { return (!(iStartDay == null ? iEndDay == null : iStartDay.equals(iEndDay)) || (getStartHour() != getEndHour())); }
		}
		
		/**
		 * The same hours on each listed day. When the start is later than the end, the span runs
		 * past midnight into the next day.
		 */
		public class DontDisturbPeriodRepeated extends DontDisturbPeriod {
			private String iDays[] = null;
			private int iDaysNumbers[] = null;
			private static final String DAYS_SEPARATOR = ",";
			DontDisturbPeriodRepeated(String days[], long startHour, long endHour) {
				super(startHour, endHour);
				set(days);
			}
			/**
			 * Builds the day list from a comma-joined string, as stored by getStoreableDays.
			 */
			DontDisturbPeriodRepeated(String days, long startHour, long endHour) { this(days.split(DAYS_SEPARATOR), startHour, endHour); }
			DontDisturbPeriodRepeated(DontDisturbPeriodRepeated p) { super(p); set(p.iDays, p.getStartHour(), p.getEndHour()); }
			
			/**
			 * Keeps the caller's array and caches a day number for each entry.
			 */
			private void set(String[] days) {
				iDays = days;
				iDaysNumbers = new int[iDays.length];
				for (int i = 0; i < iDays.length; i++) iDaysNumbers[i] = getDayNumber(iDays[i]);            	
			}
			
			protected void set(String[] days, long startHour, long endHour) {
				set(days);
				set(startHour, endHour);
			}
			
			public String getDaysDescription() {
				String days[] = new String[iDays.length];
				for (int i = 0; i < iDays.length; i++) days[i] = getDayDescription(iDays[i]);
				return StringUtilities.join(days, getContext().getString(R.string.strings_middle_separator), getContext().getString(R.string.strings_and_separator));            	
			}
			protected String getStoreableDays() {
				return StringUtilities.join(iDays, DAYS_SEPARATOR);
			}
			public String[] getDays() { return iDays; }
			
			// Returns this dont disturb period description
			public String describe() {
				// A same-day window is described in one sentence for all days. An overnight window
				// gets one line per day, pairing it with the next day.
				if (getStartHour() <= getEndHour()) {
					int description;
					String days[] = new String[iDays.length];
					for (int i = 0, c = iDays.length; i < c; i++) days[i] = getDayDescription(iDays[i]);                    
					if (iDays.length == 1) description = R.string.dont_disturb_period_repeated_one_day_start_hour_previous_than_end_hour;
					else description = R.string.dont_disturb_period_repeated_more_than_one_day_start_hour_previous_than_end_hour;
					return getContext().getString(
							description, StringUtilities.join(days, getContext().getString(R.string.strings_middle_separator), getContext().getString(R.string.strings_and_separator)),
							getStartHourDescription(), getEndHourDescription());
				} else {
					StringBuilder description = new StringBuilder();
					for (String day : iDays) {
						if (description.length() > 0) description.append("\n");
						description.append(getContext().getString(R.string.dont_disturb_period_repeated_one_day_start_hour_later_than_end_hour,
								getDayDescription(day), getStartHourDescription(),
								getDayDescription(getNextDay(day)), getEndHourDescription()));
					}
					return description.toString();
				}
			}
			
			// Returns if both a pair of day of week and day time are included
			// into this dont disturb period
			protected boolean inRange(int day, long time) {
				// Same-day windows include both ends on a listed day. Overnight windows cover a
				// listed day from the start and the next day up to the end. For example, monday
				// 23:00 to 08:00 matches monday 23:30 and tuesday 07:00.
				long startHour = getStartHour(), endHour = getEndHour();
				boolean in = false;
				for (int dayNumber : iDaysNumbers) {
					if (((startHour <= endHour) && (day == dayNumber) && (startHour <= time) && (time <= endHour)) ||
						((startHour > endHour) && (day == dayNumber) && (startHour <= time)) ||
						((startHour > endHour) && (day == getNexDayNumber(dayNumber)) && (time <= endHour))) {
						in = true;
						break;
					}
				}
				LogUtilities.show(this, String.format("Checking if %d-%d in range (%s %d-%d) returns %s", day, time, StringUtilities.join(iDaysNumbers, ","), getStartHour(), getEndHour(), Boolean.toString(in)));
				return in;
			}
			
			/**
			 * Only equal start and end hours are invalid.
			 */
			public boolean isValid() { return (getStartHour() != getEndHour()); }
			
			/**
			 * Day 7 wraps to 1, and any number outside 2 to 7 gives 2.
			 */
			private int getNexDayNumber(int previous) {
				if (previous == 2) { return 3; }
				else if (previous == 3) { return 4; }
				else if (previous == 4) { return 5; }
				else if (previous == 5) { return 6; }
				else if (previous == 6) { return 7; }
				else if (previous == 7) { return 1; }
				else { return 2; }
			}
		}
	}
	
	// -------------------------------------------------------------------------------------------------------------
	// CALENDAR CLASS
	// -------------------------------------------------------------------------------------------------------------

	public static class CalendarColor {
		/**
		 * Calendar colours are stored per id under "calendar-color-<id>".
		 */
		private static final String CALENDAR_COLOR_PREFERENCE_PREFIX = "calendar-color";
		
		private static String getPreferenceKey(long calendarId) {
			return String.format("%s-%d", CALENDAR_COLOR_PREFERENCE_PREFIX, calendarId);
		}
		
		/**
		 * Returns the caller's default when no colour has been stored for this calendar.
		 */
		public static int getColor(long calendarId, int defaultColor) {
			return getInteger(getPreferenceKey(calendarId), defaultColor);
		}
		
		public static void setColor(long calendarId, int color) {
			putInteger(getPreferenceKey(calendarId), color);
		}
		
		public static void unsetColor(long calendarId) {
			removeKey(getPreferenceKey(calendarId));
		}
	}
	
	public static class Account {
		/**
		 * For example, prefix "account-calendars-visible" and account "a" gives
		 * "account-calendars-visible-a".
		 */
		private static final String getKey(String prefix, String accountName) { return String.format("%s-%s", prefix, accountName); }
		
		public static boolean areCalendarsVisible(String accountName) { return getBoolean(getKey("account-calendars-visible", accountName), ACCOUNT_CALENDARS_VISIBLE_DEFAULT); }
		public static void setCalendarsVisibility(String accountName, boolean visible) { putBoolean(getKey("account-calendars-visible", accountName), visible); }
	}

	// -------------------------------------------------------------------------------------------------------------
	// ONE CLICK SNOOZE INTERVALS CLASS
	// -------------------------------------------------------------------------------------------------------------
   
	public static class OneClickSnoozeIntervals {
		/**
		 * Number of intervals assumed when no count is stored.
		 */
		private static final int DEFAULT_ONE_CLICK_SNOOZE_INTERVALS = 5;
		
		/**
		 * The first four indices use word suffixes, for example 0 gives
		 * "one-click-snooze-interval-one". From index 4 on the number itself is used, so 4 gives
		 * "one-click-snooze-interval-4".
		 */
		private static String getKey(int index) {
			if (index == 0) return String.format("%s-%s", "one-click-snooze-interval", "one");
			else if (index == 1) return String.format("%s-%s", "one-click-snooze-interval", "two");
			else if (index == 2) return String.format("%s-%s", "one-click-snooze-interval", "three");
			else if (index == 3) return String.format("%s-%s", "one-click-snooze-interval", "four");
			else return String.format("%s-%d", "one-click-snooze-interval", index);
		}
		
		/**
		 * Resource defaults exist only for indices 0 to 4; beyond that there is none, and
		 * getValues skips those entries.
		 */
		private static String getDefaultValue(int index) {
			if (index == 0) return getContext().getString(R.string.one_click_snooze_interval_one_default);
			else if (index == 1) return getContext().getString(R.string.one_click_snooze_interval_two_default);
			else if (index == 2) return getContext().getString(R.string.one_click_snooze_interval_three_default);
			else if (index == 3) return getContext().getString(R.string.one_click_snooze_interval_four_default);
			else if (index == 4) return getContext().getString(R.string.one_click_snooze_interval_five_default);
			return null;
		}
		
		private static String getValue(int index) {
			return getString(getKey(index), getDefaultValue(index));
		}
		
		public static List<String> getValues() {
			List<String> values = new ArrayList<String>();
			for (int index = 0, c = getCount(); index < c; index++) {
				String value = getValue(index);
				if(value!=null)
					values.add(value);
			}
			return values;
		}
		
		/**
		 * Resets the count first, deletes every old key, writes the new values from index 0, then
		 * stores the new count. A null list leaves no intervals. For example, storing 2 values
		 * after 5 removes keys 4 to 0, writes two and saves 2.
		 */
		public static void setValues(List<String> values) {
			int count = getCount();
			putInteger("one-click-snooze-intervals", 0);
			for (int index = count - 1; index >= 0; index--) removeKey(getKey(index));
			if (values != null) {
				for (int index = 0, c = values.size(); index < c; index++) putString(getKey(index), values.get(index));
			}
			putInteger("one-click-snooze-intervals", (values != null ? values.size() : 0));
		}
		
		/**
		 * Returns 5 when no count is stored, which matches the five resource defaults.
		 */
		public static int getCount() { return getInteger("one-click-snooze-intervals", DEFAULT_ONE_CLICK_SNOOZE_INTERVALS); }

		public static String getValue(SetSnoozeTimeDialog dialog) { return SnoozeTimes.getValue(dialog); }
		public static SetSnoozeTimeDialog getUpdateDialog(Activity activity, String value) { return SnoozeTimes.getUpdateDialog(activity, value); }

		public static String getLongDescription(String value) { return SnoozeTimes.getLongDescription(value); }
		/**
		 * The type comes from the part after ":", defaulting to the current-time abbreviation. A
		 * snooze landing exactly on the event begin or end uses the "at event begin/end" text.
		 * Otherwise it names the day as today, tomorrow or a full date.
		 */
		public static String getShortDescription(String value, AbstractAlarm alarm) {
			Context context = getContext();
			String[] parts = value.split(":"), values = new String[] {    				
					"after-current-time",
					"before-event-begin",
					"before-event-end" };
			int[] types = new int[] {
					R.string.snooze_based_on_now_abbreviation,
					R.string.snooze_based_on_event_begin_abbreviation,
					R.string.snooze_based_on_event_end_abbreviation };
			int type = types[0];
			if (parts.length == 2) {
				for (int i = 0; i < 3; i++) {
					if (values[i].equals(parts[1])) { type = types[i]; break; }
				}    			
			}
			long snoozeTime = getOneClickSnoozeInterval(value, alarm);
			// For example, "0:before-event-begin" gives begin - 0 = begin, so the at-begin text is
			// returned.
			if ((type == R.string.snooze_based_on_event_begin_abbreviation) && (snoozeTime == alarm.begin)) {
				return context.getString(R.string.at_event_begin);
			} else if ((type == R.string.snooze_based_on_event_end_abbreviation) && (snoozeTime == alarm.end)) {
				return context.getString(R.string.at_event_end);
			} else {
				// Uses the same day convention as the speech helpers: 0 is today and -1 is
				// tomorrow.
				long days = DateTimeUtilities.getDays(snoozeTime, System.currentTimeMillis());
				if (days == 0) {
					return context.getString(type,
							SnoozeTimes.getQuantityDescription(value, true),
							context.getString(R.string.date_time,
									context.getString(R.string.today),
									DateTimeUtilities.getStringTime(context, snoozeTime, false)));
				} else if (days == -1) {
					return context.getString(type,
							SnoozeTimes.getQuantityDescription(value, true),
							context.getString(R.string.date_time,
									context.getString(R.string.tomorrow),
									DateTimeUtilities.getStringTime(context, snoozeTime, false)));
				} else {
					return context.getString(type,
							SnoozeTimes.getQuantityDescription(value, true),
							DateTimeUtilities.getStringDateTime(context, R.string.date_time, snoozeTime, false, R.string.date_with_week_day));
				}
			}
		}
		
		public static long getOneClickSnoozeInterval(String value, AbstractAlarm alarm) { return SnoozeTimes.getSnoozeTime(value, alarm); }
		
		public static String[] getParts(String value) { return SnoozeTimes.getParts(value); }
	}

	/**
	 * The wearable's own snooze times: the same values as the one-click intervals, under their own
	 * keys. An empty list is valid; the wearable then gets the one-click intervals.
	 */
	public static class WearableSnoozeTimes {
		private static String getKey(int index) { return String.format("%s-%d", "wearable-snooze-time", index); }

		public static List<String> getValues() {
			List<String> values = new ArrayList<String>();
			// Missing entries become null elements; unlike the one-click list, nothing is skipped.
			for (int index = 0, c = getInteger("wearable-snooze-times", 0); index < c; index++) values.add(getString(getKey(index), null));
			return values;
		}

		public static void setValues(List<String> values) {
			// Old keys are removed using the stored count, then the new values and count are
			// written.
			for (int index = getInteger("wearable-snooze-times", 0) - 1; index >= 0; index--) removeKey(getKey(index));
			if (values != null) {
				for (int index = 0, c = values.size(); index < c; index++) putString(getKey(index), values.get(index));
			}
			putInteger("wearable-snooze-times", (values != null ? values.size() : 0));
		}

		public static String getValue(SetSnoozeTimeDialog dialog) { return SnoozeTimes.getValue(dialog); }
		public static SetSnoozeTimeDialog getUpdateDialog(Activity activity, String value) { return SnoozeTimes.getUpdateDialog(activity, value); }
		public static String getLongDescription(String value) { return SnoozeTimes.getLongDescription(value); }
	}
	
	// -------------------------------------------------------------------------------------------------------------
	// SNOOZE TIMES CLASS
	// -------------------------------------------------------------------------------------------------------------
	
	private static class SnoozeTimes {
		/**
		 * Index order matches the dialog's type selector and the dialog arrays built in
		 * getUpdateDialog.
		 */
		private static final String[] TYPES_VALUES = new String[] {
			"after-current-time",
			"before-event-begin",
			"before-event-end"
		};
		
		/**
		 * Builds "<millis>:<type>". For example, 2 in hours with the current-time type gives
		 * "7200000:after-current-time".
		 */
		public static String getValue(SetSnoozeTimeDialog dialog) {
			return String.format("%d%s%s",
					(dialog.getFormatMultiplier() * dialog.getNumber()),
					":",
					TYPES_VALUES[dialog.getType()]);    	
		}

		/**
		 * A null value opens the dialog at one minute. The unit is the largest that divides
		 * exactly: days, then hours, else minutes with at least 1. For example, 5,400,000 ms shows
		 * 90 minutes, and 0 shows 0 days because 0 divides by a day.
		 */
		public static SetSnoozeTimeDialog getUpdateDialog(Activity activity, String value) {
			if (value == null) value = "60000";
			SetSnoozeTimeDialog dialog;
			String[] values = value.split(":");
			long mills = Long.parseLong(values[0]);
			int number = 0, format = 0, type = 0;
			
			if ((mills % DateUtils.DAY_IN_MILLIS) == 0) {
				number = (int) (mills / DateUtils.DAY_IN_MILLIS);
				format = 2;
			} else if ((mills % DateUtils.HOUR_IN_MILLIS) == 0) {
				number = (int) (mills / DateUtils.HOUR_IN_MILLIS);
				format = 1;
			} else {
				number = Math.max(1, (int) (mills / DateUtils.MINUTE_IN_MILLIS));
				format = 0;
			}
			
			// A type that is not recognised keeps index 0, the current-time type.
			if (values.length == 2) {
				for (int i = 0, c = TYPES_VALUES.length; i < c; i++) {
					if (TYPES_VALUES[i].equals(values[1])) { type = i; break; }
				}
			}
			
			// Per-unit limits passed to the dialog: minimum 2 minutes from API 23 and 1 before,
			// maxima of 59 minutes, 23 hours and 60 days.
			dialog = new SetSnoozeTimeDialog(activity,
					getContext().getString(R.string.select_snooze_time),
					getContext().getString(R.string.interval_selection_title),
					new String[] {
						getContext().getString(R.string.snooze_based_on_current_time_description_min),
						getContext().getString(R.string.snooze_based_on_event_begin_description_min),
						getContext().getString(R.string.snooze_based_on_event_end_description_min) },
					type,
					new String[] {
						getContext().getString(R.string.minutes_description),
						getContext().getString(R.string.hours_description),
						getContext().getString(R.string.days_description) },
					format,
					new long[] { DateUtils.MINUTE_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, DateUtils.DAY_IN_MILLIS },
					new int[] { ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? 2 : 1), 1, 1 },
					number,
					new int[] { 59, 23, 60 },
					new boolean[] { true, false, false });
			return dialog;
		}
		
		/**
		 * Uses the same unit choice as getUpdateDialog, with plural resources. Minutes are shown
		 * as at least 1, so 30,000 ms reads as 1 minute.
		 */
		protected static String getQuantityDescription(String value, boolean shortDescription) {
			long mills = Long.parseLong(value.split(":")[0]);
			String description;
			if ((mills % DateUtils.DAY_IN_MILLIS) == 0) description = getContext().getResources().getQuantityString(shortDescription ? R.plurals.days_short_value : R.plurals.days_value, (int) (mills / DateUtils.DAY_IN_MILLIS), (int) (mills / DateUtils.DAY_IN_MILLIS));
			else if ((mills % DateUtils.HOUR_IN_MILLIS) == 0) description = getContext().getResources().getQuantityString(shortDescription ? R.plurals.hours_short_value : R.plurals.hours_value, (int) (mills / DateUtils.HOUR_IN_MILLIS), (int) (mills / DateUtils.HOUR_IN_MILLIS));
			else description = getContext().getResources().getQuantityString(shortDescription ? R.plurals.minutes_short_value : R.plurals.minutes_value, Math.max(1, (int) (mills / DateUtils.MINUTE_IN_MILLIS)), Math.max(1, (int) (mills / DateUtils.MINUTE_IN_MILLIS)));
			return description;
		}
		
		/**
		 * A zero amount measured from event begin or end reads as "at event begin/end". Any other
		 * value is described as its quantity in the type's sentence.
		 */
		public static String getLongDescription(String value) {
			int[] types = new int[] {
					R.string.interval_value_based_on_current_time,
					R.string.interval_value_based_on_event_begin_time,
					R.string.interval_value_based_on_event_end_time };
			int[] longDescriptions = new int[] {
					0,
					R.string.at_event_begin,
					R.string.at_event_end };
			String[] parts = value.split(":");
			int type = types[0], longDescription = longDescriptions[0];
			if (parts.length == 2) {
				for (int i = 0, c = TYPES_VALUES.length; i < c; i++) {
					if (TYPES_VALUES[i].equals(parts[1])) {
						type = types[i];
						longDescription = longDescriptions[i];
						break;
					}
				}
			}
			if ((Long.parseLong(parts[0]) == 0) && (longDescription != 0)) return getContext().getString(longDescription);
			else return getContext().getString(type, getQuantityDescription(value, false));
		}
		
		/**
		 * Adds the amount to now, or subtracts it from the event begin or end. A positive amount
		 * is raised to at least one minute; zero and negative amounts are used as given. For
		 * example, "30000:after-current-time" gives now + 60000, and "600000:before-event-begin"
		 * gives begin - 600000.
		 */
		public static long getSnoozeTime(String value, AbstractAlarm alarm) {
			long[] baseTimes = new long[] { System.currentTimeMillis(), alarm.begin, alarm.end };
			long[] baseFactors = new long[] { 1, -1, -1 };
			String[] parts = value.split(":");
			if (parts.length == 2) {
				for (int i = 0, c = TYPES_VALUES.length; i < c; i++) {
					if (TYPES_VALUES[i].equals(parts[1])) {
						long part = Long.parseLong(parts[0]);
						return baseTimes[i] + ((part > 0 ? Math.max(DateUtils.MINUTE_IN_MILLIS, part) : part) * baseFactors[i]);
					}
				}
			}
			// No type, or an unrecognised one, counts from the current time.
			long part = Long.parseLong(parts[0]);
			return baseTimes[0] + ((part > 0 ? Math.max(DateUtils.MINUTE_IN_MILLIS, part) : part) * baseFactors[0]);
		}
		
		public static String[] getParts(String originalValue) {
			String[] values = originalValue.split(":");
			// A value without a type gets the current-time type, so callers can always read two
			// parts.
			if (values.length == 1) values = new String[] { values[0], "after-current-time" };
			return values;
		}
	}
	
	// Helpers to describe and split intervals given in milliseconds. From Android M on, seconds are not
	//	offered and intervals are at least two minutes long.
	public static class Intervals {
		public enum IntervalsType { DAYS_HOURS, DAYS_HOURS_MINUTES, DAYS_HOURS_MINUTES_SECONDS;
		}

		/**
		 * Uses the largest exact unit. For example, 172,800,000 gives 2 days and 5,400,000 gives
		 * 90 minutes. From API 23 on, minutes are always used at this point, raised to at least 2,
		 * so 30,000 reads as 2 minutes; before 23 it reads as 30 seconds. A zero id returns the
		 * bare quantity.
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
		 * Returns {amount, unit index}, using the same unit choice as getIntervalString. For
		 * example, with minutes and 7,200,000 it gives {2, 1}, and index 1 of the minutes
		 * multiplier array is 3,600,000.
		 */
		public static int[] getIntervalModifiers(long milliseconds, IntervalsType usage)  {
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
		 * From API 23 on, the seconds layout is replaced by the minutes layout, so seconds are
		 * never offered there.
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
			// Minimum amount per unit, in the same order as the multiplier arrays: 10 seconds, or
			// 2 minutes from API 23 and 1 before.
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
		 * 1 reads as yesterday, 0 as today and -1 as tomorrow. Other days give the date, wrapped
		 * in the given string when the id is not zero.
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
		 * Shapes the time for speech. For example, "10:30" becomes "10 30", "10:00" becomes "10"
		 * and "00:15" becomes "0 15".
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

		/**
		 * The result of a backup: all global preferences, the default calendar's map, and one
		 * entry per calendar with its own settings.
		 */
		public static class PersistentSettings {
			private final Map<String, Object> iGlobalPreferences;
			private final Map<String, Object> iDefaultCalendarPreferences;
			private final List<CalendarPersistentSettings> iCalendarsPreferences;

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

			/**
			 * Per-calendar settings tagged with account and calendar names, so a restore can match
			 * them to calendars whose ids differ. Serialization writes the three names and then
			 * the map, and reading must follow the same order; writeUTF throws
			 * NullPointerException on a null name.
			 */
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

		/**
		 * Copies every stored preference into one map. Each device calendar with its own settings,
		 * and then the default calendar, moves its keys out of that map into its own entry.
		 */
		public static PersistentSettings backup() {
			Map<String, Object> globalSettings = new HashMap<String, Object>();

			Map<String, ?> preferencesMap = getPreferences().getAll();
			for (String key : preferencesMap.keySet()) globalSettings.put(key, preferencesMap.get(key));

			Map<String, Object> currentCalendarSettings = null;
			List<PersistentSettings.CalendarPersistentSettings> calendarsSettings = new ArrayList<PersistentSettings.CalendarPersistentSettings>();
			for (DeviceCalendarDriver.Calendar calendar : new DeviceCalendarDriver(getContext()).getCalendars()) {
				currentCalendarSettings = Calendar.getInstance(calendar.id).backup(globalSettings);
				if (currentCalendarSettings != null)
					calendarsSettings.add(new PersistentSettings.CalendarPersistentSettings(
							calendar.account.id, calendar.name, calendar.displayName, currentCalendarSettings));
			}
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

		/**
		 * Reapplies the values from the two services after the restore. Preferences and the
		 * calendar cache are cleared first. Global values come next, then the default calendar,
		 * since regular calendars copy its values when they persist. Calendars are matched by
		 * account id and name, and unmatched ones are skipped. Finally initialize migrates the
		 * restored version.
		 */
		public static void restore(PersistentSettings inPersistingOptions) {
			Map<String, Object> alarmSettings = ScheduleAlarmsService.getImmutableValues(getContext(),
					SettingsThatDependsOfActiveEventsService.getImmutableValues(getContext(), null));
			ApplicationPreferences.getPreferences().edit().clear().commit();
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
			ApplicationPreferences.initialize(getContext());
			Main.getInstance().onSettingsRestored();
			CalendarChangedReceiver.onCalendarChanged(getContext());
		}
	}

	/**
	 * Three lists that share one order: index i of getKeys, getValues and getDescriptions all
	 * refer to the same wildcard.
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

		/**
		 * Returns the stored wildcards, falling back to the resource defaults, in the same order
		 * as getKeys.
		 */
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

package com.briravex.calendareventsnotifier;

import android.content.Context;
import android.os.Build;
import com.briravex.utilities.VolumeUtilities;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Defaults for the user preferences, read from string and array resources rather than written in
 * code. The public static fields double as the option lists for choice preferences, as paired
 * value and description arrays.
 */
public class ApplicationPreferences {

	////////////////////////////////////////////////////////////////////////////////

	public static boolean DEBUG_MODE_DEFAULT = false;
	public static boolean ALLOW_OUT_OF_TIME_CALENDAR_ALERTS_DEFAULT = false;
	public static String[] ACTION_BUTTON_STYLES_DESCRIPTIONS = null;
	public static boolean DISMISS_ALERT_WHEN_NOTIFICATION_DELETED_DEFAULT = false;
	public static boolean AUTOMATICALLY_DISMISS_SIMILAR_ALERTS_DEFAULT = false;
	public static boolean DELAY_ALARMS_WHILE_IN_CALL_DEFAULT = false;
	public static boolean DISPLAY_FUTURE_EVENTS_DEFAULT = false;
	public static long DISPLAY_FUTURE_EVENTS_INTERVAL_DEFAULT = 0L;
	public static boolean DISPLAY_SNOOZED_EVENTS_DEFAULT = false;
	public static boolean CALENDAR_NOTIFICATIONS_SHOW_ACCOUNT_NAME_DEFAULT = false;
	/**
	 * This field has no initializer, so it is false until loaded, like the explicit defaults
	 * around it.
	 */
	public static boolean ACCOUNT_CALENDARS_VISIBLE_DEFAULT;
	public static boolean CALENDAR_NOTIFICATIONS_ENABLED_DEFAULT = false;
	public static String CALENDAR_NOTIFICATION_ALERT_MODE_DEFAULT = null;
	public static String CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_FIRST_ALERT_DEFAULT = null;
	public static String CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_REMINDER_ALERT_DEFAULT = null;
	/**
	 * These String defaults have no initializer and stay null until loaded.
	 */
	public static String ACCOUNT_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static String CALENDAR_NAME_WILDCARD_FOR_SPEECH_TEXT_KEY_DEFAULT;
	public static long CALENDAR_NOTIFICATION_SOUND_PAUSE_BETWEEN_REPEATS_DEFAULT = 0;
	public static int CALENDAR_NOTIFICATION_VOLUME_DEFAULT = 0;
	public static boolean CALENDAR_NOTIFICATION_PLAY_SOUND_EVEN_IF_SILENCED_DEFAULT = false;
	public static String CALENDAR_NOTIFICATION_PLAY_SOUND_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT = null;
	public static boolean CALENDAR_NOTIFICATION_DONT_PLAY_SOUNDS_WHILE_IN_AIRPLANE_MODE_DEFAULT = false;
	public static String CALENDAR_NOTIFICATION_VIBRATION_PATTERN_DEFAULT = null;
	public static int CALENDAR_NOTIFICATION_VIBRATION_REPEATS_DEFAULT = 0;
	public static String CALENDAR_NOTIFICATION_VIBRATION_DEFAULT;
	public static String CALENDAR_NOTIFICATION_LED_COLOR_DEFAULT;
	public static int CALENDAR_NOTIFICATION_LED_ON_TIME_DEFAULT = 0, CALENDAR_NOTIFICATION_LED_OFF_TIME_DEFAULT = 0;
	public static long CALENDAR_NOTIFICATION_REPEAT_INTERVAL_DEFAULT = 0;
	public static String[] CALENDAR_NOTIFICATION_REPEAT_ENDS_VALUES = null, CALENDAR_NOTIFICATION_REPEAT_ENDS_DESCRIPTIONS = null;
	public static String CALENDAR_NOTIFICATION_REPEAT_ENDS_DEFAULT = null;
	public static int CALENDAR_NOTIFICATION_MAX_NUMBER_OF_CONSEQUTIVE_REPEATS_DEFAULT = 0;
	public static boolean CALENDAR_ENABLE_DONT_DISTURB_PERIODS_DEFAULT = false;
	public static boolean DISABLE_NOTIFICATION_SOUND_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT = false;
	public static boolean DISABLE_NOTIFICATION_VIBRATION_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT = false;
	public static boolean DISABLE_NOTIFICATION_LED_WHILE_IN_NOT_DISTURB_PERIOD_DEFAULT = false;
	public static boolean DISABLE_ALL_DAY_EVENTS_STOCK_ALERTS_DEFAULT = false;
	public static int CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_DAYS_BEFORE_DEFAULT = 0;
	public static long CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_HOUR_DEFAULT = 0;
    public static String APP_VIBRATION_PROFILES_DEFAULT = null;
    public static String DISABLE_NOTIFICATION_SOUND_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT = null;
    public static String DISABLE_NOTIFICATION_PHONE_VIBRATION_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT = null;
    public static String DISABLE_NOTIFICATION_LED_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT = null;
	
	////////////////////////////////////////////////////////////////////////////////
	
	private static void initializeConstants() {
		// The defaults are loaded once per process and later calls return at once. Each parseInt
		// and parseLong below throws NumberFormatException if its resource string is not a plain
		// number, and that aborts the whole load.
		if (! iConstantsInitialized) {
			// Every value below is read through this single context. Its resources decide the
			// defaults and the translated descriptions.
			Context context = getContext();
			
			// Boolean.parseBoolean yields true only for "true" in any letter case. Any other
			// resource text silently gives false rather than an error.
			DEBUG_MODE_DEFAULT = Boolean.parseBoolean(context.getString(R.string.debug_mode_default));
			ALLOW_OUT_OF_TIME_CALENDAR_ALERTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.allow_out_of_time_calendar_alerts_default));
			EVENT_TITLE_MAX_LINES_DEFAULT = Integer.parseInt(context.getString(R.string.event_title_max_lines_default));
			EVENT_DESCRIPTION_MAX_LINES_DEFAULT = Integer.parseInt(context.getString(R.string.event_description_max_lines_default));
			SORT_ACTIVE_ALERTS_MODE_DEFAULT = context.getString(R.string.sort_active_alerts_mode_default);
			SORT_ACTIVE_ALERTS_DESCRIPTIONS = new String[] {
					context.getString(R.string.sort_active_alerts_by_original_alert_time_ascending),
					context.getString(R.string.sort_active_alerts_by_original_alert_time_descending),
			};
			// Each VALUES array pairs by index with its DESCRIPTIONS array. Entries must be added,
			// removed or reordered in both at once, or a label will show against the wrong stored
			// value.
			SORT_ACTIVE_ALERTS_VALUES = new String[] {
					"by-original-alarm-time-ascending",
					"by-original-alarm-time-descending",
			};
			TIME_PICKERS_DELTA_DEFAULT = Integer.parseInt(context.getString(R.string.time_pickers_delta_default));
			// The picker step is forced to 1 when the resource gives zero, a negative number or a
			// whole multiple of 60. For example 0, -5, 60 and 120 all become 1, while 15 stays 15.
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
			// Going through a HashSet drops duplicate snooze times from the resource array and
			// loses its order. Callers get an unordered set.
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
            SUPPORTED_EXTERNAL_CALENDAR_APPS_DESCRIPTIONS = new String[] {
            	context.getString(R.string.stock_calendar_and_compatible_apps),
				context.getString(R.string.other_calendar_app),
            };
            // This array pairs by index with the two descriptions above, so it must keep exactly
            // two entries in the same order.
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
            // This default switches resource at the same API 23 boundary as SYSTEM_PROFILES below.
            // Keep the two conditions in step if either one changes.
            CALENDAR_NOTIFICATION_PLAY_SOUND_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT = context.getString((Build.VERSION.SDK_INT < 23) ? R.string.calendar_notification_play_sound_according_to_the_system_profile_default : R.string.calendar_notification_play_sound_according_to_the_system_profile_default_minapi_23);
            CALENDAR_NOTIFICATION_DONT_PLAY_SOUNDS_WHILE_IN_AIRPLANE_MODE_DEFAULT = Boolean.parseBoolean(context.getString(R.string.dont_play_sounds_while_in_airplane_mode_default));
            // The vibration lists have four entries when profiles are supported and three
            // otherwise, so indexes are not stable across devices. For example "no-vibrate" is at
            // index 3 in one case and at index 2 in the other. Look entries up by value, not by a
            // fixed position.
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
            // The separator is loaded before the vibration pattern default, which is read next.
            VIBRATION_PATTERN_VALUES_SEPARATOR = context.getString(R.string.vibration_pattern_values_separator);
            CALENDAR_NOTIFICATION_VIBRATION_PATTERN_DEFAULT = context.getString(R.string.calendar_notification_vibration_pattern_default);
            CALENDAR_NOTIFICATION_VIBRATION_REPEATS_DEFAULT = Integer.parseInt(context.getString(R.string.calendar_notification_vibration_repeats_default));
            CALENDAR_NOTIFICATION_VIBRATION_DEFAULT = context.getString(R.string.calendar_notification_vibration_default);
            // The LED values and descriptions come from two separate resource arrays and pair by
            // index. Both resources must keep the same length and order.
            LED_COLOR_VALUES = context.getResources().getStringArray(R.array.led_color_values);
            LED_COLOR_DESCRIPTIONS = context.getResources().getStringArray(R.array.led_color_descriptions);
            CALENDAR_NOTIFICATION_LED_COLOR_DEFAULT = context.getString(R.string.calendar_notification_led_color_default);
            CALENDAR_NOTIFICATION_LED_ON_TIME_DEFAULT = Integer.parseInt(context.getString(R.string.calendar_notification_led_on_time_default));
            CALENDAR_NOTIFICATION_LED_OFF_TIME_DEFAULT = Integer.parseInt(context.getString(R.string.calendar_notification_led_off_time_default));
            CALENDAR_NOTIFICATION_REPEAT_INTERVAL_DEFAULT = Long.parseLong(context.getString(R.string.calendar_notification_repeat_interval_default));
            // These three values pair by index with the three descriptions that follow.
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
            // Index 0 is Monday and index 6 is Sunday. This is not the Sunday-first numbering of
            // java.util.Calendar, so convert when mapping between the two.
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
            // The profile set changes at API 23. Below it there are three entries and "none"
            // exists; from 23 on there are four, with "only-alarms" and "silent-all" in place of
            // "none". Both arrays in each branch must keep the same length and order.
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
            // The flag is set only after every assignment above has succeeded. If a parse throws
            // part way through, the flag stays false and the next call starts again from the top.
            // Nothing here is synchronized, so two threads can both run the block, but they assign
            // the same resource values.
            iConstantsInitialized = true;
		}
	}

	////////////////////////////////////////////////////////////////////////////////

}

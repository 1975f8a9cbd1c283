package com.briravex.calendareventsnotifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.StringUtilities;
import java.util.Set;

/**
 * Holds preference keys and defaults, and migrates stored settings from older layouts; the
 * non-final defaults and value tables start unset.
 */
public class ApplicationPreferences {
    public static final String VIBRATE_ALLWAYS = "vibrate-allways";
    public static final String USE_WAKELOCKS_KEY = "use-wakelocks";
    public static boolean USE_WAKELOCKS_DEFAULT;
    public static final String VIBRATE_DEPENDING_OF_SYSTEM_SETTINGS = "use-system-vibration-settings";
    public static final String VIBRATE_DEPENDING_OF_APP_SETTINGS = "use-app-vibration-settings";

    private static final String VERSION_KEY = "settings-version";
    /**
     * Must not be lower than the highest threshold tested in upgrade(); a new migration step needs
     * a higher value here or stores already at this version skip it.
     */
    private static final float VERSION_VALUE = 4.4f;

    public static boolean DO_NOT_DISTURB_IF_SCREEN_IS_ON_DEFAULT;

    public static final String SET_ONLY_ALARMS_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_KEY = "set-only-alarms-interrupt-filter-depending-of-active-events";
    public static String SET_ONLY_ALARMS_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT;
    public static final String SET_PRIORITY_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_KEY = "set-priority-interrupt-filter-depending-of-active-events";
    public static String SET_PRIORITY_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT;
    public static final String SET_SILENT_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_KEY = "set-silent-interrupt-filter-depending-of-active-events";
    public static String SET_SILENT_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT;
    public static final String SET_AIRPLANE_MODE_DEPENDING_OF_ACTIVE_EVENTS_KEY = "set-airplane-mode-depending-of-active-events";
    public static final String SET_AIRPLANE_MODE_DEPENDING_OF_ACTIVE_EVENTS_ENABLED_KEY = "enable-set-airplane-mode-depending-of-active-events";

    public static final String SNOOZE_TIME_BASED_ON_EVENT_BEGIN_TIME = "before-event-begin";
    public static final String SNOOZE_TIME_BASED_ON_EVENT_END_TIME = "before-event-end";
    public static final String SNOOZE_TIME_BASED_ON_CURRENT_TIME = "after-current-time";
    public static final String SNOOZE_TIME_FIELDS_SEPARATOR = ":";
    public static Set<String> SNOOZE_TIMES_DEFAULT;

    public static final String SORT_ACTIVE_ALERTS_BY_ORIGINAL_ALARM_TIME_ASCENDING = "by-original-alarm-time-ascending";
    public static final String SORT_ACTIVE_ALERTS_BY_ORIGINAL_ALARM_TIME_DESCENDING = "by-original-alarm-time-descending";
    public static final String SORT_ACTIVE_ALERTS_MODE_KEY = "sort-active-alerts-mode";
    public static String SORT_ACTIVE_ALERTS_MODE_DEFAULT, SORT_ACTIVE_ALERTS_VALUES[], SORT_ACTIVE_ALERTS_DESCRIPTIONS[];

    public static final String SUNDAY_WEEK_DAY = "sunday";
    public static final String TUESDAY_WEEK_DAY = "tuesday";
    public static final String WEDNESDAY_WEEK_DAY = "wednesday";
    public static final String THURSDAY_WEEK_DAY = "thursday";
    public static String WEEK_DAYS_VALUES[], WEEK_DAYS_DESCRIPTIONS[];

    public static final String SHOW_ALARMS_ACTIVITY_INVERT_ELEMENTS_LAYOUT_KEY = "show-alarms-activity-invert-elements-layout";
    public static boolean SHOW_ALARMS_ACTIVITY_INVERT_ELEMENTS_LAYOUT_DEFAULT;
    public static final String SHOW_ALARMS_ACTIVITY_ACTION_BUTTONS_STYLES_KEY = "show-alarms-activity-action-buttons-styles";
    public static String SHOW_ALARMS_ACTIVITY_ACTION_BUTTONS_STYLES_DEFAULT;
    public static final String ACTION_BUTTON_STYLES_VALUES[] = { "text", "icon", "text-and-icon" };

    public static final String SHOW_EVENTS_HAS_DONT_HAS_ALARM_KEY = "show-events-that-dont-has-alarm";
    public static boolean SHOW_EVENTS_HAS_DONT_HAS_ALARM_DEFAULT;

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

    public static final int TOAST_DURATION_NONE = -1;
    public static final int TOAST_DURATION_SHORT = 0;
    public static final int TOAST_DURATION_LONG = 1;

    public static final String SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_KEY = "silence-sounds-if-wearable-connected";
    public static boolean SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT;

    public static final String TIME_PICKERS_DELTA_KEY = "time-pickers-delta";
    public static int TIME_PICKERS_DELTA_DEFAULT;

    public static final String TURN_SCREEN_OFF_QUICKLY_KEY = "turn-screen-off-quickly";
    public static boolean TURN_SCREEN_OFF_QUICKLY_DEFAULT;
    public static final String TURN_SCREEN_OFF_QUICKLY_TIME_KEY = "turn-screen-off-quickly-time";
    public static long TURN_SCREEN_OFF_QUICKLY_TIME_DEFAULT;

    public static final String SHOW_TODAY_EVENTS_THAT_HAS_ALREADY_OCURRED_KEY = "show-today-events-that-has-already-ocurred";
    public static boolean SHOW_TODAY_EVENTS_THAT_HAS_ALREADY_OCURRED_DEFAULT;

    public static final String STOCK_CALENDAR_AND_COMPATIBLE_APPS = "";
    public static String SUPPORTED_EXTERNAL_CALENDAR_APPS_VALUES[], SUPPORTED_EXTERNAL_CALENDAR_APPS_DESCRIPTIONS[];

    public static String VIBRATION_VALUES[], VIBRATION_DESCRIPTIONS[];
    public static String VIBRATION_PATTERN_VALUES_SEPARATOR;

    private static Context iContext = null;
    private static boolean iConstantsInitialized = false;

    private static Context getContext() {
        return iContext;
    }

    // Migrates stored settings written by older versions; returns the editor holding the pending changes, or null if none was needed
    private static SharedPreferences.Editor upgrade(Context context, SharedPreferences preferences, float version) {
        // Every step reads the stored values from preferences, not the changes pending in this
        // editor, so a later step never sees an earlier step's writes.
        SharedPreferences.Editor editor = null;
        // The renamed key gets the default value, not the value stored under the old key.
        if (version < (float) 3.1) {
            editor = preferences.edit();
            if (preferences.contains("do-not-disturb-is-screen-is-on")) {
                editor.putBoolean("do-not-disturb-if-screen-is-on", DO_NOT_DISTURB_IF_SCREEN_IS_ON_DEFAULT);
                editor.remove("do-not-disturb-is-screen-is-on");
            }
        }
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
        // Integer rescaling from the notification stream's range to the music stream's range, e.g.
        // 5 with maxima 7 and 15 becomes 5*15/7 = 10 (truncated). A zero notification maximum
        // would divide by zero, so nothing runs then.
        if (version < (float) 3.3) {
            int maxNotificationVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            int maxMusicVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if ((maxNotificationVolume != maxMusicVolume) && (maxNotificationVolume != 0)) {
                if (editor == null) editor = preferences.edit();
                for (String key : preferences.getAll().keySet()) {
                    if (key.startsWith("calendar-notification-volume")) {
                        editor.putInt(key, (preferences.getInt(key, 0) * maxMusicVolume) / maxNotificationVolume);
                    }
                }
                // Forces the following 3.3 step to run in this same pass.
                version = 3.3f;
            }
        }
        // Exact float comparison; it matches only a stored 3.3f or the value set just above. It
        // rescales the other way, e.g. 15 with maxima 7 and 15 becomes 15*7/15 = 7. Because it
        // reads the stored values, its put for a key replaces any put from the previous step.
        if (version == 3.3f) {
            int maxNotificationVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            int maxMusicVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // A zero music maximum would divide by zero, so the step is skipped then.
            if ((maxNotificationVolume != maxMusicVolume) && (maxMusicVolume != 0)) {
                if (editor == null) editor = preferences.edit();
                for (String key : preferences.getAll().keySet()) {
                    if (key.startsWith("calendar-notification-volume")) {
                        editor.putInt(key, (preferences.getInt(key, 0) * maxNotificationVolume) / maxMusicVolume);
                    }
                }
            }
        }
        // Only on Android M and later; each repeat interval is raised to at least 120000, and an
        // editor is created only if such a key exists.
        if ((version < (float) 3.6) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            for (String key : preferences.getAll().keySet()) {
                if (key.startsWith("calendar-notification-repeat-interval-")) {
                    if (editor == null) editor = preferences.edit();
                    // A missing or zero interval also becomes 120000.
                    editor.putLong(key, Math.max(120000, preferences.getLong(key, 0)));
                }
            }
        }
        // Turns the string form written by the 3.2 step back into a boolean; a stored null only
        // removes the key.
        if ((version < (float) 3.7) && preferences.contains("how-display-notifications-when-screen-off")) {
            if (editor == null) editor = preferences.edit();
            String value = preferences.getString("how-display-notifications-when-screen-off", null);
            editor.remove("how-display-notifications-when-screen-off");
            if (value != null) editor.putBoolean(SHOW_ALERTS_OVER_LOCKSCREEN_KEY, value.equals("over-lockscreen"));
        }
        if (version < (float) 3.8) {
            // Two booleans become one three-state string; "only-if-sound-not-played" wins over
            // "allways", and neither set gives "never". The put after the remove of the same key
            // leaves the new string in place.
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
            // Same key on both sides; the remove followed by a put keeps the value and stores it
            // as a boolean.
            if (preferences.contains("silence-sounds-if-wearable-connected")) {
                boolean value = preferences.getBoolean("silence-sounds-if-wearable-connected", false);
                if (editor == null) editor = preferences.edit();
                editor.remove("silence-sounds-if-wearable-connected");
                editor.putBoolean(SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_KEY, value);
            }
        }
        // Only on Android M and later; the first "none" in each stored profile list is replaced by
        // two profiles, e.g. "normal,none" becomes "normal,only-alarms,silent-all". Lists without
        // "none" are left unwritten.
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
        if (version < (float) 4.1) {
            // A stored zero is dropped rather than converted to UTC.
            if (hasKey("last-scheduled-alarms-time")) {
                long lastScheduledTime = getLong("last-scheduled-alarms-time", 0);
                if (editor == null) editor = preferences.edit();
                editor.remove("last-scheduled-alarms-time");
                if (lastScheduledTime != 0) editor.putLong("last-scheduled-alarms-time", DateTimeUtilities.convertToUTC(lastScheduledTime));
            }
        }
        // A missing or zero window leaves nothing written; otherwise the one window enables both
        // future and snoozed events with the same interval.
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
        if (version < (float) 4.3) {
            // Runs for every store below 4.3, so such versions always get a non-null editor even
            // when the key is absent.
            if (editor == null) editor = preferences.edit();
            editor.remove("cookies-consent-obtained");
        }
        // Renames the two hide flags and keeps their values; each key is handled only if present.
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
        // The caller must commit or apply this editor; null means nothing had to change.
        return(editor);
    }
}

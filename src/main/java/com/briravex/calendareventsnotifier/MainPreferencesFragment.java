/*
 * Builds the app's main settings screen from an XML preference resource, fills each row's summary
 * from the stored values, and answers row clicks and value changes with selection dialogs,
 * sub-screens, system permission screens or HTML pages. Each accepted edit is written through
 * ApplicationPreferences, and the matching summary or enabled state is refreshed straight after.
 * Some toggles refuse a change until a permission, a pro licence or root access is obtained;
 * onActivityResult, onRequestPermissionsResult or onRootPermissionsGranted then store the value
 * and tick the box. A background task lists the device's calendar accounts and appends one row per
 * account, plus two calendar-wide rows, to the accounts category.
 */
package com.briravex.calendareventsnotifier;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.google.android.gms.wearable.Node;
import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.PreferenceWithCircledImage;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.VolumeUtilities;
import com.briravex.utilities.WearableConnectionChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainPreferencesFragment extends PreferenceFragment
		implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, RootActivity.OnRootActionListener, WearableConnectionChecker.OnWearableConnectionCheckerListener {
	/**
	 * Keys used to find rows in the inflated screen or given to rows built at runtime. Every
	 * account row shares ACCOUNT_PREFERENCE_KEY. The two keys ending in DIALOG and
	 * DIALOG_SHOWN_KEY are passed to dialogs instead of naming rows.
	 */
	private static final String ACCOUNTS_ENUMERATION_KEY = "accounts-enumeration";
	private static final String ACCOUNT_PREFERENCE_KEY = "account";
	private static final String DEFAULT_NOTIFICATION_SETTINGS_KEY = "default-notification-settings";
	private static final String REMOVE_PER_CALENDAR_NOTIFICATION_SETTINGS_KEY = "remove-per-calendar-notification-settings";
	private static final String SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_KEY = "settings-that-depends-of-active-events";
	private static final String TEXT_TO_SPEECH_WILDCARDS_SETTINGS_KEY = "text-to-speech-wildcards";
	private static final String ANDROID_WEAR_SETTINGS_KEY = "android-wear-settings";
	private static final String OTHER_SETTINGS_KEY = "other-settings";
	private static final String AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM_KEY = "authorize-access-to-notifications-subsystem";
	private static final String TOASTS_PREFERENCES_KEY = "toasts-preferences";
	private static final String MORE_NOTIFICATION_SETTINGS_KEY = "more-notification-settings";
	private static final String MORE_BY_RYO_SOFTWARE_KEY = "more-by-ryo-software";
	private static final String HELP_AND_FAQ_KEY = "help-and-faq";
	private static final String CHANGELOG_KEY = "changelog";
	private static final String FREE_SOFTWARE_LICENSES_KEY = "free-software-licenses";
	private static final String APP_VERSION_KEY = "app-version";
	private static final String USER_DATA_POLICY_KEY = "user-data-policy";
	private static final String TRANSLATION_KEY = "translation";
	private static final String DISABLE_SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_WARNING_DIALOG = "disable-silence-sounds-if-wearable-connected-warning-dialog";
	private static final String ADVANCED_SETTINGS_KEY = "advanced-settings";
	private static final String TURN_SCREEN_OFF_QUICKLY_REQUIRES_ROOT_PERMISSIONS_CONFIRMATION_DIALOG_SHOWN_KEY = "turn-off-quickly-requires-root-permissions-confirmation-dialog-shown";
	private static final String ONE_CLICK_SNOOZE_INTERVALS_KEY = "one-click-snooze-intervals";

	/**
	 * Request codes for startActivityForResult and the permission request. Each value is distinct,
	 * so onActivityResult and onRequestPermissionsResult can tell the replies apart.
	 */
	private static final int AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM = 114;
	private static final int AUTHORIZE_DRAW_OVER_OVERLAYS_WINDOWS_FOR_ALERTS_OVER_LOCKSCREEN_ACTIVITY = 115;
	private static final int AUTHORIZE_DRAW_OVER_OVERLAYS_WINDOWS_FOR_FULL_SCREEN_ALERTS_ACTIVITY = 116;
	private static final int SET_DELAY_ALARMS_WHILE_IN_CALL = 110;
    private static final int ONE_CLICK_SNOOZE_INTERVALS_EDITION_ACTIVITY = 111;
    private static final int ACCOUNT_CALENDARS_EDITION_ACTIVITY = 113;

    /**
     * Bounds, in days, given to both event-window dialogs.
     */
    private static final int MAX_DISPLAYED_EVENTS_WINDOW_SIZE = 30;
    private static final int MIN_DISPLAYED_EVENTS_WINDOW_SIZE = 1;

	/**
	 * Calendars of each account row, keyed by the row object itself, because all account rows
	 * carry the same key string. It is filled by AccountsLoaderTask and read when a row is
	 * clicked.
	 */
	private final Map<Preference,ArrayList<CalendarParcelable>> iCalendars = new HashMap<Preference,ArrayList<CalendarParcelable>>();

	/**
	 * Created in onCreate, asked again in each onResume, and disconnected in onDestroy.
	 */
	private WearableConnectionChecker iWearableConnectionChecker;
	/**
	 * Last answer from the wearable checker. It is read only when the user turns on silencing
	 * sounds while a wearable is connected.
	 */
	private boolean iWearableConnected = false;

	/**
	 * Counts taps on the version row for the lifetime of this fragment instance.
	 */
	private int iAppVersionKeyClicks = 0;

	/**
	 * Number of taps on the version row that brings up promo code entry.
	 */
	private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;

	/**
	 * Order matters. The XML must be inflated before initializePreferences looks rows up, and the
	 * checker must exist before onResume and onDestroy use it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_preferences);
		iWearableConnectionChecker = new WearableConnectionChecker(getActivity(), this);
		initializePreferences();
		// Started last. Its rows arrive later, so code that looks them up must allow them to be
		// absent.
		AsyncTaskUtilities.execute(new AccountsLoaderTask());
	}

	/**
	 * Releases the connection of the checker created in onCreate, before the framework tears the
	 * fragment down.
	 */
	@Override
	public void onDestroy() {
		iWearableConnectionChecker.disconnect();
		super.onDestroy();
	}
	
	/**
	 * Refreshes everything that can change while this screen is hidden: custom calendar settings,
	 * wearable connection, the notification listener grant, and values edited in other activities
	 * or sub-screens.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// This row is created by AccountsLoaderTask and may not have been attached yet, hence the
		// null check.
		Preference preference = findPreference(REMOVE_PER_CALENDAR_NOTIFICATION_SETTINGS_KEY);
		if (preference != null) preference.setEnabled(ApplicationPreferences.Calendar.existsCustomCalendarPreferences());
		// When check() reports false, the fragment records the disconnected state itself.
		// Otherwise iWearableConnected is updated by the checker's callback.
		if (! iWearableConnectionChecker.check()) onWearableConnectionChecked(iWearableConnectionChecker, false, null, null);
		((PreferencesActivity) getActivity()).setListener(this);
		// Snooze intervals are edited in a separate activity, so their summary and the dependent
		// row are brought up to date each time the screen returns.
		setOneClickSnoozeIntervalsSummary();
		setMaxNumberOfRememberedSnoozeTimesAvailability();
		setAuthorizeAccessToNotificationsSubsystemAvailability();
		setModifiersByDescriptionSummary();
		setDebugModeSummary();
	}
	
	/**
	 * The listener registered in onResume is removed here, so root callbacks reach this fragment
	 * only while it is resumed.
	 */
	@Override
	public void onPause() {
	    ((PreferencesActivity) getActivity()).unsetListener(this);
	    super.onPause();
	}

	/**
	 * Wires listeners to the rows, drops rows that do not apply to this device, and sets the first
	 * summaries. A row is removed only after its listener is set, so the findPreference calls here
	 * never return null. Later code for removable rows checks for null instead.
	 */
	private void initializePreferences() {
        findPreference("event-title-max-lines").setOnPreferenceClickListener(this);
		findPreference("event-description-max-lines").setOnPreferenceClickListener(this);
        findPreference("notification-action-buttons-style").setOnPreferenceClickListener(this);
		findPreference("notification-screen-orientation").setOnPreferenceClickListener(this);
		findPreference("display-future-events-interval").setOnPreferenceClickListener(this);
		findPreference("display-snoozed-events-interval").setOnPreferenceClickListener(this);
		findPreference("group-notifications").setOnPreferenceChangeListener(this);
		findPreference(ONE_CLICK_SNOOZE_INTERVALS_KEY).setOnPreferenceClickListener(this);
		findPreference("max-number-of-remembered-snooze-times").setOnPreferenceClickListener(this);
		findPreference("notification-set-screen-on").setOnPreferenceClickListener(this);
		findPreference("turn-screen-off-quickly").setOnPreferenceChangeListener(this);
		findPreference("show-full-screen-alerts").setOnPreferenceChangeListener(this);
		findPreference("show-alerts-over-lockscreen").setOnPreferenceChangeListener(this);
		// On Android 6.0 and later both overlay-based alert options need the draw-over-other-apps
		// permission. If that permission is missing, the stored flags and the checkboxes are
		// forced off so they match what can be shown.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && ! Settings.canDrawOverlays(getActivity())) {
		    ApplicationPreferences.putBoolean("show-full-screen-alerts", false);
		    ((CheckBoxPreference) findPreference("show-full-screen-alerts")).setChecked(false);
		    ApplicationPreferences.putBoolean("show-alerts-over-lockscreen", false);
		    ((CheckBoxPreference) findPreference("show-alerts-over-lockscreen")).setChecked(false);
		}
        findPreference("do-not-disturb-if-screen-is-on").setOnPreferenceChangeListener(this);
		// From Android 8.0 this row is taken out of its category.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ((PreferenceCategory)findPreference(MORE_NOTIFICATION_SETTINGS_KEY)).removePreference(findPreference("hide-notifications-from-lockscreen"));
        findPreference("silence-sounds-if-wearable-connected").setOnPreferenceChangeListener(this);
        findPreference(AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM_KEY).setOnPreferenceClickListener(this);
        // Removed when VolumeUtilities says the listener is not recommended.
        // setAuthorizeAccessToNotificationsSubsystemAvailability then finds null and does nothing.
        if (! VolumeUtilities.isNotificationsListenerRecommendedToGetCurrentInterruptMode()) ((PreferenceCategory) findPreference(ADVANCED_SETTINGS_KEY)).removePreference(findPreference(AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM_KEY));
        findPreference("app-vibration-profiles").setOnPreferenceClickListener(this);
        // Removed when profiles are unsupported. setAppVibrationProfilesSummary guards against the
        // missing row.
        if (! VolumeUtilities.canSupportProfiles()) ((PreferenceCategory) findPreference(ADVANCED_SETTINGS_KEY)).removePreference(findPreference("app-vibration-profiles"));
        findPreference("delay-alarms-while-in-call").setOnPreferenceChangeListener(this);
        findPreference("external-calendar-app").setOnPreferenceClickListener(this);
		findPreference("use-wakelocks").setOnPreferenceChangeListener(this);
		findPreference(SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_KEY).setOnPreferenceClickListener(this);
		findPreference(TEXT_TO_SPEECH_WILDCARDS_SETTINGS_KEY).setOnPreferenceClickListener(this);
		findPreference("time-pickers-delta").setOnPreferenceChangeListener(this);
		findPreference(TOASTS_PREFERENCES_KEY).setOnPreferenceClickListener(this);
		findPreference("sort-active-alerts-mode").setOnPreferenceClickListener(this);
		findPreference("debug-mode").setOnPreferenceClickListener(this);
        findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
		findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener(this);
        findPreference(CHANGELOG_KEY).setOnPreferenceClickListener(this);
        findPreference(HELP_AND_FAQ_KEY).setOnPreferenceClickListener(this);
		findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
		// An empty translation title string removes the translation row.
		if (getString(R.string.translation_title).isEmpty()) ((PreferenceCategory) findPreference(OTHER_SETTINGS_KEY)).removePreference(findPreference(TRANSLATION_KEY));
		// For pro users, the pro label is appended to the existing version summary after a space.
		if (Main.getInstance().canUseProFeatures()) findPreference(APP_VERSION_KEY).setSummary(findPreference(APP_VERSION_KEY).getSummary() + " " + getString(R.string.pro));
		findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
        // These summaries are set once here. Values that other screens can change are refreshed in
        // onResume instead.
        setEventTitleMaxLinesSummary();
		setEventDescriptionMaxLinesSummary();
        setNotificationActionButtonsStyleSummary();
		setFutureEventsIntervalSummary();
		setSnoozedEventsIntervalSummary();
		setMaxNumberOfRememberedSnoozeTimesSummary();
		setSetScreenOnSummary();
		setNotificationSetScreenOnAndShowFullScreenAlertsDependenciesAvailability();
		setNotificationScreenOrientationSummary();
		setAppVibrationProfilesSummary();
		setExternalCalendarAppSummary();
		setSortActiveAlertsModeSummary();
		setTimePickersDeltaSummary();
	}

	/**
	 * Zero or a negative value means no line limit. A negative value keeps the last chosen count
	 * as its magnitude, so a stored -3 shows the none text and a stored 3 shows the count text.
	 */
	private void setEventTitleMaxLinesSummary() {
        int maxLines = ApplicationPreferences.getInteger("event-title-max-lines", ApplicationPreferences.EVENT_TITLE_MAX_LINES_DEFAULT);
        if (maxLines <= 0) {
            findPreference("event-title-max-lines").setSummary(R.string.event_max_lines_none_description);
        } else {
            findPreference("event-title-max-lines").setSummary(getString(R.string.event_max_lines_value_description, maxLines));
        }
    }

	/**
	 * Same sign rule as the title limit, applied to the description line limit.
	 */
	private void setEventDescriptionMaxLinesSummary() {
		int maxLines = ApplicationPreferences.getInteger("event-description-max-lines", ApplicationPreferences.EVENT_DESCRIPTION_MAX_LINES_DEFAULT);
		if (maxLines <= 0) {
			findPreference("event-description-max-lines").setSummary(R.string.event_max_lines_none_description);
		} else {
			findPreference("event-description-max-lines").setSummary(getString(R.string.event_max_lines_value_description, maxLines));
		}
	}

	/**
	 * Finds the stored code in the values array and shows the description at the same index of the
	 * parallel descriptions array. If nothing matches, the previous summary stays.
	 */
	private void setNotificationActionButtonsStyleSummary() {
        String style = ApplicationPreferences.getString("notification-action-buttons-style", ApplicationPreferences.NOTIFICATION_ACTION_BUTTONS_STYLE_DEFAULT);
        for (int i = 0, count = ApplicationPreferences.ACTION_BUTTON_STYLES_VALUES.length ; i < count ; i++) {
            if (ApplicationPreferences.ACTION_BUTTON_STYLES_VALUES[i].equals(style)) {
                findPreference("notification-action-buttons-style").setSummary(ApplicationPreferences.ACTION_BUTTON_STYLES_DESCRIPTIONS[i]);
                break;
            }
        }
	}

    /**
     * Enabled only while the notification listener lacks permission. The null check covers the row
     * being removed in initializePreferences.
     */
    private void setAuthorizeAccessToNotificationsSubsystemAvailability() {
        Preference preference = findPreference(AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM_KEY);
        if (preference != null) preference.setEnabled(! NotificationsListenerService.hasPermissions(getActivity()));
    }

	/**
	 * Remembered snooze times can be edited only while one-click snooze intervals are turned off.
	 */
	private void setMaxNumberOfRememberedSnoozeTimesAvailability() {
		findPreference("max-number-of-remembered-snooze-times").setEnabled(! ApplicationPreferences.getBoolean("enable-one-click-snooze-intervals", ApplicationPreferences.ENABLE_ONE_CLICK_SNOOZE_INTERVALS_DEFAULT));
	}

	/**
	 * The stored count is inserted into the formatted summary string.
	 */
	private void setMaxNumberOfRememberedSnoozeTimesSummary() {
		findPreference("max-number-of-remembered-snooze-times").setSummary(getString(R.string.max_number_of_remembered_snooze_times_summary, ApplicationPreferences.getInteger("max-number-of-remembered-snooze-times", ApplicationPreferences.MAX_NUMBER_OF_REMEMBERED_SNOOZE_TIMES_DEFAULT)));
	}

	/**
	 * Maps the stored option to its text. Any value other than the first two falls back to the
	 * never text.
	 */
	private void setSetScreenOnSummary() {
		String option = ApplicationPreferences.getString("notification-set-screen-on", ApplicationPreferences.NOTIFICATION_SET_SCREEN_ON_DEFAULT);
		int id;
		if ("allways".equals(option)) {
			id = R.string.set_screen_on_allways;
		} else if ("only-if-sound-not-played".equals(option)) {
			id = R.string.set_screen_on_only_if_sound_not_played;
		} else {
			id = R.string.set_screen_on_never;
		}
		findPreference("notification-set-screen-on").setSummary(id);
	}

	/**
	 * turn-screen-off-quickly is disabled only when the screen-on option is never. Three other
	 * rows are enabled only while full-screen alerts are on.
	 */
	private void setNotificationSetScreenOnAndShowFullScreenAlertsDependenciesAvailability() {
		String value = ApplicationPreferences.getString("notification-set-screen-on", ApplicationPreferences.NOTIFICATION_SET_SCREEN_ON_DEFAULT);
		findPreference("turn-screen-off-quickly").setEnabled(! "never".equals(value));
		boolean enabled = ApplicationPreferences.getBoolean("show-full-screen-alerts", ApplicationPreferences.SHOW_FULL_SCREEN_ALERTS_DEFAULT);
		findPreference("do-not-disturb-if-screen-is-on").setEnabled(enabled);
		findPreference("show-alerts-over-lockscreen").setEnabled(enabled);
		findPreference("dont-show-popups-for-silenced-alerts").setEnabled(enabled);
	}

	/**
	 * Known orientation codes are replaced by their localized names. An unknown stored code is
	 * shown unchanged.
	 */
	private void setNotificationScreenOrientationSummary() {
		String value = ApplicationPreferences.getString("notification-screen-orientation", ApplicationPreferences.NOTIFICATION_SCREEN_ORIENTATION_DEFAULT);
		if ("portrait".equals(value)) {
			value = getString(R.string.screen_orientation_portrait);
		} else if ("landscape".equals(value)) {
			value = getString(R.string.screen_orientation_landscape);
		} else if ("use-sensors".equals(value)) {
			value = getString(R.string.screen_orientation_use_sensors);
		}
		findPreference("notification-screen-orientation").setSummary(value);
	}

    /**
     * Stored in milliseconds and shown in whole days. For example, 604,800,000 divided by
     * DAY_IN_MILLIS (86,400,000) gives 7. Integer division drops any partial day.
     */
    private void setFutureEventsIntervalSummary() {
        findPreference("display-future-events-interval").setSummary(getString(R.string.display_future_events_summary, ApplicationPreferences.getLong("display-future-events-interval", ApplicationPreferences.DISPLAY_FUTURE_EVENTS_INTERVAL_DEFAULT)/DateUtils.DAY_IN_MILLIS));
    }
    
    /**
     * A positive interval shows its day count. Zero or a negative value shows the include-all
     * text. A negative value keeps the day count as its magnitude so the dialog can reopen at it.
     */
    private void setSnoozedEventsIntervalSummary() {
        long interval = ApplicationPreferences.getLong("display-snoozed-events-interval", ApplicationPreferences.DISPLAY_SNOOZED_EVENTS_INTERVAL_DEFAULT);
        if (interval > 0) {
            findPreference("display-snoozed-events-interval").setSummary(getString(R.string.display_snoozed_events_summary, interval/DateUtils.DAY_IN_MILLIS));
        } else {
            findPreference("display-snoozed-events-interval").setSummary(R.string.include_all_snoozed_events);
        }
    }

	/**
	 * Shows the on or off text depending on whether the settings that depend on active events are
	 * enabled.
	 */
	private void setModifiersByDescriptionSummary() {
        boolean enabled = ApplicationPreferences.getBoolean("enable-settings-that-depends-of-active-events", ApplicationPreferences.ENABLE_SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_DEFAULT);
        findPreference(SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_KEY).setSummary((enabled ? R.string.enable_settings_that_depends_of_active_events_on : R.string.enable_settings_that_depends_of_active_events_off));
	}

	/**
	 * Does nothing if the row was removed in initializePreferences. The stored value is a
	 * comma-separated list of profile codes. Each code found in SYSTEM_PROFILES adds its
	 * description, and unknown codes are skipped.
	 */
	private void setAppVibrationProfilesSummary() {
		Preference preference = findPreference("app-vibration-profiles");
		if (preference != null) {
			List<String> descriptions = new ArrayList<String>();
			String profiles = ApplicationPreferences.getString("app-vibration-profiles", ApplicationPreferences.APP_VIBRATION_PROFILES_DEFAULT);
			if ((profiles != null) && ! profiles.isEmpty()) {
				for (String value : profiles.split(",")) {
					for (int i = 0, count = ApplicationPreferences.SYSTEM_PROFILES.length ; i < count ; i++) {
						if (ApplicationPreferences.SYSTEM_PROFILES[i].equals(value)) {
							descriptions.add(ApplicationPreferences.SYSTEM_PROFILES_DESCRIPTIONS[i]);
							break;
						}
					}
				}
			}
			// No matched descriptions gives the none text. As many matches as SYSTEM_PROFILES has
			// entries gives the all text. Any other count joins the descriptions using the middle
			// and "or" separators.
			if (descriptions.isEmpty()) {
				preference.setSummary(R.string.app_vibration_profiles_description_none);
			} else if (descriptions.size() == ApplicationPreferences.SYSTEM_PROFILES.length) {
				preference.setSummary(R.string.app_vibration_profiles_description_all);
			} else {
				preference.setSummary(getString(R.string.app_vibration_profiles_description, StringUtilities.join(descriptions, getString(R.string.strings_middle_separator), getString(R.string.strings_or_separator))));
			}
		}
	}

    /**
     * An empty package name stands for the stock calendar and compatible apps. Any other name
     * shows the generic other-app text.
     */
    private void setExternalCalendarAppSummary() {
        String packageName = ApplicationPreferences.getString("external-calendar-app", ApplicationPreferences.EXTERNAL_CALENDAR_APP_DEFAULT);
        String value = getString(R.string.other_calendar_app);
        if ("".equals(packageName)) value = getString(R.string.stock_calendar_and_compatible_apps);
        findPreference("external-calendar-app").setSummary(value);
    }

    /**
     * When enabled, the interval count is passed both as the plural quantity and as the format
     * argument, so 1 and 3 pick different plural forms.
     */
    private void setOneClickSnoozeIntervalsSummary() {
        if (! ApplicationPreferences.getBoolean("enable-one-click-snooze-intervals", ApplicationPreferences.ENABLE_ONE_CLICK_SNOOZE_INTERVALS_DEFAULT)) {
            findPreference(ONE_CLICK_SNOOZE_INTERVALS_KEY).setSummary(R.string.one_click_snooze_intervals_off);
        } else {
            int value = ApplicationPreferences.OneClickSnoozeIntervals.getCount();
            findPreference(ONE_CLICK_SNOOZE_INTERVALS_KEY).setSummary(getResources().getQuantityString(R.plurals.one_click_snooze_intervals, value, value));
        }
    }

    /**
     * The checkbox is checked for any stored step other than 1. onPreferenceChange writes either 5
     * or 1.
     */
    private void setTimePickersDeltaSummary() {
    	((CheckBoxPreference)findPreference("time-pickers-delta")).setChecked(ApplicationPreferences.getInteger("time-pickers-delta", ApplicationPreferences.TIME_PICKERS_DELTA_DEFAULT) != 1);
	}

	/**
	 * Only the two original-alarm-time modes set a summary. Any other stored mode leaves the
	 * previous text.
	 */
	private void setSortActiveAlertsModeSummary() {
		String value = ApplicationPreferences.getString("sort-active-alerts-mode", ApplicationPreferences.SORT_ACTIVE_ALERTS_MODE_DEFAULT);
		if ("by-original-alarm-time-ascending".equals(value)) {
			findPreference("sort-active-alerts-mode").setSummary(R.string.sort_active_alerts_by_original_alert_time_ascending);
		} else if ("by-original-alarm-time-descending".equals(value)) {
			findPreference("sort-active-alerts-mode").setSummary(R.string.sort_active_alerts_by_original_alert_time_descending);
		}
	}

	/**
	 * Reflects whether LogUtilities currently logs to a file, not a stored preference.
	 */
	private void setDebugModeSummary() {
		findPreference("debug-mode").setSummary((LogUtilities.isLoggingToFile() ? R.string.debug_mode_on : R.string.debug_mode_off));
	}

	/**
	 * Dispatches on the row's key. Most branches open a dialog whose accept listener stores the
	 * selection and refreshes that row. Cancel buttons carry no listener, so cancelling writes
	 * nothing. Other branches push a sub-screen, start an activity or show a page. The method
	 * always returns false.
	 */
	@Override
	public boolean onPreferenceClick(final Preference preference) {
		if ("event-title-max-lines".equals(preference.getKey())) {
			int value = ApplicationPreferences.getInteger("event-title-max-lines", ApplicationPreferences.EVENT_TITLE_MAX_LINES_DEFAULT);
			// Opens checked when the stored value is zero or below, at its absolute value. A
			// stored -4 reopens as none with 4 preselected.
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(
					getActivity(), preference.getTitle().toString(), getString(R.string.event_max_lines_description), getString(R.string.event_max_lines_none),
					(value <= 0), true, 1, Math.abs(value), 10, 1);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            RangedIntegerSelectionDialog rangedDialog = (RangedIntegerSelectionDialog) dialog;
							int value = rangedDialog.getProgress();
							// When the box is checked, the count is stored negated. Progress 4
							// with the box checked stores -4, which the summary shows as none
							// while remembering 4.
							ApplicationPreferences.putInteger("event-title-max-lines", (rangedDialog.isChecked() ? (value*-1) : value));
							setEventTitleMaxLinesSummary();
						}
					}
			);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("event-description-max-lines".equals(preference.getKey())) {
			int value = ApplicationPreferences.getInteger("event-description-max-lines", ApplicationPreferences.EVENT_DESCRIPTION_MAX_LINES_DEFAULT);
			// Same negative-means-none encoding as the title limit.
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(
					getActivity(), preference.getTitle().toString(), getString(R.string.event_max_lines_description), getString(R.string.event_max_lines_none),
					(value <= 0), true, 1, Math.abs(value), 10, 1);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            RangedIntegerSelectionDialog rangedDialog = (RangedIntegerSelectionDialog) dialog;
							int value = rangedDialog.getProgress();
							// Checked stores the negated progress, just as the title branch does.
							ApplicationPreferences.putInteger("event-description-max-lines", (rangedDialog.isChecked() ? (value*-1) : value));
							setEventDescriptionMaxLinesSummary();
						}
					}
			);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (REMOVE_PER_CALENDAR_NOTIFICATION_SETTINGS_KEY.equals(preference.getKey())) {
            ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.remove_per_calendar_notification_settings_alert_confirmation));
            dialog.setTitle(R.string.warning);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes every per-calendar setting and then disables the row, since
                        // nothing is left to remove. isAdded guards against the fragment having
                        // been detached while the dialog was open.
                        ApplicationPreferences.Calendar.removeAllCustomCalendarPreferences();
                        if (isAdded()) findPreference(REMOVE_PER_CALENDAR_NOTIFICATION_SETTINGS_KEY).setEnabled(false);
                    }
                }
            );
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
            dialog.show();
		} else if ("notification-action-buttons-style".equals(preference.getKey())) {
            // The stored code preselects the matching entry among the parallel descriptions and
            // values.
            ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(), ApplicationPreferences.ACTION_BUTTON_STYLES_DESCRIPTIONS, ApplicationPreferences.ACTION_BUTTON_STYLES_VALUES, ApplicationPreferences.getString("notification-action-buttons-style", ApplicationPreferences.NOTIFICATION_ACTION_BUTTONS_STYLE_DEFAULT));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationPreferences.putString("notification-action-buttons-style", ((ListSelectionDialog) dialog).getSelected());
                        setNotificationActionButtonsStyleSummary();
                        // Called after the new style is stored, so the calendar-changed handling
                        // sees the new value.
                        CalendarChangedReceiver.onCalendarChanged(getActivity());
                    }
                }
            );
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
            dialog.show();
		} else if ("display-future-events-interval".equals(preference.getKey())) {
			// The stored milliseconds are converted to whole days for the dialog, which is given
			// MIN_DISPLAYED_EVENTS_WINDOW_SIZE and MAX_DISPLAYED_EVENTS_WINDOW_SIZE around the
			// current value.
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(), preference.getTitle().toString(), getString(R.string.display_future_events_description), MIN_DISPLAYED_EVENTS_WINDOW_SIZE, (int) (ApplicationPreferences.getLong("display-future-events-interval", ApplicationPreferences.DISPLAY_FUTURE_EVENTS_INTERVAL_DEFAULT)/DateUtils.DAY_IN_MILLIS), MAX_DISPLAYED_EVENTS_WINDOW_SIZE, MIN_DISPLAYED_EVENTS_WINDOW_SIZE);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Days are converted back to milliseconds as a long. Thirty days is
						// 2,592,000,000 ms, which is beyond the int range.
						ApplicationPreferences.putLong("display-future-events-interval", (long) ((RangedIntegerSelectionDialog) dialog).getProgress()*DateUtils.DAY_IN_MILLIS);
						setFutureEventsIntervalSummary();
					}
				}
			);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("display-snoozed-events-interval".equals(preference.getKey())) {
            long interval = ApplicationPreferences.getLong("display-snoozed-events-interval", ApplicationPreferences.DISPLAY_SNOOZED_EVENTS_INTERVAL_DEFAULT);
            // Opens checked when the stored interval is zero or negative. Math.abs recovers the
            // day count kept in a negative value, so -259,200,000 reopens at 3 days.
            RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(), preference.getTitle().toString(), getString(R.string.display_snoozed_events_description), getString(R.string.include_all_snoozed_events), (interval <= 0), true, MIN_DISPLAYED_EVENTS_WINDOW_SIZE, (int) (Math.abs(interval)/DateUtils.DAY_IN_MILLIS), MAX_DISPLAYED_EVENTS_WINDOW_SIZE, MIN_DISPLAYED_EVENTS_WINDOW_SIZE);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RangedIntegerSelectionDialog rangedDialog = (RangedIntegerSelectionDialog) dialog;
                            // The multiplication is done in long for the same range reason as the
                            // future-events window.
                            long interval = (long) rangedDialog.getProgress()*DateUtils.DAY_IN_MILLIS;
                            // When checked, the interval is stored negated, meaning include all
                            // snoozed events while remembering the chosen days.
                            ApplicationPreferences.putLong("display-snoozed-events-interval", (rangedDialog.isChecked() ? (interval*-1) : interval));
                            setSnoozedEventsIntervalSummary();
                        }
                    }
            );
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("notification-set-screen-on".equals(preference.getKey())) {
			ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
                    ApplicationPreferences.NOTIFICATION_SET_SCREEN_ON_DESCRIPTIONS, ApplicationPreferences.NOTIFICATION_SET_SCREEN_ON_VALUES,
                    ApplicationPreferences.getString("notification-set-screen-on", ApplicationPreferences.NOTIFICATION_SET_SCREEN_ON_DEFAULT)
            );
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
			    new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    ApplicationPreferences.putString("notification-set-screen-on", ((ListSelectionDialog) dialog).getSelected());
						setSetScreenOnSummary();
						// Also refreshes which rows are enabled, because turn-screen-off-quickly
						// follows this option.
						setNotificationSetScreenOnAndShowFullScreenAlertsDependenciesAvailability();
					}
				}
			);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("notification-screen-orientation".equals(preference.getKey())) {
			// Descriptions and codes are listed in matching order, and the stored code preselects
			// the entry.
			ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
                    new String[]{getString(R.string.screen_orientation_portrait), getString(R.string.screen_orientation_landscape), getString(R.string.screen_orientation_use_sensors)},
                    new String[]{"portrait", "landscape", "use-sensors"},
                    ApplicationPreferences.getString("notification-screen-orientation", ApplicationPreferences.NOTIFICATION_SCREEN_ORIENTATION_DEFAULT)
            );
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
			    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationPreferences.putString("notification-screen-orientation", ((ListSelectionDialog) dialog).getSelected());
						setNotificationScreenOrientationSummary();
					}
				}
			);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM_KEY.equals(preference.getKey())) {
			// On a RESULT_OK return, this request code leads onActivityResult to update the
			// listener service state.
			VolumeUtilities.showNotificationListenerSettingsActivity(getActivity(), AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM);
		} else if ("app-vibration-profiles".equals(preference.getKey())) {
			String value = ApplicationPreferences.getString("app-vibration-profiles", ApplicationPreferences.APP_VIBRATION_PROFILES_DEFAULT);
			// A null or empty stored list passes null, so nothing is preselected. Otherwise the
			// comma-split codes are preselected.
			ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
					ApplicationPreferences.SYSTEM_PROFILES_DESCRIPTIONS, ApplicationPreferences.SYSTEM_PROFILES,
					((value != null) && !value.isEmpty() ? value.split(",") : null));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The selection is stored as a comma-joined string, the format that
						// setAppVibrationProfilesSummary reads.
						ApplicationPreferences.putString("app-vibration-profiles", StringUtilities.join(((ListSelectionDialog) dialog).getSelection(), ","));
						setAppVibrationProfilesSummary();
					}
				}
			);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("external-calendar-app".equals(preference.getKey())) {
            ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(), ApplicationPreferences.SUPPORTED_EXTERNAL_CALENDAR_APPS_DESCRIPTIONS, ApplicationPreferences.SUPPORTED_EXTERNAL_CALENDAR_APPS_VALUES, ApplicationPreferences.getString("external-calendar-app", ApplicationPreferences.EXTERNAL_CALENDAR_APP_DEFAULT));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
							ApplicationPreferences.putString("external-calendar-app", ((ListSelectionDialog) dialog).getSelected());
							setExternalCalendarAppSummary();
                        }
                    }
            );
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
            dialog.show();
        } else if (ACCOUNT_PREFERENCE_KEY.equals(preference.getKey())) {
            // The calendars are looked up by the row object, because every account row shares this
            // key.
            ArrayList<CalendarParcelable> calendars = iCalendars.get(preference);
            // An account with an empty list opens nothing. Rows built by AccountsLoaderTask always
            // have at least one calendar.
            if (! calendars.isEmpty()) {
                Intent intent = new Intent(getActivity(), CalendarsEnumerationActivity.class);
                intent.putExtra("account-name", preference.getTitle());
                // The account name and its calendar list are passed to the editing activity as
                // intent extras.
                intent.putParcelableArrayListExtra("calendars", calendars);
                startActivityForResult(intent, ACCOUNT_CALENDARS_EDITION_ACTIVITY);
            }
        } else if (SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_KEY.equals(preference.getKey())) {
			// Sub-screens replace the list container and join the back stack under their class
			// name, so Back returns to this screen.
			SettingsThatDependsOfActiveEventsPreferencesFragment fragment = new SettingsThatDependsOfActiveEventsPreferencesFragment();
			getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
		} else if (TEXT_TO_SPEECH_WILDCARDS_SETTINGS_KEY.equals(preference.getKey())) {
			// Pro-only. Users without pro get the premium dialog instead of the sub-screen.
			if (! Main.getInstance().canUseProFeatures()) {
                Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.settings_is_a_pro_feature));
            } else {
                SpeechTextWildcardsPreferencesFragment fragment = new SpeechTextWildcardsPreferencesFragment();
                getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
            }
        } else if (DEFAULT_NOTIFICATION_SETTINGS_KEY.equals(preference.getKey())) {
			CalendarPreferencesFragment fragment = new CalendarPreferencesFragment();
			getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
        } else if (ONE_CLICK_SNOOZE_INTERVALS_KEY.equals(preference.getKey())) {
            if (! Main.getInstance().canUseProFeatures()) {
                Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.settings_is_a_pro_feature));
            } else {
                // Edited in its own activity. onResume refreshes the summary and the dependent row
                // when this screen comes back.
                startActivityForResult(new Intent(getActivity(), OneClickSnoozeIntervalsEditionActivity.class), ONE_CLICK_SNOOZE_INTERVALS_EDITION_ACTIVITY);
            }
        } else if ("max-number-of-remembered-snooze-times".equals(preference.getKey())) {
			// Given 3 and 15 around the stored value, in the same argument layout the event-window
			// dialogs use for their bounds.
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(),
                    preference.getTitle().toString(),
                    getString(R.string.max_number_of_remembered_snooze_times_description),
                    3,
                    ApplicationPreferences.getInteger("max-number-of-remembered-snooze-times", ApplicationPreferences.MAX_NUMBER_OF_REMEMBERED_SNOOZE_TIMES_DEFAULT),
                    15,
                    1
            );
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the chosen count and rewrites the summary with it.
                        ApplicationPreferences.putInteger("max-number-of-remembered-snooze-times", ((RangedIntegerSelectionDialog) dialog).getProgress());
                        setMaxNumberOfRememberedSnoozeTimesSummary();
                    }
                }
			);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
            dialog.show();
		} else if (TOASTS_PREFERENCES_KEY.equals(preference.getKey())) {
            if (! Main.getInstance().canUseProFeatures()) {
                Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.settings_is_a_pro_feature));
            } else {
                ToastsPreferencesFragment fragment = new ToastsPreferencesFragment();
                getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
            }
        } else if ("sort-active-alerts-mode".equals(preference.getKey())) {
			// Either stored mode preselects its entry, and accepting refreshes the summary through
			// the same two-mode mapping.
			ListSelectionDialog dialog = new ListSelectionDialog(
					getActivity(), preference.getTitle().toString(),
					ApplicationPreferences.SORT_ACTIVE_ALERTS_DESCRIPTIONS, ApplicationPreferences.SORT_ACTIVE_ALERTS_VALUES,
					ApplicationPreferences.getString("sort-active-alerts-mode", ApplicationPreferences.SORT_ACTIVE_ALERTS_MODE_DEFAULT)
			);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApplicationPreferences.putString("sort-active-alerts-mode", ((ListSelectionDialog) dialog).getSelected());
						setSortActiveAlertsModeSummary();
					}
				}
			);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("debug-mode".equals(preference.getKey())) {
			DebugPreferencesFragment fragment = new DebugPreferencesFragment();
			getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
		} else if (MORE_BY_RYO_SOFTWARE_KEY.equals(preference.getKey())) {
            // Opens a store page through whichever app handles the view intent.
            // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
		} else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
		    // Web and asset pages are shown in an HtmlViewerDialog with a single accept button
		    // that has no listener.
		    HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "https://apps.example/android-apps-privacy.html#user-data-policy");
		    dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (CHANGELOG_KEY.equals(preference.getKey())) {
			// The changelog and help pages come from the app's assets, and Main picks the
			// localized file name.
			HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/" + Main.getInstance().getLocalizedAsset("changelog", "html"));
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (HELP_AND_FAQ_KEY.equals(preference.getKey())) {
            HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/" + Main.getInstance().getLocalizedAsset("help", "html"));
            dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (preference.getKey().equals(FREE_SOFTWARE_LICENSES_KEY)) {
		    HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/licenses/licenses.html");
		    dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (APP_VERSION_KEY.equals(preference.getKey())) {
			// The counter is incremented before the modulo test, so taps 7, 14, 21 and so on
			// request the promo code.
			if (++iAppVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS == 0) PreferencesActivity.onPromoCodeEnterRequired(getActivity(), false);
		}
		// Every branch ends here, so no click is reported as consumed.
		return false;
	}

	/**
	 * Returning true lets the framework apply the new value, and false vetoes it. Toggles that
	 * need a permission, root or pro veto the change and start a request; the callback for that
	 * request later stores true and ticks the box. Unmatched keys return false.
	 */
	@Override
	public boolean onPreferenceChange(final Preference preference, Object newValue) {
		if ("show-full-screen-alerts".equals(preference.getKey())) {
			Boolean value = (Boolean) newValue;
			// Enabling without the overlay permission on Android 6.0 and later opens the system
			// grant screen for this package instead. onActivityResult completes the change if the
			// permission is granted there.
			if (value && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && ! Settings.canDrawOverlays(getActivity())) {
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(String.format("package:" + getActivity().getPackageName()))), AUTHORIZE_DRAW_OVER_OVERLAYS_WINDOWS_FOR_FULL_SCREEN_ALERTS_ACTIVITY);
				// Vetoed so the box stays unchecked until the permission is confirmed.
				return false;
			} else {
				ApplicationPreferences.putBoolean("show-full-screen-alerts", value);
				// The dependent rows follow this value, so they are refreshed at once.
				setNotificationSetScreenOnAndShowFullScreenAlertsDependenciesAvailability();
				return true;
			}
		} else if ("show-alerts-over-lockscreen".equals(preference.getKey())) {
			Boolean value = (Boolean) newValue;
			if (value && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && ! Settings.canDrawOverlays(getActivity())) {
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(String.format("package:" + getActivity().getPackageName()))), AUTHORIZE_DRAW_OVER_OVERLAYS_WINDOWS_FOR_ALERTS_OVER_LOCKSCREEN_ACTIVITY);
				return false;
			} else {
				ApplicationPreferences.putBoolean("show-alerts-over-lockscreen", value);
				return true;
			}
        } else if ("do-not-disturb-if-screen-is-on".equals(preference.getKey())) {
        	ApplicationPreferences.putBoolean("do-not-disturb-if-screen-is-on", (Boolean) newValue);
            setNotificationSetScreenOnAndShowFullScreenAlertsDependenciesAvailability();
            return true;
		} else if ("turn-screen-off-quickly".equals(preference.getKey())) {
            // Only enabling is checked: first the pro licence, then a root shell. Disabling always
            // passes.
            if ((Boolean) newValue) {
                // Without pro, the premium dialog is shown and the change is vetoed.
                if (! Main.getInstance().canUseProFeatures()) {
					Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.settings_is_a_pro_feature));
					return false;
				} else if (! ((PreferencesActivity) getActivity()).isConnected()) {
					((PreferencesActivity) getActivity()).connect(R.string.root_needed_to_turn_screen_off_quickly, TURN_SCREEN_OFF_QUICKLY_REQUIRES_ROOT_PERMISSIONS_CONFIRMATION_DIALOG_SHOWN_KEY);
                	// connect asks for root access. Once access is granted,
                	// onRootPermissionsGranted stores true and ticks the box.
                	return false;
                }
            }
            return true;
		} else if ("delay-alarms-while-in-call".equals(preference.getKey())) {
        	if ((Boolean) newValue) {
				// Enabling needs READ_PHONE_STATE. Without it, a request is made, and the answer
				// arrives in onRequestPermissionsResult with SET_DELAY_ALARMS_WHILE_IN_CALL.
				if (! PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
					LogUtilities.show(this, "Requesting permission to read-phone-state");
					PermissionUtilities.requestPermission(getActivity(), Manifest.permission.READ_PHONE_STATE, SET_DELAY_ALARMS_WHILE_IN_CALL);
					return false;
				} else {
		            return true;
				}
			} else {
				return true;
			}
		} else if ("silence-sounds-if-wearable-connected".equals(preference.getKey())) {
        	// The warning appears only when enabling while no wearable is connected and the
        	// opt-out flag is unset. That same key is passed to the dialog. Accepting the warning
        	// stores true and ticks the box.
        	if ((Boolean) newValue && ! iWearableConnected && ! ApplicationPreferences.getBoolean(DISABLE_SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_WARNING_DIALOG, false)) {
				Main.getInstance().showMessageDialog(getActivity(), getString(R.string.warning), getString(R.string.silence_sounds_if_wearable_connected_warning),
				    new DialogInterface.OnClickListener() {
				        @Override
                        public void onClick(DialogInterface dialog, int id) {
	                        ApplicationPreferences.putBoolean("silence-sounds-if-wearable-connected", true);
	                        if (isAdded()) ((CheckBoxPreference) preference).setChecked(true);
				        }
				    },
				    DISABLE_SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_WARNING_DIALOG
				);
				// Vetoed here because the dialog's accept listener applies the change itself.
				return false;
			} else {
				return true;
			}
		} else if ("group-notifications".equals(preference.getKey())) {
            // Changing grouping reschedules calendar alarms from the current time.
            ScheduleAlarmsService.receiveCalendarAlarms(getActivity(), System.currentTimeMillis());
            return true;
		} else if ("use-wakelocks".equals(preference.getKey())) {
            // The new flag is handed to EnhancedAlarmsReceiver at once.
            EnhancedAlarmsReceiver.setUseWakeLocks((Boolean) newValue);
			return true;
		} else if ("time-pickers-delta".equals(preference.getKey())){
			// Checked stores a step of 5 and unchecked stores 1, matching the != 1 test in
			// setTimePickersDeltaSummary.
			ApplicationPreferences.putInteger("time-pickers-delta", (((Boolean) newValue) ? 5 : 1));
			setTimePickersDeltaSummary();
			return true;
        } else {
            // Reached only by rows that registered a change listener but have no branch, and their
            // changes are vetoed.
            return false;
        }
	}

	/**
	 * Completes the turn-screen-off-quickly enable started in onPreferenceChange. The value is
	 * stored even if the fragment is detached; only the checkbox update needs isAdded.
	 */
	@Override
	public void onRootPermissionsGranted(ShellProcess shell, Object tag) {
		ApplicationPreferences.putBoolean("turn-screen-off-quickly", true);
		if (isAdded()) ((CheckBoxPreference) findPreference("turn-screen-off-quickly")).setChecked(true);
	}
    
	/**
	 * The change was already vetoed, so the box simply stays unchecked.
	 */
	@Override
    public void onRootPermissionsDenied() {
    }

	/**
	 * Same as denial: nothing was stored, so nothing needs undoing.
	 */
	@Override
	public void onRootInformationDialogCancelled() {
	}

	/**
	 * Records the connection state for the silence-sounds warning test. The node list and argument
	 * are not used.
	 */
	@Override
	public void onWearableConnectionChecked(WearableConnectionChecker checker, boolean connected, List<Node> connectedNodes, Object arg) {
		iWearableConnected = connected;
	}

	/**
	 * The two overlay requests are judged by checking canDrawOverlays again, not by resultCode. If
	 * the permission is still missing, nothing changes and the box stays unchecked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The notification listener state is updated only when the settings screen returns
		// RESULT_OK.
		if ((requestCode == AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM) && (resultCode == Activity.RESULT_OK)) {
			NotificationsListenerService.setServiceState(getActivity());
		} else if (
			(requestCode == AUTHORIZE_DRAW_OVER_OVERLAYS_WINDOWS_FOR_ALERTS_OVER_LOCKSCREEN_ACTIVITY) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
			Settings.canDrawOverlays(getActivity())) {
			// Stored even when the fragment is detached. Only the checkbox needs isAdded.
			ApplicationPreferences.putBoolean("show-alerts-over-lockscreen", true);
			if (isAdded()) ((CheckBoxPreference) findPreference("show-alerts-over-lockscreen")).setChecked(true);
		} else if (
			(requestCode == AUTHORIZE_DRAW_OVER_OVERLAYS_WINDOWS_FOR_FULL_SCREEN_ALERTS_ACTIVITY) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
			Settings.canDrawOverlays(getActivity())) {
			ApplicationPreferences.putBoolean("show-full-screen-alerts", true);
			if (isAdded()) {
				((CheckBoxPreference) findPreference("show-full-screen-alerts")).setChecked(true);
				setNotificationSetScreenOnAndShowFullScreenAlertsDependenciesAvailability();
			}
		}
	}

	/**
	 * Checks the permission again instead of reading grantResults. On refusal, an error message
	 * explains why the option stays off.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == SET_DELAY_ALARMS_WHILE_IN_CALL) {
			// On grant, stores true and ticks the box, completing the change vetoed in
			// onPreferenceChange.
			if (PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
				ApplicationPreferences.putBoolean("delay-alarms-while-in-call", true);
				if (isAdded()) ((CheckBoxPreference) findPreference("delay-alarms-while-in-call")).setChecked(true);
			} else {
				// Shown on refusal; the option was never stored, so it stays off.
				ShowMessageDialog.show(getActivity(), getString(R.string.error), getString(R.string.cant_delay_alarms_while_in_call_due_to_permissions), getString(R.string.accept_button));
			}
		}
	}

    /**
     * Lets the inner task refer to the fragment, since this inside the task means the task.
     */
    private MainPreferencesFragment getFragment() {
        return this;
    }

    /**
     * Reads accounts and calendars off the UI thread and builds their rows and iCalendars entries
     * there. onPostExecute then attaches the rows on the UI thread. Accounts are sorted by display
     * name, and each account's calendars by type and then name.
     */
    private class AccountsLoaderTask extends AsyncTask<Void,Void,List<Preference>> {
        @Override
        protected List<Preference> doInBackground(Void... arguments) {
            List<Preference> elements = new ArrayList<Preference>();
            Activity activity = getActivity();
            // getActivity returns null if the fragment was detached before the task ran. An empty
            // list is then returned and no rows are added.
            if (activity != null) {
                DeviceCalendarDriver calendarDriver = new DeviceCalendarDriver(activity);
                List<DeviceCalendarDriver.Account> accounts = calendarDriver.getAccounts();
                // Sorting happens before any rows are built, so rows are added in display-name
                // order.
                Collections.sort(accounts, new AccountsComparator());
                for(DeviceCalendarDriver.Account account : accounts) {
                    Preference preference = new PreferenceWithCircledImage(activity);
                    preference.setKey(ACCOUNT_PREFERENCE_KEY);
                    // The title is the account id. The same id is used for the profile photo
                    // lookup and is sent as account-name when the row is clicked.
                    preference.setTitle(account.id);
                    // Falls back to a generic account picture when no photo is available.
                    Drawable photo = ProfilePhotosDownloader.get(activity, account.id);
                    if (photo != null) {
                        preference.setIcon(photo);
                    } else {
                        preference.setIcon(R.drawable.ic_account_picture);
                    }
                    List<DeviceCalendarDriver.Calendar> accountCalendars = account.getCalendars();
                    Collections.sort(accountCalendars, new CalendarsComparator());
                    ArrayList<CalendarParcelable> calendars = new ArrayList<CalendarParcelable>();
                    for(DeviceCalendarDriver.Calendar calendar : accountCalendars) {
                        // A calendar counts when it is visible, or in every case when
                        // synchronize-calendar-visibility is on.
                        if (calendar.isVisible() || ApplicationPreferences.getBoolean("synchronize-calendar-visibility", ApplicationPreferences.SYNCHRONIZE_CALENDAR_VISIBILITY_DEFAULT)) {
                            calendars.add(new CalendarParcelable(calendar));
                        }
                    }
                    // Put in the map before the empty check, so accounts without a row still get
                    // an entry.
                    iCalendars.put(preference, calendars);
                    preference.setSummary(activity.getResources().getQuantityString(R.plurals.calendars_count, calendars.size(), calendars.size()));
                    preference.setOnPreferenceClickListener(getFragment());
                    // Accounts with no counted calendars get no row, which keeps the empty check
                    // in onPreferenceClick from ever failing for a shown row.
                    if (! calendars.isEmpty()) elements.add(preference);
                }
                // The two calendar-wide rows are added after all account rows, and they are added
                // even when no account qualifies.
                Preference preference = new Preference(activity);
                preference.setKey(REMOVE_PER_CALENDAR_NOTIFICATION_SETTINGS_KEY);
                preference.setTitle(R.string.remove_per_calendar_notification_settings);
                preference.setSummary(R.string.remove_per_calendar_notification_settings_summary);
                // Starts disabled when no per-calendar settings exist. onResume and the removal
                // dialog keep this state current.
                preference.setEnabled(ApplicationPreferences.Calendar.existsCustomCalendarPreferences());
                preference.setOnPreferenceClickListener(getFragment());
                elements.add(preference);
                preference = new Preference(activity);
                preference.setKey(DEFAULT_NOTIFICATION_SETTINGS_KEY);
                preference.setTitle(R.string.global_calendar_notification_settings);
                preference.setSummary(R.string.global_calendar_notification_settings_summary);
                preference.setOnPreferenceClickListener(getFragment());
                elements.add(preference);
            }
            return elements;
        }

        @Override
        protected void onPostExecute(List<Preference> preferences) {
            // Rows are attached only while the fragment is still added, since findPreference needs
            // its live preference screen.
            if (getFragment().isAdded()) {
                PreferenceCategory accountsPreferenceCategory = (PreferenceCategory) findPreference(ACCOUNTS_ENUMERATION_KEY);
                for (Preference preference : preferences) {
                    accountsPreferenceCategory.addPreference(preference);
                }
            }
        }

        /**
         * Case-insensitive on display name, so "alice" sorts before "Bob".
         */
        private class AccountsComparator implements Comparator<DeviceCalendarDriver.Account> {
            @Override
            public int compare(DeviceCalendarDriver.Account account1, DeviceCalendarDriver.Account account2) {
                return account1.displayName.compareToIgnoreCase(account2.displayName);
            }
        }

        /**
         * The lower type comes first whatever the names, so types 1 and 2 put type 1 first even if
         * it is named "Zeta". Equal types fall back to case-insensitive names.
         */
        private class CalendarsComparator implements Comparator<DeviceCalendarDriver.Calendar> {
            @Override
            public int compare(DeviceCalendarDriver.Calendar calendar1, DeviceCalendarDriver.Calendar calendar2) {
                return (calendar1.type == calendar2.type) ? calendar1.displayName.compareToIgnoreCase(calendar2.displayName) : ((calendar1.type < calendar2.type) ? -1 : 1);
            }
        }
    }
}

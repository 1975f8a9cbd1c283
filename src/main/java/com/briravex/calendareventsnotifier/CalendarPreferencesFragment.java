/*
 * Shows and edits the notification settings of one calendar, which is picked by the calendar id in
 * the intent that the fragment was built with. onCreate gets the settings object for that id,
 * loads the preference screen, removes entries that do not apply, wires every entry to this
 * fragment and fills in each summary. Clicking an entry opens a dialog, an activity or a child
 * fragment; accepting writes the new value through the calendar settings object and refreshes the
 * matching summary. onResume repeats the storage-permission check and the text-to-speech checks,
 * and refreshes the summaries that the child fragments can change. The text-to-speech engine
 * starts in the background, so its warnings wait for onInit.
 */
package com.briravex.calendareventsnotifier;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.wearable.Node;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.MultiEditTextDialog.OnButtonStateChanged;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.RingtoneSelectionDialog;
import com.briravex.dialogs.SetSnoozeTimeDialog;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedTextToSpeech;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.SystemIntents;
import com.briravex.utilities.WearableConnectionChecker;
import com.briravex.utilities.WearableConnectionChecker.OnWearableConnectionCheckerListener;

import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own listener for preference clicks and changes, for wearable connection
 * checks and for the text-to-speech engine's start-up result.
 */
public class CalendarPreferencesFragment extends PreferenceFragment implements OnPreferenceClickListener, OnPreferenceChangeListener, OnWearableConnectionCheckerListener, OnInitListener {
	/**
	 * The two media prefixes let isSoundStoredInExternalStorage sort sound URIs. The "0" is the
	 * leading element put in front of every stored vibration pattern; it is hidden when a pattern
	 * is shown or edited and added back when one is saved. The dialog keys are both read here and
	 * handed to the message dialogs.
	 */
	private static final String
			STANDARD_MEDIA_SOUNDS_PREFIX = "content://media/",
			STANDARD_MEDIA_SOUNDS_FROM_EXTERNAL_STORAGE_PREFIX = STANDARD_MEDIA_SOUNDS_PREFIX + "external/",
			ZERO_MILLISECONDS_DELAY_BEFORE_START_VIBRATION = "0",
			// Preferences keys
			TEXT_TO_SPEECH_SETTNGS_KEY = "text-to-speech-settings",
			PHONE_NOTIFICATION_SETTINGS_KEY = "phone-notification-settings",
			CALENDAR_NOTIFICATION_LED_TIMES_KEY = "calendar-notification-led-times",
			NOTIFICATION_SOUND_REPEATS_KEY = "calendar-notification-sound-repeats",
			DONT_DISTURB_PERIODS_KEY = "dont-disturb-periods",
			DISABLE_TEXT_TO_SPEECH_INITIALIZATION_ERROR_CONFIRMATION_DIALOG_KEY = "disable-text-to-speech-initialization-error-confirmation-dialog",
			DISABLE_TEXT_TO_SPEECH_LOCALE_NOT_SUPPORTED_ERROR_CONFIRMATION_DIALOG_KEY = "disable-text-to-speech-locale-not-supported-error-confirmation-dialog",
			CALENDAR_NAME_PREFERENCE_KEY = "calendar-name",
			DISABLE_REMOVE_CALENDAR_SETTINGS_CONFIRMATION_DIALOG_KEY = "disable-remove-calendar-settings-confirmation-dialog",
			DISABLE_READ_STORAGE_PERMISSION_NOT_GRANTED_DIALOG = "disable-read-storage-permission-not-granted-dialog";
	/**
	 * 1 and 30 bound the consecutive-repeats dialog. 101 and 102 tell onActivityResult which
	 * speech text came back, 103 is the ringtone picker's request code, and 1110 is used when
	 * asking for the storage permission.
	 */
	private static final int
			MIN_NUMBER_OF_CONSEQUTIVE_REPEATS = 1,
			MAX_NUMBER_OF_CONSEQUTIVE_REPEATS = 30,
			UPDATING_CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_FIRST_ALERT = 101,
			UPDATING_CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_REMINDER_ALERT = 102,
			RINGTONE_SELECTION_DIALOG = 103,
			REQUEST_READ_STORAGE_PERMISSION = 1110;
	/**
	 * Intent extra names: the calendar id picks the settings, and the two names fill in the header
	 * entry.
	 */
	public static final String
			EXTRA_CALENDAR_ID = "calendar-id",
			EXTRA_CALENDAR_NAME = "calendar-name",
			EXTRA_ACCOUNT_NAME = "account-name";
	private static final String ARGUMENT_INTENT = "intent";

	/**
	 * These flags are static, so they are shared by every instance in the process, and each
	 * text-to-speech warning appears at most once until the process ends.
	 */
	private static boolean
			iTextToSpeechInitializationErrorAlreadyShowed = false,
			iTextToSpeechLocaleNotSupportedErrorAlreadyShowed = false;

	private Intent iIntent;
	/**
	 * Kept for the whole life of the fragment because the picker's result arrives later, through
	 * the default branch of onActivityResult.
	 */
	private final RingtoneSelectionDialog iRingtoneSelectionDialog;
	private TextToSpeech iTextToSpeech = null;
	/**
	 * iTextToSpeechAvailable holds whether onInit reported success; iWearableConnected holds the
	 * last result given to onWearableConnectionChecked.
	 */
	private boolean
			iTextToSpeechAvailable = false,
			iWearableConnected = false;
	private WearableConnectionChecker iWearableConnectionChecker = null;
	/**
	 * Settings of the calendar being edited. Every dialog's accept handler writes through it and
	 * every summary method reads from it, so it has to be set before initializePreferences runs.
	 */
	private ApplicationPreferences.Calendar iCalendar;
	/**
	 * The first flag keeps onResume from showing the storage notice again once this instance has
	 * shown it. The second stays false until onInit runs, which stops text-to-speech warnings from
	 * being based on an engine that has not started yet.
	 */
	private boolean
			iReadStoragePermissionNotGrantedDialogShown = false,
			iTextToSpeechInitialized = false;

	public CalendarPreferencesFragment(final Intent intent) {
		super();
		// A null intent becomes an empty one, so the extras read later fall back to their
		// defaults, such as -1 for the calendar id.
		// The arguments are handed back to a fragment that the framework creates again; onCreate
		// reads the intent from them.
		Bundle arguments = new Bundle();
		arguments.putParcelable(ARGUMENT_INTENT, (intent == null) ? new Intent() : intent);
		setArguments(arguments);
		// The picker is made for notification-type ringtones.
		iRingtoneSelectionDialog = new RingtoneSelectionDialog(RingtoneManager.TYPE_NOTIFICATION, true, true);
	}

	/**
	 * Fragments recreated by the framework use this constructor; onCreate takes their intent back
	 * from the arguments.
	 */
	public CalendarPreferencesFragment() { this(null); }
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragments built by either constructor get their intent here, so code further on never
		// sees a null intent.
		iIntent = getArguments().getParcelable(ARGUMENT_INTENT);
		// The engine reports back through onInit at a later point, possibly after onResume. Both
		// places call showTextToSpeechErrorIfNeeded, so the warning shows once the fragment is
		// resumed and the engine has answered, whichever comes last.
		iTextToSpeech = new TextToSpeech(getActivity(), this);
		// Connection results arrive through onWearableConnectionChecked.
		iWearableConnectionChecker = new WearableConnectionChecker(getActivity(), this);
		// A missing id extra gives -1. The settings object is persisted only for a real calendar
		// id; with -1 it is still used, but nothing is persisted here.
		if ((iCalendar = ApplicationPreferences.Calendar.getInstance(iIntent.getLongExtra(EXTRA_CALENDAR_ID, -1))).id != -1) iCalendar.persist();
		// The screen has to be loaded before initializePreferences, because that method and the
		// summary methods look entries up with findPreference.
		addPreferencesFromResource(R.xml.calendar_preferences);
		initializePreferences();
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onDestroy() {
		// Frees the engine and the wearable connection that onCreate opened.
		iTextToSpeech.shutdown();
		iWearableConnectionChecker.disconnect();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Also skipped once the dialog's disable preference is set, because the method checks that
		// key itself.
		if (! iReadStoragePermissionNotGrantedDialogShown) showReadStoragePermissionNotGrantedIfNeeded();
		// When check() returns false, the listener is called directly with connected set to false,
		// so the stored state is reset rather than left at an old value.
		if (! iWearableConnectionChecker.check()) onWearableConnectionChecked(iWearableConnectionChecker, false, null, null);
		// Returning from the don't-disturb or all-day child fragments resumes this fragment, so
		// those two summaries are rebuilt here to pick up what was changed there.
		showTextToSpeechErrorIfNeeded();
		setCalendarDontDisturbPeriodsEnabledSummary();
		setAllDayEventsCustomSettingsSummary();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The remove option is offered only for a real calendar id, since there is no stored
		// calendar to remove with -1.
		if (iCalendar.id != -1) inflater.inflate(R.menu.calendar_preferences_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item selection is reported as handled, whatever its id.
		if (item.getItemId() == R.id.remove_calendar_settings) removeCalendarSettings();
		return true;
	}

	@Override
	public void onInit(final int status) {
		iTextToSpeechInitialized = true;
		// Any status other than SUCCESS leaves the engine marked unavailable, which makes the
		// initialization warning show if the alert mode is speech.
		iTextToSpeechAvailable = (status == TextToSpeech.SUCCESS);
		LogUtilities.show(this, String.format("TextToSpeech object initialization result: %s", (status == TextToSpeech.SUCCESS) ? "OK" : "KO"));
		showTextToSpeechErrorIfNeeded();
	}

	/**
	 * Gets the language of the engine's current locale and compares it with the app's language
	 * resource. It matches when the two are equal, or when the engine's language starts with the
	 * app language followed by an underscore; for example, app language "en" matches "en" and
	 * "en_US". A null locale or language returns false, which counts as a mismatch and leads to
	 * the information dialog.
	 */
	private boolean isAppLocaleSameThanSelectedTextToSpeechLocale() {
		final Locale locale = EnhancedTextToSpeech.getLocale(iTextToSpeech);
		LogUtilities.show(this, String.format("Text To Speech current language: %s", (locale == null) ? "undefined" : locale.getLanguage()));
		if (locale == null) return false;
		final String language = locale.getLanguage();
		if (language == null) return false;
		final String applicationLanguage = getString(R.string.app_language);
		return (language.equals(applicationLanguage)? true : language.startsWith(String.format("%s_", applicationLanguage)));
	}

	private void showTextToSpeechErrorIfNeeded() {
		// Dialogs are shown only while the fragment is attached and resumed, after the engine has
		// answered, and only when the alert mode is speech, because only then is the engine used.
		if (isAdded() && isResumed() && ((iTextToSpeechInitialized && "speech".equals(iCalendar.getAlertMode())))) {
			// A failed engine gets the initialization warning; a working one is checked for a
			// language mismatch, so at most one of the two warnings is shown per call.
			if (! iTextToSpeechAvailable) {
				// The static flag keeps the warning to once per process, and the disable key
				// passed to the dialog is the same one checked here.
				if (! iTextToSpeechInitializationErrorAlreadyShowed && ! ApplicationPreferences.getBoolean(DISABLE_TEXT_TO_SPEECH_INITIALIZATION_ERROR_CONFIRMATION_DIALOG_KEY, false)) {
					Main.getInstance().showMessageDialog(getActivity(), getString(R.string.warning), getString(R.string.cant_initialize_text_to_speech_engine), null, DISABLE_TEXT_TO_SPEECH_INITIALIZATION_ERROR_CONFIRMATION_DIALOG_KEY);
					iTextToSpeechInitializationErrorAlreadyShowed = true;
				}
			} else {
				// The locale is compared last, so the engine is not queried when the flag or the
				// disable preference already rule out the dialog.
				if (! iTextToSpeechLocaleNotSupportedErrorAlreadyShowed && ! ApplicationPreferences.getBoolean(DISABLE_TEXT_TO_SPEECH_LOCALE_NOT_SUPPORTED_ERROR_CONFIRMATION_DIALOG_KEY, false) &&! isAppLocaleSameThanSelectedTextToSpeechLocale()) {
					Main.getInstance().showMessageDialog(getActivity(), getString(R.string.information), getString(R.string.app_locale_and_locale_from_text_to_speech_engine_differs), null, DISABLE_TEXT_TO_SPEECH_LOCALE_NOT_SUPPORTED_ERROR_CONFIRMATION_DIALOG_KEY);
					iTextToSpeechLocaleNotSupportedErrorAlreadyShowed = true;
				}
			}
		}
	}
	
	/**
	 * Runs the shared removal, with its confirmation, and after removal steps back out of this
	 * screen through the activity's back handling.
	 */
	private void removeCalendarSettings() {
		removeCalendarSettings(getActivity(), iCalendar, new OnCalendarSettingsRemoved() {
			
			@Override
			public void onCalendarSettingsRemoved(final long id) {
				getActivity().onBackPressed();
			}
		});
	}
	
	/**
	 * Walks the tree depth first: a category passes the call on to each child, then the preference
	 * itself has its dependency cleared if it names the given key. Doing this before that key is
	 * removed leaves no entry depending on a preference that is no longer on the screen.
	 */
	private void removeDependence(final Preference preference, final String key) {
		if (preference instanceof PreferenceCategory) {
			final PreferenceCategory category = (PreferenceCategory) preference;
			for (int i = 0, number = category.getPreferenceCount(); i < number; i++) removeDependence(category.getPreference(i), key);
		}
		if (key.equals(preference.getDependency())) preference.setDependency(null);
	}
	
	private void initializePreferences() {
		// With a real calendar, the header entry shows the calendar and account names and the
		// enable switch is filled from the stored value. With -1, both the switch and the priority
		// entry are removed, and the entries that depended on the switch are set free first.
		if (iCalendar.id != -1) {
			Preference preference = findPreference(CALENDAR_NAME_PREFERENCE_KEY);
			preference.setIcon(R.drawable.ic_account_picture);
			preference.setTitle(iIntent.getStringExtra(EXTRA_CALENDAR_NAME));
			preference.setSummary(iIntent.getStringExtra(EXTRA_ACCOUNT_NAME));
			// The default account icon stays if no profile photo is returned for the account name.
			Drawable photo = ProfilePhotosDownloader.get(getActivity(), iIntent.getStringExtra(EXTRA_ACCOUNT_NAME));
			if (photo != null) preference.setIcon(photo);
			((CheckBoxPreference) findPreference("calendar-notifications-enabled")).setChecked(iCalendar.areNotificationsEnabled());
			findPreference("calendar-notifications-enabled").setOnPreferenceChangeListener(this);
			findPreference("calendar-priority").setOnPreferenceClickListener(this);
		} else {
			// Only top-level entries are looped over here; removeDependence descends into
			// categories itself.
			for (int i = 0, number = getPreferenceScreen().getPreferenceCount(); i < number; i++) removeDependence(getPreferenceScreen().getPreference(i), "calendar-notifications-enabled");
			getPreferenceScreen().removePreference(findPreference("calendar-notifications-enabled"));
			getPreferenceScreen().removePreference(findPreference("calendar-priority"));
		}
		findPreference("calendar-notification-max-number-of-consequtive-repeats").setOnPreferenceClickListener(this);
		findPreference("calendar-notification-alert-mode").setOnPreferenceClickListener(this);
		findPreference("calendar-notification-speech-text-on-first-alert").setOnPreferenceClickListener(this);
		findPreference("calendar-notification-speech-text-on-reminder-alert").setOnPreferenceClickListener(this);
		findPreference(TEXT_TO_SPEECH_SETTNGS_KEY).setOnPreferenceClickListener(this);
		findPreference("calendar-notification-sound").setOnPreferenceChangeListener(this);
		findPreference("calendar-notification-sound").setOnPreferenceClickListener(this);
		findPreference(NOTIFICATION_SOUND_REPEATS_KEY).setOnPreferenceClickListener(this);
		findPreference("calendar-notification-volume").setOnPreferenceClickListener(this);
		findPreference("calendar-notification-vibration").setOnPreferenceClickListener(this);
		findPreference("calendar-notification-vibration-pattern").setOnPreferenceClickListener(this);
		findPreference("calendar-notification-vibration-repeats").setOnPreferenceClickListener(this);
		// With no vibrator, the three vibration entries are removed. After this findPreference
		// returns null for them, which is why the vibration summary and availability methods check
		// for null.
		if (! ((Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE)).hasVibrator()) {
			PreferenceCategory category = (PreferenceCategory) findPreference(PHONE_NOTIFICATION_SETTINGS_KEY);
			for (String key : new String[]{ "calendar-notification-vibration", "calendar-notification-vibration-pattern", "calendar-notification-vibration-repeats" })
				category.removePreference(findPreference(key));
		}
		findPreference("calendar-notification-led-color").setOnPreferenceClickListener(this);
		findPreference(CALENDAR_NOTIFICATION_LED_TIMES_KEY).setOnPreferenceClickListener(this);
		// On Android O and later the LED colour and LED times entries are removed too, and the LED
		// summary methods check for null for the same reason.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((PreferenceCategory) findPreference(PHONE_NOTIFICATION_SETTINGS_KEY)).removePreference(findPreference("calendar-notification-led-color"));
			((PreferenceCategory) findPreference(PHONE_NOTIFICATION_SETTINGS_KEY)).removePreference(findPreference(CALENDAR_NOTIFICATION_LED_TIMES_KEY));
		}
		findPreference("calendar-notification-repeat-interval").setOnPreferenceClickListener(this);
		findPreference("calendar-notification-repeat-events-end").setOnPreferenceClickListener(this);
		findPreference(DONT_DISTURB_PERIODS_KEY).setOnPreferenceClickListener(this);
		findPreference("enable-custom-management-for-all-day-events").setOnPreferenceClickListener(this);
		// Summaries are filled after the removals, so the null checks in these methods hold for
		// entries taken off the screen.
		setCalendarPrioritySummary();
		setCalendarNotificationMaxNumberOfConsequtiveRepeatsSummary();
		setCalendarNotificationAlertModeSummary();
		setCalendarNotificationSpeechAndSoundAvailability();
		setCalendarNotificationSpeechTextOnFirstAlertSummary();
		setCalendarNotificationSpeechTextOnReminderAlertSummary();
		setCalendarNotificationSoundSummary();
		setCalendarNotificationSoundRepeatsSummary();
		setCalendarNotificationVolumeSummary();
		setCalendarNotificationVibrationSummary();
		setCalendarNotificationVibrationPatternSummary();
		setCalendarNotificationVibrationRepeatsSummary();
		setCalendarNotificationLedColorSummary();
		setCalendarNotificationLedTimesAvailability();
		setCalendarNotificationLedTimesSummary();
		setCalendarNotificationRepeatsIntervalSummary();
		setCalendarNotificationRepeatUntilSummary();
		setCalendarDontDisturbPeriodsEnabledSummary();
		setAllDayEventsCustomSettingsSummary();
	}

	/**
	 * Builds the all-day summary. It is the "off" text unless custom handling is on; in that case
	 * it combines whether stock alerts are notified with the custom alert time. For example,
	 * days-before 0 gives the same-day text with the hour, 1 gives the one-day-before text, and 3
	 * gives the some-days text with the hour and 3. Does nothing if the entry is not on the
	 * screen.
	 */
	private void setAllDayEventsCustomSettingsSummary() {
		final Preference preference = findPreference("enable-custom-management-for-all-day-events");
		if (preference != null) {
			String summary = getString(R.string.enable_custom_management_for_all_day_events_off);
			if (iCalendar.areCustomManagementForAllDayEventsEnabled()) {
				final String stockCase = getString(
						iCalendar.areAllDayEventsStockAlertsDisabled()?
								R.string.stock_all_day_events_are_not_notified :
								R.string.stock_all_day_events_are_notified);
				final int daysBefore = iCalendar.getCustomAlertsForAllDayEventsDaysBefore();
				summary = getString(R.string.custom_alerts_for_all_day_events_description,
						stockCase,
						(daysBefore == 0)?
								getString(R.string.custom_alerts_for_all_day_events_same_day_with_hour,
										DateTimeUtilities.getStringTimeForDayTime(getActivity(), iCalendar.getCustomAlertsForAllDayEventsHour(), false)) :
								((daysBefore == 1)?
										getString(R.string.custom_alerts_for_all_day_events_one_day_before_with_hour,
												DateTimeUtilities.getStringTimeForDayTime(getActivity(), iCalendar.getCustomAlertsForAllDayEventsHour(), false)) :
										getString(R.string.custom_alerts_for_all_day_events_some_days_before_with_hour,
												DateTimeUtilities.getStringTimeForDayTime(getActivity(), iCalendar.getCustomAlertsForAllDayEventsHour(), false),
												daysBefore)));
			}
			preference.setSummary(summary);
		}
	}

	private void setCalendarPrioritySummary() {
		final Preference preference = findPreference("calendar-priority");
		// The entry is missing when the screen has no calendar id, since initializePreferences
		// removed it.
		if (preference != null) preference.setSummary(getString(R.string.calendar_notifications_priority_summary, iCalendar.getPriority()));
	}
	
	/**
	 * The stored value is negative or zero when the dialog's checkbox was ticked, because the
	 * accept handler negates it; all such values show the "none" text. For example, -7 shows
	 * "none", while 7 shows the plural "7 times" text.
	 */
	private void setCalendarNotificationMaxNumberOfConsequtiveRepeatsSummary() {
		int maxRepeats = iCalendar.getMaxNumberOfConsequtiveRepeats();
		if (maxRepeats <= 0) findPreference("calendar-notification-max-number-of-consequtive-repeats").setSummary(R.string.max_number_of_consequtive_repeats_none);
		else findPreference("calendar-notification-max-number-of-consequtive-repeats").setSummary(getString(R.string.max_number_of_consequtive_repeats_value,
					getResources().getQuantityString(R.plurals.times_value, maxRepeats, maxRepeats)));
	}
	
	private void setCalendarNotificationAlertModeSummary() {
		// Any value other than "speech" is described as playing a sound.
		final String value = iCalendar.getAlertMode();
		findPreference("calendar-notification-alert-mode").setSummary(
				"speech".equals(value)?
					R.string.calendar_notification_alert_mode_speech :
					R.string.calendar_notification_alert_mode_play_sound);
	}
	
	/**
	 * Speech text and engine settings are enabled only when notifications are on and the mode is
	 * speech; sound and sound repeats only when notifications are on and the mode is not speech.
	 * For example, notifications on with mode "play-sound" enables only the two sound entries, and
	 * notifications off disables all five.
	 */
	private void setCalendarNotificationSpeechAndSoundAvailability() {
		final boolean enabled = iCalendar.areNotificationsEnabled();
		final String alertMode = iCalendar.getAlertMode();
		findPreference("calendar-notification-speech-text-on-first-alert").setEnabled(enabled && "speech".equals(alertMode));
		findPreference("calendar-notification-speech-text-on-reminder-alert").setEnabled(enabled && "speech".equals(alertMode));
		findPreference(TEXT_TO_SPEECH_SETTNGS_KEY).setEnabled(enabled && "speech".equals(alertMode));
		findPreference("calendar-notification-sound").setEnabled(enabled && ! "speech".equals(alertMode));
		findPreference(NOTIFICATION_SOUND_REPEATS_KEY).setEnabled(enabled && ! "speech".equals(alertMode));
	}
	
	private void setCalendarNotificationSpeechTextOnFirstAlertSummary() {
		findPreference("calendar-notification-speech-text-on-first-alert").setSummary(iCalendar.getSpeechTextOnFirstAlert());
	}
	
	private void setCalendarNotificationSpeechTextOnReminderAlertSummary() {
		findPreference("calendar-notification-speech-text-on-reminder-alert").setSummary(iCalendar.getSpeechTextOnReminderAlert());
	}
	
	private void setCalendarNotificationSoundSummary() {
		try {
			// The summary is the ringtone's own title for the stored URI.
			findPreference("calendar-notification-sound").setSummary(RingtoneManager.getRingtone(getActivity(), Uri.parse(iCalendar.getSound())).getTitle(getActivity()));
		} catch (Exception e) {
			// Any failure while parsing the URI, getting the ringtone or reading its title, such
			// as getRingtone returning null, falls back to the prompt to choose a sound.
			findPreference("calendar-notification-sound").setSummary(R.string.click_to_set_notification_sound);
		}
	}
	
	/**
	 * Picks one of three texts: a repeat count of 1 or less means play once; more repeats with a
	 * pause of 0 or less gives the count only; otherwise count and pause. For example, 3 repeats
	 * with pause 2 gives the with-pause text holding 3 and 2.
	 */
	private void setCalendarNotificationSoundRepeatsSummary() {
		final int soundRepeats = iCalendar.getSoundRepeats();
		final long soundRepeatsPause = iCalendar.getSoundRepeatsPause();
		if (soundRepeats <= 1) findPreference(NOTIFICATION_SOUND_REPEATS_KEY).setSummary(R.string.sound_repeats_once_summary);
		else if (soundRepeatsPause <= 0) findPreference(NOTIFICATION_SOUND_REPEATS_KEY).setSummary(getString(R.string.sound_repeats_multiple_summary, soundRepeats));
		else findPreference(NOTIFICATION_SOUND_REPEATS_KEY).setSummary(getString(R.string.sound_repeats_multiple_with_pause_summary, soundRepeats, soundRepeatsPause));
	}

	/**
	 * Returns the profile line for the volume summary, or null. No stored profiles gives the "off"
	 * text. With the system volume in use, the first "none" entry is cleared in the local array
	 * and not counted; if nothing is left the text is "off" again. Otherwise each stored profile
	 * value is swapped in place for its description and the list is joined with the middle and
	 * "or" separators. For example, stored ["none"] with system volume in use gives size 0 and the
	 * "off" text.
	 */
	private String getSelectedSystemProfilesDescription() {
		final String[] values;
		final String[] descriptions;
		String returned = null;

		String[] profiles = iCalendar.getPlaySoundAccordingToSystemProfile();
		if ((profiles == null) || (profiles.length == 0)) {
			returned = getString(R.string.play_sounds_according_to_the_system_profile_off);
		} else {
			int size = profiles.length;
			if (iCalendar.isUsingSystemVolume()) {
				for (int i = 0; i < profiles.length; i++) {
					if ("none".equals(profiles[i])) {
						profiles[i] = null;
						size--;
						break;
					}
				}
			}
			if (size == 0) {
				returned = getString(R.string.play_sounds_according_to_the_system_profile_off);
			} else {
				values = ApplicationPreferences.SYSTEM_PROFILES;
				descriptions = ApplicationPreferences.SYSTEM_PROFILES_DESCRIPTIONS;
				// With all the profiles selected, null is returned and the volume summary adds
				// no profile line. Because "none" is discounted above first, system volume plus
				// all three profiles gives size 2, so the profiles are still listed.
				if (size == values.length) returned = null;
				else {
					for (int i = 0; i < profiles.length; i++)
						for (int j = 0; j < values.length; j++)
							if (values[j].equals(profiles[i])) {
								// Values not found in SYSTEM_PROFILES are kept as they are.
								profiles[i] = descriptions[j];
								break;
						}
					returned = getString(R.string.play_sounds_according_to_the_system_profile_on,
								StringUtilities.join(profiles, getString(R.string.strings_middle_separator), getString(R.string.strings_or_separator)));
				}
			}
		}
		return returned;
	}
	
	private void setCalendarNotificationVolumeSummary() {
		final StringBuilder builder = new StringBuilder();
		// The first line always shows the volume and the maximum, worded for the system or a
		// custom volume.
		builder.append(getString((iCalendar.isUsingSystemVolume()?
				R.string.use_system_volume_for_notifications : R.string.use_customized_volume_for_notifications),
				iCalendar.getVolume(), iCalendar.getMaxVolume()));
		String profilesSummary = getSelectedSystemProfilesDescription();
		// Profile and airplane-mode lines are each put on a new line only when they apply.
		if (profilesSummary != null) builder.append("\n").append(profilesSummary);
		if (iCalendar.isDontPlayingSoundsWhileInAirplaneMode()) builder.append("\n").append(getString(R.string.dont_play_sounds_while_in_airplane_mode));
		findPreference("calendar-notification-volume").setSummary(builder.toString());
	}
	
	/**
	 * The summary is set to the description at the index where the stored value is found; an
	 * unknown value leaves the summary as it was. Pattern availability is refreshed afterward
	 * because it depends on the vibration choice.
	 */
	private void setCalendarNotificationVibrationSummary() {
		final Preference preference = findPreference("calendar-notification-vibration");
		if (preference != null) {
			final String value = iCalendar.getVibration();
			for (int i = 0; i < ApplicationPreferences.VIBRATION_VALUES.length; i++)
				if (ApplicationPreferences.VIBRATION_VALUES[i].equals(value)) {
					preference.setSummary(ApplicationPreferences.VIBRATION_DESCRIPTIONS[i]);
					break;
				}
			setCalendarNotificationVibrationPatternAvailability();
		}
	}
	
	/**
	 * The pattern can be edited only while notifications are on and the vibration choice is not
	 * "no-vibrate".
	 */
	private void setCalendarNotificationVibrationPatternAvailability() {
		Preference preference = findPreference("calendar-notification-vibration-pattern");
		if (preference != null) {
			boolean enabled = iCalendar.areNotificationsEnabled();
			if ("no-vibrate".equals(iCalendar.getVibration())) enabled = false;
			findPreference("calendar-notification-vibration-pattern").setEnabled(enabled);
		}
	}
	
	/**
	 * A stored pattern that starts with the "0" element is shown without it, joined from index 1
	 * onward. For example, "0", "200", "100" joined by the separator shows as "200" and "100"
	 * joined by it; a pattern with any other first element is shown whole.
	 */
	private void setCalendarNotificationVibrationPatternSummary() {
		final Preference preference = findPreference("calendar-notification-vibration-pattern");
		if (preference != null) {
			final String pattern = iCalendar.getVibrationPattern();
			final String[] list = pattern.split(ApplicationPreferences.VIBRATION_PATTERN_VALUES_SEPARATOR);
			preference.setSummary(((list != null) && (list.length > 0) && ZERO_MILLISECONDS_DELAY_BEFORE_START_VIBRATION.equals(list[0]))? StringUtilities.join(list, ApplicationPreferences.VIBRATION_PATTERN_VALUES_SEPARATOR, 1, list.length - 1) : pattern);
		}
	}
	
	private void setCalendarNotificationVibrationRepeatsSummary() {
		final Preference preference = findPreference("calendar-notification-vibration-repeats");
		// -1 means vibrate the pattern once; any other value is shown as repeating until the sound
		// ends, matching the two choices the repeats dialog offers, -1 and 0.
		if (preference != null) preference.setSummary((iCalendar.getVibrationRepeats() == -1) ? R.string.vibration_pattern_repeats_once : R.string.vibration_pattern_repeats_until_sound_playback_ends);
	}
	
	/**
	 * An empty colour means no LED; otherwise the description at the matching index fills the
	 * summary, and an unknown value leaves the summary unchanged.
	 */
	private void setCalendarNotificationLedColorSummary() {
		final Preference preference = findPreference("calendar-notification-led-color");
		if (preference == null) return;
		final String value = iCalendar.getLedColor();
		if ("".equals(value)) preference.setSummary(R.string.led_color_noled);
		else for (int i = 0; i < ApplicationPreferences.LED_COLOR_VALUES.length; i++)
			if (ApplicationPreferences.LED_COLOR_VALUES[i].equals(value)) {
				preference.setSummary(getString(R.string.calendar_notification_led_color_summary, ApplicationPreferences.LED_COLOR_DESCRIPTIONS[i]));
				return;
			}
	}
	
	private void setCalendarNotificationLedTimesAvailability() {
		final Preference preference = findPreference(CALENDAR_NOTIFICATION_LED_TIMES_KEY);
		if (preference != null) {
			final String value = iCalendar.getLedColor();
			// LED times make sense only with a colour chosen, so an empty colour disables them.
			preference.setEnabled(! "".equals(value));
		}
	}
	
	private void setCalendarNotificationLedTimesSummary() {
		final Preference preference = findPreference(CALENDAR_NOTIFICATION_LED_TIMES_KEY);
		if (preference != null) preference.setSummary(getString(R.string.calendar_notification_led_times_summary, iCalendar.getLedOnTime(), iCalendar.getLedOffTime()));
	}
	
	private void setCalendarNotificationRepeatsIntervalSummary() {
		findPreference("calendar-notification-repeat-interval").setSummary(
				ApplicationPreferences.Intervals.getIntervalString(iCalendar.getRepeatsInterval(), R.string.calendar_notification_repeat_each));
	}
	
	private void setCalendarNotificationRepeatUntilSummary() {
		final String value = iCalendar.getRepeatUntil();
		for (int i = 0; i < ApplicationPreferences.CALENDAR_NOTIFICATION_REPEAT_ENDS_VALUES.length; i++) {
			if (ApplicationPreferences.CALENDAR_NOTIFICATION_REPEAT_ENDS_VALUES[i].equals(value)) {
				findPreference("calendar-notification-repeat-events-end").setSummary(ApplicationPreferences.CALENDAR_NOTIFICATION_REPEAT_ENDS_DESCRIPTIONS[i]);
				break;
			}
		}
	}
	
	/**
	 * Three cases: periods turned off gives the "off" text; turned on with no periods gives the
	 * "none defined" text; otherwise a plural text with the count, for example 2 active periods.
	 */
	private void setCalendarDontDisturbPeriodsEnabledSummary() {
		if (iCalendar.areDontDisturbPeriodsEnabled()) {
			final int number = iCalendar.getDontDisturbPeriods().size();
			if (number == 0) findPreference(DONT_DISTURB_PERIODS_KEY).setSummary(R.string.no_defined_dont_disturb_periods);
			else findPreference(DONT_DISTURB_PERIODS_KEY).setSummary(getResources().getQuantityString(R.plurals.active_dont_disturb_periods, number, number));
		} else findPreference(DONT_DISTURB_PERIODS_KEY).setSummary(R.string.enable_dont_disturb_periods_off);		
	}

	private boolean isSoundStoredInExternalStorage() {
		final String value = iCalendar.getSound();
		return (value == null)? false :
				(! value.startsWith(STANDARD_MEDIA_SOUNDS_PREFIX))? true :
						value.startsWith(STANDARD_MEDIA_SOUNDS_FROM_EXTERNAL_STORAGE_PREFIX);
	}

	/**
	 * Runs only below Android 14 (UPSIDE_DOWN_CAKE), and only when the sound may need storage
	 * access, the notice is not turned off and the permission is missing. The dialog's button asks
	 * for the permission with request code 1110.
	 */
	private void showReadStoragePermissionNotGrantedIfNeeded() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			if (isSoundStoredInExternalStorage() && ! ApplicationPreferences.getBoolean(DISABLE_READ_STORAGE_PERMISSION_NOT_GRANTED_DIALOG, false)) {
				if (! PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
					Main.getInstance().showMessageDialog(getActivity(), getString(R.string.information), getString(R.string.read_storage_permission_not_granted_to_play_sounds_advertisement), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							PermissionUtilities.requestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_READ_STORAGE_PERMISSION);
						}
					}, DISABLE_READ_STORAGE_PERMISSION_NOT_GRANTED_DIALOG);
					// Stops onResume from showing it again; the sound-change handler calls this
					// method without checking the flag, so choosing a new sound can show the
					// notice again.
					iReadStoragePermissionNotGrantedDialogShown = true;
				}
			}
		}
	}

	/**
	 * The text and title go to the edit activity as "value" and "title"; onActivityResult reads
	 * the edited text back from "value" and uses the request code to tell the two speech texts
	 * apart.
	 */
	private void updateCalendarSpeechText(final String text, final String title, final int requestCode) {
		Intent intent = new Intent(getActivity(), UpdateSpeechTextActivity.class).putExtra("value", text).putExtra("title", title);
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	public boolean onPreferenceClick(final Preference preference) {
		// Dispatches on the clicked entry's key. Each dialog saves only from its accept button, so
		// cancelling changes nothing, and every click is reported as handled.
		if ("calendar-priority".equals(preference.getKey())) {
			// The dialog is built with 1, the current priority and 1000.
			final RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(), preference.getTitle().toString(), getString(R.string.calendar_notifications_priority_description),
						1, iCalendar.getPriority(), 1000);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					iCalendar.setPriority(((RangedIntegerSelectionDialog) dialog).getProgress());
					setCalendarPrioritySummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			dialog.show();
		} else if ("calendar-notification-max-number-of-consequtive-repeats".equals(preference.getKey())) {
			// Paid users only.
			if (! Main.getInstance().hasPayedFor()) Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.settings_is_a_pro_feature));
			else {
				final int value = iCalendar.getMaxNumberOfConsequtiveRepeats();
				// The checkbox starts ticked when the stored value is zero or negative, and the
				// slider starts at the value's absolute size, so a stored -5 reopens ticked at 5.
				final RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(),
							preference.getTitle().toString(), getString(R.string.max_number_of_consequtive_repeats_description),
							getString(R.string.ringing_and_vibrate_dont_stop), (value <= 0), true,
							MIN_NUMBER_OF_CONSEQUTIVE_REPEATS, Math.abs(value),
							MAX_NUMBER_OF_CONSEQUTIVE_REPEATS, MIN_NUMBER_OF_CONSEQUTIVE_REPEATS);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
		
					@Override
					public void onClick(DialogInterface progressDialog, int id) {
						int number = ((RangedIntegerSelectionDialog) progressDialog).getProgress();
						// A ticked box is saved as a negative number, which keeps the count and
						// still reads as "none" in the summary; for example, 7 ticked is saved as
						// -7.
						if (((RangedIntegerSelectionDialog) progressDialog).isChecked()) number *= -1;
						iCalendar.setMaxNumberOfConsequtiveRepeats(number);
						setCalendarNotificationMaxNumberOfConsequtiveRepeatsSummary();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
				dialog.show();
			}
		} else if ("calendar-notification-alert-mode".equals(preference.getKey())) {
			final ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
						new String[]{ getString(R.string.calendar_notification_alert_mode_speech), getString(R.string.calendar_notification_alert_mode_play_sound) },
						new String[]{ "speech", "play-sound" },
						iCalendar.getAlertMode());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String newValue = ((ListSelectionDialog) dialog).getSelected();
					// Only switching to speech needs payment; choosing play-sound is always saved.
					if ("speech".equals(newValue) && ! Main.getInstance().hasPayedFor()) Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.settings_is_a_pro_feature));
					else {
						iCalendar.setAlertMode(newValue);
						setCalendarNotificationAlertModeSummary();
						setCalendarNotificationSpeechAndSoundAvailability();
						// Checked right away so that switching to speech warns about the engine
						// without waiting for the next resume.
						showTextToSpeechErrorIfNeeded();
					}
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			dialog.show();
		} else if ("calendar-notification-speech-text-on-first-alert".equals(preference.getKey())) {
			updateCalendarSpeechText(iCalendar.getSpeechTextOnFirstAlert(), preference.getTitle().toString(), UPDATING_CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_FIRST_ALERT);
		} else if ("calendar-notification-speech-text-on-reminder-alert".equals(preference.getKey())) {
			updateCalendarSpeechText(iCalendar.getSpeechTextOnReminderAlert(), preference.getTitle().toString(), UPDATING_CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_REMINDER_ALERT);
		} else if (TEXT_TO_SPEECH_SETTNGS_KEY.equals(preference.getKey())) {
			SystemIntents.openTextToSpeechSettings(getActivity());
		} else if ("calendar-notification-sound".equals(preference.getKey())) {
			// The picked sound comes back through onActivityResult, which passes anything that is
			// not a speech text request to this dialog.
			iRingtoneSelectionDialog.show(getActivity(), iCalendar.getSound(), RINGTONE_SELECTION_DIALOG, preference);
		} else if (NOTIFICATION_SOUND_REPEATS_KEY.equals(preference.getKey())) {
			// Paid users only.
			if (! Main.getInstance().hasPayedFor()) Main.getInstance().showPremiumFeatureDialog(getActivity());
			else {
				final SoundRepeatsSelectionDialog dialog = new SoundRepeatsSelectionDialog(getActivity(), preference.getTitle().toString(),
						iCalendar.getSoundRepeats(), iCalendar.getSoundRepeatsPause());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						iCalendar.setSoundRepeats(((SoundRepeatsSelectionDialog) dialog).getRepeats());
						iCalendar.setSoundRepeatsPause(((SoundRepeatsSelectionDialog) dialog).getPauseBetweenRepeats());
						setCalendarNotificationSoundRepeatsSummary();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
				dialog.show();
			}
		} else if ("calendar-notification-volume".equals(preference.getKey())) {
			final VolumeSelectionDialog dialog = new VolumeSelectionDialog(getActivity(), preference.getTitle().toString(),
					iCalendar.isUsingSystemVolume(), iCalendar.getMinVolume(), iCalendar.getVolume(), iCalendar.getMaxVolume(),
					iCalendar.getPlaySoundAccordingToSystemProfile(), iCalendar.isDontPlayingSoundsWhileInAirplaneMode());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The first argument is the dialog's checkbox state, stored together with the
					// slider level.
					iCalendar.setVolume(((VolumeSelectionDialog) dialog).isChecked(), ((VolumeSelectionDialog) dialog).getProgress());
					iCalendar.setPlaySoundAccordingToSystemProfile(((VolumeSelectionDialog) dialog).getActiveSystemProfiles());
					iCalendar.setDontPlaySoundsWhileInAirplaneMode(((VolumeSelectionDialog) dialog).dontPlayingSoundsWhileInAirplaneMode());
					setCalendarNotificationVolumeSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			dialog.show();
		} else if ("calendar-notification-vibration".equals(preference.getKey())) {
			final ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
					ApplicationPreferences.VIBRATION_DESCRIPTIONS, ApplicationPreferences.VIBRATION_VALUES, iCalendar.getVibration());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					iCalendar.setVibration(((ListSelectionDialog) dialog).getSelected());
					setCalendarNotificationVibrationSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			dialog.show();
		} else if ("calendar-notification-vibration-pattern".equals(preference.getKey())) {
			// The pattern is edited without its leading "0" element and saved with it added back,
			// in the same way as the summary shows it.
			final String pattern = iCalendar.getVibrationPattern();
			final String[] list = pattern.split(ApplicationPreferences.VIBRATION_PATTERN_VALUES_SEPARATOR);

			final String patternToEdit = ((list != null) && (list.length > 0) && ZERO_MILLISECONDS_DELAY_BEFORE_START_VIBRATION.equals(list[0]))? StringUtilities.join(list, ApplicationPreferences.VIBRATION_PATTERN_VALUES_SEPARATOR, 1, list.length - 1) : pattern;
			final MultiEditTextDialog dialog = new MultiEditTextDialog(getActivity(), patternToEdit, false, getString(R.string.vibration_pattern_description));
			dialog.setTitle(preference.getTitle());
			// The Try button exists only once the dialog is shown, so its listener is set here.
			// Setting a view click listener on it keeps the dialog open while the pattern is
			// tried.
			dialog.setOnShowListener(new OnShowListener() {
				
				@Override
				public void onShow(final DialogInterface _dialog) {
					dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(final View view) {
							try {
								// Vibrates the typed text with the "0" element in front, in the
								// same form it would be saved.
								ApplicationPreferences.Vibrator.vibrate(ZERO_MILLISECONDS_DELAY_BEFORE_START_VIBRATION + ApplicationPreferences.VIBRATION_PATTERN_VALUES_SEPARATOR + dialog.getText());
							} catch (Exception e) {
								// A pattern the vibrator rejects is only logged, so the dialog
								// stays usable.
								LogUtilities.show(this, e);
							}
						}
					});
				}
			});
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					iCalendar.setVibrationPattern(ZERO_MILLISECONDS_DELAY_BEFORE_START_VIBRATION + ApplicationPreferences.VIBRATION_PATTERN_VALUES_SEPARATOR + ((MultiEditTextDialog) dialog).getText());
					setCalendarNotificationVibrationPatternSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.try_button), (OnClickListener) null);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			// When the dialog reports that its buttons may be enabled, each separated element of
			// the text must parse as a long; otherwise the state is switched to disabled, and the
			// Try button follows the same result. For example, "200" and "abc" fails on "abc".
			// When the dialog already reports disabled, the Try button is left alone and false is
			// returned.
			dialog.setOnButtonStateChanged(new OnButtonStateChanged() {
				
				@Override
				public boolean onButtonStateChanged(final MultiEditTextDialog dialog, boolean enabled) {
					if ((enabled)) {
						String[] list = dialog.getText().split(ApplicationPreferences.VIBRATION_PATTERN_VALUES_SEPARATOR);
						for (String value : list) if (! StringUtilities.isLong(value)) {
							enabled = false;
							break;
						}
						dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(enabled);
					}
					return enabled;
				}
			});
			dialog.show();
		} else if ("calendar-notification-vibration-repeats".equals(preference.getKey())) {
			// The two choices are stored as the integers -1 and 0, passed as strings and parsed
			// back on accept.
			final ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
					new String[]{ getString(R.string.vibration_pattern_repeats_once), getString(R.string.vibration_pattern_repeats_until_sound_playback_ends) },
					new String[]{ Integer.toString(-1), Integer.toString(0) },
					Integer.toString(iCalendar.getVibrationRepeats()));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					iCalendar.setVibrationRepeats(Integer.parseInt(((ListSelectionDialog) dialog).getSelected()));
					setCalendarNotificationVibrationRepeatsSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			dialog.show();
		} else if ("calendar-notification-led-color".equals(preference.getKey())) {
			final ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
					ApplicationPreferences.LED_COLOR_DESCRIPTIONS, ApplicationPreferences.LED_COLOR_VALUES, iCalendar.getLedColor());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					iCalendar.setLedColor(((ListSelectionDialog) dialog).getSelected());
					setCalendarNotificationLedColorSummary();
					// LED times availability depends on the colour, so it is refreshed along with
					// the colour summary.
					setCalendarNotificationLedTimesAvailability();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			dialog.show();
		} else if (CALENDAR_NOTIFICATION_LED_TIMES_KEY.equals(preference.getKey())) {
			// Uses canUseProFeatures, unlike the hasPayedFor checks on the repeats entries.
			if (! Main.getInstance().canUseProFeatures()) Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.settings_is_a_pro_feature));
			else {
				final LedTimesSelectionDialog dialog = new LedTimesSelectionDialog(getActivity(), iCalendar.getLedOnTime(), iCalendar.getLedOffTime());
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						iCalendar.setLedOnTime(((LedTimesSelectionDialog) dialog).getLedOnTime());
						iCalendar.setLedOffTime(((LedTimesSelectionDialog) dialog).getLedOffTime());
						setCalendarNotificationLedTimesSummary();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
				dialog.show();
			}
		} else if ("calendar-notification-repeat-interval".equals(preference.getKey())) {
			// The stored interval is split into the two values the dialog starts from: index 1
			// goes in as the starting unit choice and index 0 as the starting number.
			final int[] modifier = ApplicationPreferences.Intervals.getIntervalModifiers(iCalendar.getRepeatsInterval(), ApplicationPreferences.Intervals.IntervalsType.DAYS_HOURS_MINUTES_SECONDS);
			final SetSnoozeTimeDialog dialog = new SetSnoozeTimeDialog(getActivity(), preference.getTitle().toString(), getString(R.string.calendar_notification_repeat_interval_description),
					ApplicationPreferences.Intervals.getIntervalMultipliersStrings(ApplicationPreferences.Intervals.IntervalsType.DAYS_HOURS_MINUTES_SECONDS), modifier[1],
					ApplicationPreferences.Intervals.getIntervalMultipliersValues(ApplicationPreferences.Intervals.IntervalsType.DAYS_HOURS_MINUTES_SECONDS),
					ApplicationPreferences.Intervals.getIntervalMultipliersMinValues(ApplicationPreferences.Intervals.IntervalsType.DAYS_HOURS_MINUTES_SECONDS), modifier[0],
					ApplicationPreferences.Intervals.getIntervalMultipliersMaxValues(ApplicationPreferences.Intervals.IntervalsType.DAYS_HOURS_MINUTES_SECONDS));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The interval is saved as the chosen unit's multiplier times the number; for
					// example, a multiplier of 60 with number 5 stores 300.
					iCalendar.setRepeatsInterval(((SetSnoozeTimeDialog) dialog).getFormatMultiplier() * ((SetSnoozeTimeDialog) dialog).getNumber());
					setCalendarNotificationRepeatsIntervalSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			dialog.show();
		} else if ("calendar-notification-repeat-events-end".equals(preference.getKey())) {
			final ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
					ApplicationPreferences.CALENDAR_NOTIFICATION_REPEAT_ENDS_DESCRIPTIONS, ApplicationPreferences.CALENDAR_NOTIFICATION_REPEAT_ENDS_VALUES,
					iCalendar.getRepeatUntil());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					iCalendar.setRepeatUntil(((ListSelectionDialog) dialog).getSelected());
					setCalendarNotificationRepeatUntilSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			dialog.show();
		} else if (DONT_DISTURB_PERIODS_KEY.equals(preference.getKey())) {
			if (! Main.getInstance().canUseProFeatures()) Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.settings_is_a_pro_feature));
			else {
				// The child fragment replaces this one in the list container and is added to the
				// back stack, so going back resumes this fragment and onResume refreshes the
				// don't-disturb summary.
				DontDisturbPeriodsPreferencesFragment fragment = new DontDisturbPeriodsPreferencesFragment(iCalendar.id);
				getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
			}
		} else if ("enable-custom-management-for-all-day-events".equals(preference.getKey())) {
			if (! Main.getInstance().canUseProFeatures()) Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.settings_is_a_pro_feature));
			else {
				// Same as above; returning resumes this fragment and onResume refreshes the
				// all-day summary.
				AllDayEventsPreferencesFragment fragment = new AllDayEventsPreferencesFragment(iCalendar.id);
				getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
			}
		}
		return true;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, final Object value) {
		if ("calendar-notifications-enabled".equals(preference.getKey())) {
			// Turning notifications on or off changes which speech, sound and vibration pattern
			// entries can be used, so their availability is refreshed.
			iCalendar.setNotificationsEnabled((Boolean) value);
			setCalendarNotificationSpeechAndSoundAvailability();
			setCalendarNotificationVibrationPatternAvailability();
		} else if ("calendar-notification-sound".equals(preference.getKey())) {
			iCalendar.setSound((String) value);
			// A newly chosen sound may sit in external storage, so the permission notice is
			// checked again even if it was shown earlier.
			showReadStoragePermissionNotGrantedIfNeeded();
			setCalendarNotificationSoundSummary();
		}
		// Returning true lets the framework accept the new value as well.
		return true;
	}
	
	@Override
	public void onWearableConnectionChecked(WearableConnectionChecker checker, boolean connected, List<Node> nodes, Object data) {
		// Keeps the latest connection state; the node list and data are not stored.
		iWearableConnected = connected;
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Both speech text codes share one branch. The text is saved only on RESULT_OK, but both
		// summaries are refreshed either way. Every other code, 103 included, goes to the ringtone
		// picker.
		switch (requestCode) {
			case UPDATING_CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_FIRST_ALERT:
			case UPDATING_CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_REMINDER_ALERT:
				if (resultCode == Activity.RESULT_OK) {
					if (requestCode == UPDATING_CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_FIRST_ALERT) iCalendar.setSpeechTextOnFirstAlert(intent.getStringExtra("value"));
					else if (requestCode == UPDATING_CALENDAR_NOTIFICATION_SPEECH_TEXT_ON_REMINDER_ALERT) iCalendar.setSpeechTextOnReminderAlert(intent.getStringExtra("value"));
				}
				setCalendarNotificationSpeechTextOnFirstAlertSummary();
				setCalendarNotificationSpeechTextOnReminderAlertSummary();
				break;
			default:
				iRingtoneSelectionDialog.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	/**
	 * Tells the caller which calendar id had its settings removed.
	 */
	public interface OnCalendarSettingsRemoved {
		void onCalendarSettingsRemoved(final long id);
	}

	/**
	 * The id is read before remove() runs and then handed to the listener; a null listener is
	 * allowed and then removal is all that happens.
	 */
	private static void removeCalendarSettingsConfirmed(final ApplicationPreferences.Calendar calendar, final OnCalendarSettingsRemoved listener) {
		final long id = calendar.id;
		calendar.remove();
		if (listener != null) listener.onCalendarSettingsRemoved(id);
	}

	/**
	 * Static so other screens can remove a calendar's settings with their own activity. A
	 * confirmation dialog runs first unless its disable preference is set, and removal happens
	 * only from the dialog's button; with the dialog turned off, removal is immediate.
	 */
	public static void removeCalendarSettings(final Activity context, final ApplicationPreferences.Calendar calendar, final OnCalendarSettingsRemoved listener) {
		if (! ApplicationPreferences.getBoolean(DISABLE_REMOVE_CALENDAR_SETTINGS_CONFIRMATION_DIALOG_KEY, false)) {
			Main.getInstance().showMessageDialog(context, context.getString(R.string.remove_calendar_settings), context.getString(R.string.remove_calendar_settings_confirmation), new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeCalendarSettingsConfirmed(calendar, listener);
				}
			}, DISABLE_REMOVE_CALENDAR_SETTINGS_CONFIRMATION_DIALOG_KEY);
		} else removeCalendarSettingsConfirmed(calendar, listener);
	}
}

/*
 * Builds the settings screen for changes applied while calendar events are active and keeps it in
 * step with ApplicationPreferences. onCreate inflates the XML and wires listeners. onResume
 * registers with the hosting PreferencesActivity for root callbacks, and onPause removes it.
 * String modifier values are edited through a dialog and shown back as summaries. The master
 * switch is gated on purchase, and it drives which entries are enabled. The stored airplane-mode
 * flag links the root request, the enablement rules and the summaries, and onDestroy pushes the
 * final settings to SettingsThatDependsOfActiveEventsService.
 */
package com.briravex.calendareventsnotifier;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.ShellProcess;

/**
 * Receives preference clicks and changes, plus root results from PreferencesActivity while it is
 * registered between onResume and onPause.
 */
public class SettingsThatDependsOfActiveEventsPreferencesFragment extends PreferenceFragment
																	implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
																			RootActivity.OnRootActionListener {
	/**
	 * Once this flag is true, the description dialog is not shown again and resumes go straight to
	 * the root check.
	 */
	private static final String SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_DESCRIPTION_DIALOG_HAS_BEEN_DISPLAYED_KEY = "settings-that-depends-of-active-events-description-dialog-has-been-displayed";
	
	/**
	 * Keys of the containers whose children are removed or hidden when the device lacks a vibrator
	 * or notification-listener support.
	 */
	private static final String NOTIFICATION_MODIFIERS_KEY = "notification-modifiers";
	private static final String GLOBAL_SOUND_PROFILES_MODIFIERS_KEY = "global-sound-profiles-modifiers";
	private static final String GOT_ROOT_PRIVILEGES_KEY = "got-root-privileges";
	/**
	 * Passed to PreferencesActivity.connect together with the message explaining why root is
	 * needed.
	 */
	private static final String SET_AIRPLANE_MODE_REQUIRES_ROOT_PERMISSIONS_CONFIRMATION_DIALOG_SHOWN_KEY = "set-airplane-mode-requires-root-permissions-confirmation-dialog-shown";

	private static final String AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM_KEY = "authorize-access-to-notifications-subsystem";
	/**
	 * Request code for the notification-access screen, matched again in onActivityResult.
	 */
	private static final int AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM = 10012;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hierarchy must be inflated first, because initializePreferences calls methods on
		// findPreference results without null checks.
		addPreferencesFromResource(R.xml.settings_that_depends_of_active_events_preferences);
		initializePreferences();
	}

	@Override
	public void onDestroy() {
		// Called before super so the activity from getActivity is still available when the
		// settings are applied.
		SettingsThatDependsOfActiveEventsService.setGlobalSettings(getActivity());
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		((PreferencesActivity) getActivity()).setListener(this);
		// An existing root connection counts as permission for airplane mode, so the flag is set
		// before availability is computed.
		if (((PreferencesActivity) getActivity()).isConnected()) ApplicationPreferences.putBoolean("enable-set-airplane-mode-depending-of-active-events", true);
		setModifiersAvailability();
		// On the first visit only the description dialog appears and the root request waits for a
		// later resume, so the two dialogs never stack.
		if (ApplicationPreferences.getBoolean(SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_DESCRIPTION_DIALOG_HAS_BEEN_DISPLAYED_KEY, false)) gotRootPrivilegesIfNeeded();
		else {
			ShowMessageDialog.show(getActivity(),R.string.information, R.string.settings_that_depends_of_active_events_description,R.string.accept_button);
			ApplicationPreferences.putBoolean(SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_DESCRIPTION_DIALOG_HAS_BEEN_DISPLAYED_KEY, true);
		}
	}

	@Override
	public void onPause() {
		((PreferencesActivity) getActivity()).unsetListener(this);
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	private void initializePreferences(){
		findPreference("enable-settings-that-depends-of-active-events").setOnPreferenceChangeListener(this);
		
		findPreference("disable-notification-sound-depending-of-active-events").setOnPreferenceClickListener(this);
		findPreference("disable-notification-phone-vibration-depending-of-active-events").setOnPreferenceClickListener(this);
		// The removed vibration entry later makes findPreference return null, which
		// setModifierSettingSummary tolerates through its null check.
		if (!ApplicationPreferences.Vibrator.hasVibrator()){
			PreferenceCategory category = (PreferenceCategory) findPreference(NOTIFICATION_MODIFIERS_KEY);
			category.removePreference(findPreference("disable-notification-phone-vibration-depending-of-active-events"));
		}
		findPreference("disable-notification-led-depending-of-active-events").setOnPreferenceClickListener(this);
		
		findPreference(AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM_KEY).setOnPreferenceClickListener(this);
		findPreference("set-priority-interrupt-filter-depending-of-active-events").setOnPreferenceClickListener(this);
		findPreference("set-only-alarms-interrupt-filter-depending-of-active-events").setOnPreferenceClickListener(this);
		findPreference("set-silent-interrupt-filter-depending-of-active-events").setOnPreferenceClickListener(this);
		// Below API 23 the silent filter gets the shorter title, and from 23 upward it gets the
		// "all" variant.
		findPreference("set-silent-interrupt-filter-depending-of-active-events").setTitle(
				Build.VERSION.SDK_INT < 23 ? R.string.set_interrupt_filter_to_silent : R.string.set_interrupt_filter_to_silent_all);

		// Removing the whole category is safe because setModifiersAvailability touches those
		// entries only under the same isSupported check.
		if (!NotificationsListenerService.isSupported()){
			PreferenceScreen screen = getPreferenceScreen();
			screen.removePreference(findPreference(GLOBAL_SOUND_PROFILES_MODIFIERS_KEY));
		}
		
		findPreference(GOT_ROOT_PRIVILEGES_KEY).setOnPreferenceClickListener(this);
		findPreference("set-airplane-mode-depending-of-active-events").setOnPreferenceClickListener(this);
		
		setModifierSettingSummary("disable-notification-sound-depending-of-active-events",
									ApplicationPreferences.DISABLE_NOTIFICATION_SOUND_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		setModifierSettingSummary("disable-notification-phone-vibration-depending-of-active-events",
									ApplicationPreferences.DISABLE_NOTIFICATION_PHONE_VIBRATION_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		setModifierSettingSummary("disable-notification-led-depending-of-active-events",
									ApplicationPreferences.DISABLE_NOTIFICATION_LED_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		setModifierSettingSummary("set-priority-interrupt-filter-depending-of-active-events",
									ApplicationPreferences.SET_PRIORITY_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		setModifierSettingSummary("set-only-alarms-interrupt-filter-depending-of-active-events",
									ApplicationPreferences.SET_ONLY_ALARMS_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		setModifierSettingSummary("set-silent-interrupt-filter-depending-of-active-events",
									ApplicationPreferences.SET_SILENT_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		setModifierSettingSummary("set-airplane-mode-depending-of-active-events",
									ApplicationPreferences.SET_AIRPLANE_MODE_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
	}

	/**
	 * Sets the airplane flag before asking for root. A cancelled information dialog sets it back
	 * to false in onRootInformationDialogCancelled.
	 */
	private void gotRootPrivileges() {
		ApplicationPreferences.putBoolean("enable-set-airplane-mode-depending-of-active-events", true);
		((PreferencesActivity) getActivity()).connect(
						R.string.root_needed_to_set_airplane_mode,
						SET_AIRPLANE_MODE_REQUIRES_ROOT_PERMISSIONS_CONFIRMATION_DIALOG_SHOWN_KEY);
	}


	/**
	 * Asks for root only when the master switch is on, airplane mode is wanted and no root
	 * connection exists yet.
	 */
	private void gotRootPrivilegesIfNeeded() {
		if ((ApplicationPreferences.getBoolean("enable-settings-that-depends-of-active-events", ApplicationPreferences.ENABLE_SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_DEFAULT)) &&
				(ApplicationPreferences.getBoolean("enable-set-airplane-mode-depending-of-active-events", false)) &&
				(!((PreferencesActivity) getActivity()).isConnected()))
				gotRootPrivileges();
	}
	
	/**
	 * For example, with the master on and notification access not granted, only the authorize
	 * entry is enabled and the three interrupt filters stay disabled. Once access is granted this
	 * flips. With the master off, everything here is disabled.
	 */
	private void setModifiersAvailability() {
		boolean enabled = ApplicationPreferences.getBoolean("enable-settings-that-depends-of-active-events", ApplicationPreferences.ENABLE_SETTINGS_THAT_DEPENDS_OF_ACTIVE_EVENTS_DEFAULT);
		if (NotificationsListenerService.isSupported()){
			boolean result = NotificationsListenerService.hasPermissions(getActivity());
			findPreference(AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM_KEY).setEnabled(enabled && !result);
			findPreference("set-priority-interrupt-filter-depending-of-active-events").setEnabled(enabled && result);
			findPreference("set-only-alarms-interrupt-filter-depending-of-active-events").setEnabled(enabled && result);
			findPreference("set-silent-interrupt-filter-depending-of-active-events").setEnabled(enabled && result);
		}
		boolean connected = ((PreferencesActivity) getActivity()).isConnected();
		findPreference(GOT_ROOT_PRIVILEGES_KEY).setEnabled(enabled && !connected);
		// The airplane entry needs both the master switch and the flag that the root request set.
		boolean enable_airplane_mode = ApplicationPreferences.getBoolean("enable-set-airplane-mode-depending-of-active-events", false);
		findPreference("set-airplane-mode-depending-of-active-events").setEnabled(enabled && enable_airplane_mode);
	}

	/**
	 * A null or empty value selects the "isn't set" text. While root is not connected, the
	 * airplane entry uses the variants that mention root. The value is passed as a format argument
	 * in every case.
	 */
	private void setModifierSettingSummary(final String key, final String defaultValue) {
		Preference preference = findPreference(key);
		if(preference != null) {
			String value = ApplicationPreferences.getString(key, defaultValue);
			if ( ("set-airplane-mode-depending-of-active-events".equals(key)) &&
																		(!((PreferencesActivity) getActivity()).isConnected()) )
				preference.setSummary(getString((value != null) && !value.isEmpty() ?
						R.string.modifier_value_is_set_requires_root_privileges :
						R.string.modifier_value_isnt_set_but_requires_root_privileges, value));
			else preference.setSummary(getString(((value != null) && !value.isEmpty() ? R.string.modifier_value_is_set : R.string.modifier_value_isnt_set), value));
		}
	}
	
	/**
	 * Opens the dialog prefilled with the stored value, or the default if none is stored. Only the
	 * positive button writes anything, and cancel leaves the stored value unchanged.
	 */
	private void updateModifierValue(final Preference preference, final String defaultValue) {
		MultiEditTextDialog dialog = new MultiEditTextDialog(getActivity(),
				ApplicationPreferences.getString(preference.getKey(), defaultValue), true,
				R.string.modifier_value_description);
		dialog.setTitle(preference.getTitle());
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Trimming means input of only spaces is stored as an empty string, which the
				// summary then shows as not set.
				ApplicationPreferences.putString(preference.getKey(), ((MultiEditTextDialog) dialog).getText().trim());
				// The dialog can outlive the fragment, and getString and findPreference need it to
				// be attached.
				if (SettingsThatDependsOfActiveEventsPreferencesFragment.this.isAdded()) {
					setModifierSettingSummary(preference.getKey(), defaultValue);
					// Saving an airplane-mode value may start the root request if it is still
					// needed.
					if ("set-airplane-mode-depending-of-active-events".equals(preference.getKey())) gotRootPrivilegesIfNeeded();
				}
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if ("disable-notification-sound-depending-of-active-events".equals(preference.getKey())) updateModifierValue(preference, ApplicationPreferences.DISABLE_NOTIFICATION_SOUND_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		else if ("disable-notification-phone-vibration-depending-of-active-events".equals(preference.getKey())) updateModifierValue(preference, ApplicationPreferences.DISABLE_NOTIFICATION_PHONE_VIBRATION_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		else if ("disable-notification-led-depending-of-active-events".equals(preference.getKey())) updateModifierValue(preference, ApplicationPreferences.DISABLE_NOTIFICATION_LED_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		else if (AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM_KEY.equals(preference.getKey())) NotificationsListenerService.startAuthActivity(getActivity(), AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM);
		else if ("set-priority-interrupt-filter-depending-of-active-events".equals(preference.getKey())) updateModifierValue(preference, ApplicationPreferences.SET_PRIORITY_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		else if ("set-only-alarms-interrupt-filter-depending-of-active-events".equals(preference.getKey())) updateModifierValue(preference, ApplicationPreferences.SET_ONLY_ALARMS_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		else if ("set-silent-interrupt-filter-depending-of-active-events".equals(preference.getKey())) updateModifierValue(preference, ApplicationPreferences.SET_SILENT_INTERRUPT_FILTER_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		else if (GOT_ROOT_PRIVILEGES_KEY.equals(preference.getKey())) gotRootPrivileges();
		else if ("set-airplane-mode-depending-of-active-events".equals(preference.getKey())) updateModifierValue(preference, ApplicationPreferences.SET_AIRPLANE_MODE_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if ("enable-settings-that-depends-of-active-events".equals(preference.getKey())) {
			// Turning the master on without a purchase shows the premium dialog and returns false,
			// so the switch stays off. Turning it off is always allowed.
			if((Boolean) newValue && !Main.getInstance().hasPayedFor()) {
				Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.settings_is_a_pro_feature));
				return false;
			}
			// Written explicitly so the reads in setModifiersAvailability and
			// gotRootPrivilegesIfNeeded see the new value before the framework persists it.
			ApplicationPreferences.putBoolean("enable-settings-that-depends-of-active-events", (Boolean) newValue);
			setModifiersAvailability();
			gotRootPrivilegesIfNeeded();
			return true;
		}
		// Only the master switch is handled here, and changes to any other key are rejected.
		return false;
	}

	@Override
	public void onRootPermissionsGranted(ShellProcess process, Object identifier) {
		// The flag is stored even when the fragment is detached, but the UI is refreshed only
		// while it is attached.
		ApplicationPreferences.putBoolean("enable-set-airplane-mode-depending-of-active-events", true);
		if (isAdded()) {
			setModifiersAvailability();
			setModifierSettingSummary("set-airplane-mode-depending-of-active-events",
					ApplicationPreferences.SET_AIRPLANE_MODE_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		}
	}

	@Override
	public void onRootPermissionsDenied() {
		if (isAdded()) {
			setModifiersAvailability();
			setModifierSettingSummary("set-airplane-mode-depending-of-active-events",
					ApplicationPreferences.SET_AIRPLANE_MODE_DEPENDING_OF_ACTIVE_EVENTS_DEFAULT);
		}
	}

	@Override
	public void onRootInformationDialogCancelled() {
		// Cancelling the explanation abandons airplane mode, then reuses the denied path to
		// refresh enablement and the summary.
		ApplicationPreferences.putBoolean("enable-set-airplane-mode-depending-of-active-events", false);
		onRootPermissionsDenied();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is ignored. The listener state is set from the current permission, and
		// onResume recomputes enablement when the screen returns.
		if (requestCode == AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM) NotificationsListenerService.setServiceState(getActivity());
	}
}

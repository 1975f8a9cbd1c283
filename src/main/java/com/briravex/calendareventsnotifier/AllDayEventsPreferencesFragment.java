/*
 * Per-calendar settings for all-day events. The calendar id travels in the fragment arguments, and
 * onCreate loads that calendar's preference object, inflates the XML and binds the controls.
 * Checkbox changes are written straight to the calendar object. Clicking the alert entry opens a
 * days-before-and-time dialog, whose accept button saves both values and refreshes the entry's
 * summary.
 */
package com.briravex.calendareventsnotifier;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.briravex.dialogs.DaysBeforeAndTimeSelectionDialog;
import com.briravex.utilities.DateTimeUtilities;

public class AllDayEventsPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	/**
	 * Upper bound on days before, passed to the selection dialog.
	 */
	private static final int MAX_DAYS_BEFORE = 15;

	private static final String CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_KEY = "custom-alerts-for-all-day-events";
	
	private static final String ARGUMENT_CALENDAR_ID = "calendar-id";
	
	private ApplicationPreferences.Calendar iCalendar;
	
	/** For the framework, which creates the fragment again with the arguments that it kept. */
	public AllDayEventsPreferencesFragment() {}

	/**
	 * Keeps the id in the arguments so it is still there when the framework recreates the fragment
	 * through the public constructor.
	 */
	AllDayEventsPreferencesFragment(long calendarId) {
		Bundle arguments = new Bundle();
		arguments.putLong(ARGUMENT_CALENDAR_ID, calendarId);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs arguments set by the id constructor. getArguments() is null otherwise, and this
		// line would throw.
		iCalendar = ApplicationPreferences.Calendar.getInstance(getArguments().getLong(ARGUMENT_CALENDAR_ID));
		addPreferencesFromResource(R.xml.all_day_custom_management);
		initializePreferences();
	}
	
	private void initializePreferences() {
		// The checked state comes from the calendar object, not from the stored preference value.
		findPreference("enable-custom-management-for-all-day-events").setOnPreferenceChangeListener(this);
		((CheckBoxPreference) findPreference("enable-custom-management-for-all-day-events")).setChecked(iCalendar.areCustomManagementForAllDayEventsEnabled());
		findPreference("disable-all-day-events-stock-alerts").setOnPreferenceChangeListener(this);
		((CheckBoxPreference) findPreference("disable-all-day-events-stock-alerts")).setChecked(iCalendar.areAllDayEventsStockAlertsDisabled());
		findPreference(CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_KEY).setOnPreferenceClickListener(this);
		setCustomAlertsForAllDayEventsSummary();
	}

	private void setCustomAlertsForAllDayEventsSummary() {
		String summary = null;
		int daysBefore = iCalendar.getCustomAlertsForAllDayEventsDaysBefore();
		// With daysBefore 0 the summary uses the same-day text with the formatted hour, and with 1
		// the one-day-before text. With 3 it uses the some-days text, with the hour and then 3 as
		// format arguments.
		if (daysBefore == 0) summary = getString(R.string.custom_alerts_for_all_day_events_same_day_with_hour, DateTimeUtilities.getStringTimeForDayTime(getActivity(), iCalendar.getCustomAlertsForAllDayEventsHour(), false));
		else if (daysBefore == 1) summary = getString(R.string.custom_alerts_for_all_day_events_one_day_before_with_hour, DateTimeUtilities.getStringTimeForDayTime(getActivity(), iCalendar.getCustomAlertsForAllDayEventsHour(), false));
		else summary = getString(R.string.custom_alerts_for_all_day_events_some_days_before_with_hour, DateTimeUtilities.getStringTimeForDayTime(getActivity(), iCalendar.getCustomAlertsForAllDayEventsHour(), false), daysBefore);
		findPreference(CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_KEY).setSummary(summary);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		if ("enable-custom-management-for-all-day-events".equals(preference.getKey())) iCalendar.setEnableCustomManagementForAllDayEvents((Boolean) value);
		else if ("disable-all-day-events-stock-alerts".equals(preference.getKey())) iCalendar.setDisableAllDayEventsStockAlerts((Boolean) value);
		// Returning true accepts the change so the checkbox shows the new state.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (CUSTOM_ALERTS_FOR_ALL_DAY_EVENTS_KEY.equals(preference.getKey())) {
			final DaysBeforeAndTimeSelectionDialog dialog = new DaysBeforeAndTimeSelectionDialog(getActivity(), preference.getTitle().toString(), iCalendar.getCustomAlertsForAllDayEventsDaysBefore(), MAX_DAYS_BEFORE, iCalendar.getCustomAlertsForAllDayEventsHour());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					// Both values are read from the dialog instance passed to the click handler,
					// and the summary is then rebuilt from the calendar object.
					iCalendar.setCustomAlertsForAllDayEventsDaysBefore(((DaysBeforeAndTimeSelectionDialog) dlg).getDaysBefore());
					iCalendar.setCustomAlertsForAllDayEventsHour(((DaysBeforeAndTimeSelectionDialog) dlg).getTime());
					setCustomAlertsForAllDayEventsSummary();
				}
			});
			// The negative button only closes the dialog.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}
		// Returning false leaves the click unmarked as handled.
		return false;
	}
}

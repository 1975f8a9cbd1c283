package com.briravex.calendareventsnotifier;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The base of the do-not-disturb period editors: the calendar being edited and the period, by its
 * index among the calendar's periods. Both are kept in the arguments and read in onCreate.
 */
public class DontDisturbPeriodPreferencesFragment extends PreferenceFragment {
	private static final String ARGUMENT_CALENDAR_ID = "calendar-id", ARGUMENT_PERIOD = "period";

	protected ApplicationPreferences.Calendar iCalendar;
	protected ApplicationPreferences.Calendar.DontDisturbPeriod iDontDisturbPeriod;

	/** For the framework, which creates the fragment again with the arguments that it kept. */
	public DontDisturbPeriodPreferencesFragment() {}

	DontDisturbPeriodPreferencesFragment(long calendarId, int period) {
		Bundle arguments = new Bundle();
		arguments.putLong(ARGUMENT_CALENDAR_ID, calendarId);
		arguments.putInt(ARGUMENT_PERIOD, period);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iCalendar = ApplicationPreferences.Calendar.getInstance(getArguments().getLong(ARGUMENT_CALENDAR_ID));
		iDontDisturbPeriod = iCalendar.getDontDisturbPeriods().get(getArguments().getInt(ARGUMENT_PERIOD));
	}
}

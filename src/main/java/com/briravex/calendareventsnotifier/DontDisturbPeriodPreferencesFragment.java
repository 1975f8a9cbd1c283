package com.briravex.calendareventsnotifier;

import android.preference.PreferenceFragment;

/**
 * The base of the do-not-disturb period editors: the calendar being edited and the period, by its
 * index among the calendar's periods.
 */
public class DontDisturbPeriodPreferencesFragment extends PreferenceFragment {
	protected final ApplicationPreferences.Calendar iCalendar;
	protected final ApplicationPreferences.Calendar.DontDisturbPeriod iDontDisturbPeriod;

	DontDisturbPeriodPreferencesFragment(long calendarId, int period) {
		iCalendar = ApplicationPreferences.Calendar.getInstance(calendarId);
		iDontDisturbPeriod = iCalendar.getDontDisturbPeriods().get(period);
	}
}

/*
 * Edits one repeated do-not-disturb period: a set of week days plus a start and end time, each
 * shown as a clickable preference whose summary mirrors the stored value. onCreate inflates the
 * preference layout, then registers this fragment as the click listener for the three preferences
 * and fills their summaries from the period held in iDontDisturbPeriod. A click opens a list
 * dialog for the days or a time dialog for either hour. Accepting writes the full set of values
 * back through the calendar's period collection and refreshes only the summary that was edited.
 */
package com.briravex.calendareventsnotifier;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import com.briravex.calendareventsnotifier.ApplicationPreferences.Calendar.DontDisturbPeriodRepeated;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.TimeSelectionDialog;

import java.util.List;

public class DontDisturbPeriodRepeatedPreferencesFragment extends DontDisturbPeriodPreferencesFragment implements Preference.OnPreferenceClickListener {
	/**
	 * These keys have to match the keys in the inflated layout, because every lookup below goes
	 * through findPreference.
	 */
	private static final String DONT_DISTURB_PERIOD_DAYS = "dont-disturb-period-days";
	private static final String DONT_DISTURB_PERIOD_START_HOUR = "dont-disturb-period-start-hour";
	private static final String DONT_DISTURB_PERIOD_END_HOUR = "dont-disturb-period-end-hour";
	
	public DontDisturbPeriodRepeatedPreferencesFragment() {}

	/**
	 * Takes the calendar id and the period's position in that calendar's list and hands both to
	 * the base class; the no-argument constructor above is the one the framework uses when it
	 * recreates the fragment.
	 */
	DontDisturbPeriodRepeatedPreferencesFragment(long calendarId, int period) { super(calendarId, period); }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.dont_disturb_repeated_period);
		// Runs after the layout is inflated so that each findPreference call in it finds its
		// preference.
		initializePreferences();
	}

    private void initializePreferences() {
    	findPreference(DONT_DISTURB_PERIOD_DAYS).setOnPreferenceClickListener(this);
    	findPreference(DONT_DISTURB_PERIOD_START_HOUR).setOnPreferenceClickListener(this);
    	findPreference(DONT_DISTURB_PERIOD_END_HOUR).setOnPreferenceClickListener(this);
    	setDayPreferenceSummary(DONT_DISTURB_PERIOD_DAYS);
    	setHourPreferenceSummary(DONT_DISTURB_PERIOD_START_HOUR);
    	setHourPreferenceSummary(DONT_DISTURB_PERIOD_END_HOUR);
    }
    
    /**
     * The cast holds because the periods list creates this fragment only for repeated periods.
     */
    private void setDayPreferenceSummary(String preferenceKey) { findPreference(preferenceKey).setSummary(((DontDisturbPeriodRepeated) iDontDisturbPeriod).getDaysDescription()); }
    
	private void setHourPreferenceSummary(String preferenceKey) { 
		// Any key other than the start-hour key gets the end-hour description, so only the two
		// hour keys should be passed in.
		findPreference(preferenceKey).setSummary(DONT_DISTURB_PERIOD_START_HOUR.equals(preferenceKey) ? iDontDisturbPeriod.getStartHourDescription() : iDontDisturbPeriod.getEndHourDescription());
	}
	
	@Override
	public boolean onPreferenceClick(final Preference preference) {
		if (DONT_DISTURB_PERIOD_DAYS.equals(preference.getKey())) {
        	// The descriptions and values arrays pair up by position, and the days already stored
        	// are passed in as the initial selection.
        	ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(), ApplicationPreferences.WEEK_DAYS_DESCRIPTIONS, ApplicationPreferences.WEEK_DAYS_VALUES, ((DontDisturbPeriodRepeated) iDontDisturbPeriod).getDays());
        	dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	ListSelectionDialog d = (ListSelectionDialog) dialog;
		        	List<String> selectedValues = d.getSelection();
		    		// The new days go in while the current start and end hours are passed back
		    		// unchanged, so only the days change; an empty selection becomes an empty
		    		// array.
		    		iCalendar.getDontDisturbPeriods().update(iDontDisturbPeriod, selectedValues.toArray(new String[selectedValues.size()]), iDontDisturbPeriod.getStartHour(), iDontDisturbPeriod.getEndHour());
		    		// The summary is read again from the period after the update rather than built
		    		// from the selection.
		    		setDayPreferenceSummary(preference.getKey());
				}});
    		// No listener is set for cancel, so dismissing the dialog writes nothing.
    		dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        	dialog.show();
		} else if ((DONT_DISTURB_PERIOD_START_HOUR.equals(preference.getKey())) || (DONT_DISTURB_PERIOD_END_HOUR.equals(preference.getKey()))) {
        	// One dialog serves both hours; the key decides whether it opens on the stored start
        	// or the stored end time.
        	TimeSelectionDialog dialog = new TimeSelectionDialog(getActivity(), preference.getTitle().toString(), DONT_DISTURB_PERIOD_START_HOUR.equals(preference.getKey()) ? iDontDisturbPeriod.getStartHour() : iDontDisturbPeriod.getEndHour());
        	dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	TimeSelectionDialog d = (TimeSelectionDialog) dialog;
		        	long value = d.getTime();
		        	// The same key test picks which hour the chosen time replaces, while the days
		        	// and the other hour are passed back as stored.
		        	if (DONT_DISTURB_PERIOD_START_HOUR.equals(preference.getKey())) 
			    		iCalendar.getDontDisturbPeriods().update(iDontDisturbPeriod, ((DontDisturbPeriodRepeated) iDontDisturbPeriod).getDays(), value, iDontDisturbPeriod.getEndHour());
		        	else
			    		iCalendar.getDontDisturbPeriods().update(iDontDisturbPeriod, ((DontDisturbPeriodRepeated) iDontDisturbPeriod).getDays(), iDontDisturbPeriod.getStartHour(), value);
		        	setHourPreferenceSummary(preference.getKey());
				}});
    		dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        	dialog.show();
		}
        // Returns true for every key, including one that matches neither branch, so the click
        // always counts as handled.
        return(true);
	}
}

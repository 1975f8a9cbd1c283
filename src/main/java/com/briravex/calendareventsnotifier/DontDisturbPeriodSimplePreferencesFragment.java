/*
 * Edits one block do-not-disturb period, defined by a start day and time and an end day and time,
 * as four clickable preferences whose summaries show the stored values. onCreate inflates the
 * block-period layout, then registers this fragment as the click listener for all four preferences
 * and fills their summaries from iDontDisturbPeriod. A day click opens a single-choice list of
 * week days, and an hour click opens a time dialog. On accept, the period is updated through the
 * calendar's collection with all four values: the edited one is new and the other three are read
 * back from the period. After that, only the edited summary is refreshed.
 */
package com.briravex.calendareventsnotifier;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import com.briravex.calendareventsnotifier.ApplicationPreferences.Calendar.DontDisturbPeriodSimple;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.TimeSelectionDialog;

/**
 * The periods list creates this fragment only for periods that are instances of
 * DontDisturbPeriodSimple, which is what keeps the casts below valid.
 */
public class DontDisturbPeriodSimplePreferencesFragment extends DontDisturbPeriodPreferencesFragment implements Preference.OnPreferenceClickListener {
	/**
	 * Each key has to exist in the block-period layout, since findPreference is the only lookup
	 * used.
	 */
	private static final String DONT_DISTURB_PERIOD_START_DAY = "dont-disturb-period-start-day";
	private static final String DONT_DISTURB_PERIOD_START_HOUR = "dont-disturb-period-start-hour";
	private static final String DONT_DISTURB_PERIOD_END_DAY = "dont-disturb-period-end-day";
	private static final String DONT_DISTURB_PERIOD_END_HOUR = "dont-disturb-period-end-hour";
	
	public DontDisturbPeriodSimplePreferencesFragment() {}

	/**
	 * Receives the calendar id and the period's index in that calendar's period list and passes
	 * both to the base class.
	 */
	DontDisturbPeriodSimplePreferencesFragment(long calendarId, int period) { super(calendarId, period); }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.dont_disturb_block_period);
		// Needs the layout inflated first, or the findPreference calls inside would find nothing.
		initializePreferences();
	}

    private void initializePreferences() {
    	findPreference(DONT_DISTURB_PERIOD_START_DAY).setOnPreferenceClickListener(this);
    	findPreference(DONT_DISTURB_PERIOD_START_HOUR).setOnPreferenceClickListener(this);
    	findPreference(DONT_DISTURB_PERIOD_END_DAY).setOnPreferenceClickListener(this);
    	findPreference(DONT_DISTURB_PERIOD_END_HOUR).setOnPreferenceClickListener(this);
    	// Summaries are filled per key so that each one reads the matching start or end value.
    	setDayPreferenceSummary(DONT_DISTURB_PERIOD_START_DAY);
    	setHourPreferenceSummary(DONT_DISTURB_PERIOD_START_HOUR);
    	setDayPreferenceSummary(DONT_DISTURB_PERIOD_END_DAY);
    	setHourPreferenceSummary(DONT_DISTURB_PERIOD_END_HOUR);
    }
    
    private void setDayPreferenceSummary(String preferenceKey) { 
    	// Any key other than the start-day key is read as the end day.
    	findPreference(preferenceKey).setSummary(DONT_DISTURB_PERIOD_START_DAY.equals(preferenceKey) ? ((DontDisturbPeriodSimple) iDontDisturbPeriod).getStartDayDescription() : ((DontDisturbPeriodSimple) iDontDisturbPeriod).getEndDayDescription());
    }
    
	private void setHourPreferenceSummary(String preferenceKey) { 
		// The start-hour key gets the start description and every other key gets the end
		// description.
		findPreference(preferenceKey).setSummary(DONT_DISTURB_PERIOD_START_HOUR.equals(preferenceKey) ? iDontDisturbPeriod.getStartHourDescription() : iDontDisturbPeriod.getEndHourDescription());
	}
	
	@Override
	public boolean onPreferenceClick(final Preference preference) {
		if ((DONT_DISTURB_PERIOD_START_DAY.equals(preference.getKey())) || (DONT_DISTURB_PERIOD_END_DAY.equals(preference.getKey()))) {
        	// One dialog serves both days; the key decides whether it opens on the stored start
        	// day or end day.
        	ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(), ApplicationPreferences.WEEK_DAYS_DESCRIPTIONS, ApplicationPreferences.WEEK_DAYS_VALUES, (DONT_DISTURB_PERIOD_START_DAY.equals(preference.getKey()) ? ((DontDisturbPeriodSimple) iDontDisturbPeriod).getStartDay() : ((DontDisturbPeriodSimple) iDontDisturbPeriod).getEndDay()));
        	dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	ListSelectionDialog d = (ListSelectionDialog) dialog;
		        	// The dialog returns a single value here, unlike the multi-day selection used
		        	// for repeated periods.
		        	String selectedValue = d.getSelected();
		        	// The update always takes start day, start hour, end day and end hour in that
		        	// order; for example, choosing a new end day passes the stored start day,
		        	// start hour and end hour with the new value in the third place.
		        	if (DONT_DISTURB_PERIOD_START_DAY.equals(preference.getKey())) 
			    		iCalendar.getDontDisturbPeriods().update(iDontDisturbPeriod, selectedValue, iDontDisturbPeriod.getStartHour(), ((DontDisturbPeriodSimple) iDontDisturbPeriod).getEndDay(), iDontDisturbPeriod.getEndHour());
		        	else
			    		iCalendar.getDontDisturbPeriods().update(iDontDisturbPeriod, ((DontDisturbPeriodSimple) iDontDisturbPeriod).getStartDay(), iDontDisturbPeriod.getStartHour(), selectedValue, iDontDisturbPeriod.getEndHour());
		    		// Refreshes only the summary for the clicked day key, reading it from the
		    		// period again after the update.
		    		setDayPreferenceSummary(preference.getKey());
				}});
    		// With no listener on cancel, backing out leaves all four values as they were.
    		dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        	dialog.show();
		} else if ((DONT_DISTURB_PERIOD_START_HOUR.equals(preference.getKey())) || (DONT_DISTURB_PERIOD_END_HOUR.equals(preference.getKey()))) {
        	// The start key opens the dialog on the stored start time and the end key on the
        	// stored end time.
        	TimeSelectionDialog dialog = new TimeSelectionDialog(getActivity(), preference.getTitle().toString(), DONT_DISTURB_PERIOD_START_HOUR.equals(preference.getKey()) ? iDontDisturbPeriod.getStartHour() : iDontDisturbPeriod.getEndHour());
        	dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	TimeSelectionDialog d = (TimeSelectionDialog) dialog;
		        	long value = d.getTime();
		        	// The chosen time takes the second argument for the start hour or the fifth
		        	// for the end hour, and both days pass through unchanged.
		        	if (DONT_DISTURB_PERIOD_START_HOUR.equals(preference.getKey())) 
		        		iCalendar.getDontDisturbPeriods().update(iDontDisturbPeriod, ((DontDisturbPeriodSimple) iDontDisturbPeriod).getStartDay(), value, ((DontDisturbPeriodSimple) iDontDisturbPeriod).getEndDay(), iDontDisturbPeriod.getEndHour());
		        	else
		        		iCalendar.getDontDisturbPeriods().update(iDontDisturbPeriod, ((DontDisturbPeriodSimple) iDontDisturbPeriod).getStartDay(), iDontDisturbPeriod.getStartHour(), ((DontDisturbPeriodSimple) iDontDisturbPeriod).getEndDay(), value);
		        	// Only the clicked hour's summary is refreshed.
		        	setHourPreferenceSummary(preference.getKey());
				}});
    		dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        	dialog.show();
		}
        // Returns true for every key, so a click on a key outside both branches is still reported
        // as handled.
        return(true);
	}
}

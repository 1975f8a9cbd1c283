/*
 * Fits the one-click snooze intervals into the generic snooze-times editor. The parent activity
 * calls these hooks to read the enabled flag and the list, to describe and edit each entry through
 * a dialog, and to write the result back. All storage goes through
 * ApplicationPreferences.OneClickSnoozeIntervals plus the "enable-one-click-snooze-intervals"
 * boolean key.
 */
package com.briravex.calendareventsnotifier;

import com.briravex.dialogs.SetSnoozeTimeDialog;

import java.util.List;

public class OneClickSnoozeIntervalsEditionActivity extends SnoozeTimesEditionActivity {
	
	@Override
	protected String getEnableSnoozeTimesTitle() {
		return getString(R.string.enable_one_click_snooze_intervals);
	}
	
	@Override
	protected boolean areSnoozeTimesEnabled() {
		return ApplicationPreferences.getBoolean("enable-one-click-snooze-intervals", ApplicationPreferences.ENABLE_ONE_CLICK_SNOOZE_INTERVALS_DEFAULT);
	}
	
	@Override
	protected List<String> getSnoozeTimes() {
		return ApplicationPreferences.OneClickSnoozeIntervals.getValues();
	}
	
	@Override
	protected void setSnoozeTimes(boolean enabled, List<String> snoozeTimes) {
		// Uses the same key that areSnoozeTimesEnabled reads; the flag and the list are stored
		// separately.
		ApplicationPreferences.putBoolean("enable-one-click-snooze-intervals", enabled);
		ApplicationPreferences.OneClickSnoozeIntervals.setValues(snoozeTimes);
	}
	
	@Override
	protected String getSnoozeTimeLongDescription(String snoozeTime) {
		return ApplicationPreferences.OneClickSnoozeIntervals.getLongDescription(snoozeTime);
	}
	
	@Override
	protected SetSnoozeTimeDialog getSnoozeTimeEditionDialog(String snoozeTime) {
		return ApplicationPreferences.OneClickSnoozeIntervals.getUpdateDialog(this, snoozeTime);
	}
	
	@Override
	protected String getSnoozeTimeEditedValue(SetSnoozeTimeDialog dialog) {
		// Takes the edited value from a dialog created by getSnoozeTimeEditionDialog.
		return ApplicationPreferences.OneClickSnoozeIntervals.getValue(dialog);
	}
}

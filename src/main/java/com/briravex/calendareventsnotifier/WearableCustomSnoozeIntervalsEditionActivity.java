/*
 * Snooze-times editor screen for the wearable. It reuses SnoozeTimesEditionActivity and points
 * each hook at the wearable-uses-custom-snooze-times flag and the
 * ApplicationPreferences.WearableSnoozeTimes list, which WearableNotificationsSender reads when it
 * builds its payload.
 */
package com.briravex.calendareventsnotifier;

import com.briravex.dialogs.SetSnoozeTimeDialog;

import java.util.List;

public class WearableCustomSnoozeIntervalsEditionActivity extends SnoozeTimesEditionActivity {
	@Override
	protected String getEnableSnoozeTimesTitle() {
		return getString(R.string.use_custom_snooze_times);
	}

	@Override
	protected boolean areSnoozeTimesEnabled() {
		return ApplicationPreferences.getBoolean("wearable-uses-custom-snooze-times",ApplicationPreferences.WEARABLE_USES_CUSTOM_SNOOZE_TIMES_DEFAULT);
	}

	@Override
	protected void setSnoozeTimes(boolean useCustom, List<String> values) {
		// The flag and the list are written together. Turning the flag off keeps the stored
		// values, but the sender then does not read them.
		ApplicationPreferences.putBoolean("wearable-uses-custom-snooze-times",useCustom);
		ApplicationPreferences.WearableSnoozeTimes.setValues(values);
	}

	@Override
	protected List<String> getSnoozeTimes() {
		return ApplicationPreferences.WearableSnoozeTimes.getValues();
	}

	@Override
	protected String getSnoozeTimeLongDescription(String snoozeTime) {
		return ApplicationPreferences.WearableSnoozeTimes.getLongDescription(snoozeTime);
	}

	@Override
	protected SetSnoozeTimeDialog getSnoozeTimeEditionDialog(String original) {
		return ApplicationPreferences.WearableSnoozeTimes.getUpdateDialog(this,original);
	}

	@Override
	protected String getSnoozeTimeEditedValue(SetSnoozeTimeDialog dialog) {
		return ApplicationPreferences.WearableSnoozeTimes.getValue(dialog);
	}
}

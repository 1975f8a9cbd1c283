/*
 * Preference screen where each toast type's duration (none, short or long) is stored as an integer
 * through ApplicationPreferences. Each listed preference gets this fragment as its click listener
 * and a summary naming its level. A click opens a list dialog, and accepting it stores the chosen
 * level and refreshes that summary.
 */
package com.briravex.calendareventsnotifier;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.briravex.dialogs.ListSelectionDialog;

public class ToastsPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

	@Override
	public void onCreate(Bundle iSavedInstanceState) {
		super.onCreate(iSavedInstanceState); 
		addPreferencesFromResource(R.xml.toasts_preferences);
		initializePreferences();
	}
	
	private void initializePreferences() {
		// Every key here must exist in toasts_preferences, because findPreference returns null for
		// an unknown key and the loop would then throw.
		String[] prefs = new String[]{
				"on-dismissed-alert", "on-snoozed-alert", "on-silenced-alert", "on-unsilenced-alert", "on-completed-event", "on-uncompleted-event",
				"on-error", "other-toasts"
		};
		for (String pref : prefs) {
			findPreference(pref).setOnPreferenceClickListener(this);
			showToastTypeSummary(pref);
		}
	}
	
	// Stored levels: -1 none, 0 short, 1 long
	private void showToastTypeSummary(String iKey) {
		// A key that was never set counts as 1, which means long.
		int level = ApplicationPreferences.getInteger(iKey, 1);
		findPreference(iKey).setSummary((level == -1) ? getString(R.string.toast_duration_none) : (level == 0) ? getString(R.string.toast_duration_short) : getString(R.string.toast_duration_long));
	}

	@Override
	public boolean onPreferenceClick(final Preference iPreference) {
		// Labels and values line up by index. For example, choosing short stores the string "0",
		// which onClick parses back to the integer 0. The current level preselects its entry.
		ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), iPreference.getTitle().toString(),
				new String[]{getString(R.string.toast_duration_none), getString(R.string.toast_duration_short), getString(R.string.toast_duration_long)},
				new String[]{Integer.toString(-1), Integer.toString(0), Integer.toString(1)},
				Integer.toString(ApplicationPreferences.getInteger(iPreference.getKey(), 1)));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface iDialog, int iWhich) {
				ApplicationPreferences.putInteger(iPreference.getKey(), Integer.parseInt(((ListSelectionDialog) iDialog).getSelected()));
				showToastTypeSummary(iPreference.getKey());
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
		return false;
	}
}

/*
 * Extends a ranged integer selection dialog for choosing a notification volume, adding a
 * use-system-volume option and extra checkboxes. One constructor shows the
 * play-sounds-even-if-silenced option and hides the system profile group. The other shows the
 * profile group and picks which profile boxes are visible by SDK level. Turning the inherited
 * checked state on unchecks and disables the optional boxes, remembering their states in
 * iOptionalCheckboxes; turning it off restores them. Callers read the outcome through
 * getActiveSystemProfiles, playSoundsEvenIfSilenced and dontPlayingSoundsWhileInAirplaneMode.
 */
package com.briravex.calendareventsnotifier;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.briravex.dialogs.RangedIntegerSelectionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VolumeSelectionDialog extends RangedIntegerSelectionDialog {
	
	private CheckBox iSystemProfileNormal;
	private CheckBox iSystemProfilePrioritary;
	private CheckBox iSystemProfileNone;
	private CheckBox iSystemProfileSilentAllExceptAlarms;
	private CheckBox iSystemProfileSilentAll;
	private CheckBox iPlaySoundsEvenIfSilenced;
	private CheckBox iDontPlaySoundsWhileInAirplaneMode;
	/**
	 * Last state of each box that the use-system-volume option disables. It holds the none, the
	 * two silent-profile and the play-sounds boxes, but not normal or prioritary, which stay
	 * editable.
	 */
	private Map<CheckBox, Boolean> iOptionalCheckboxes;

	/**
	 * The map is created before init, because init fills it through initializeOptionalCheckboxes.
	 */
	public VolumeSelectionDialog(Context iContext, String iTitle, boolean iThemized, int iMinValue, int iMaxValue, int iValue, boolean iPlaySoundsEvenIfSilenced, boolean iDontPlayingSoundsWhileInAirplaneMode) {
		super(iContext, iTitle, null, iContext.getString(R.string.use_system_volume_for_notifications), iThemized, true, iMinValue, iMaxValue, iValue, 1);
		iOptionalCheckboxes = new HashMap<CheckBox, Boolean>();
		init(iPlaySoundsEvenIfSilenced, iDontPlayingSoundsWhileInAirplaneMode);
	}

	public VolumeSelectionDialog(Context iContext, String iTitle, boolean iThemized, int iMinValue, int iMaxValue, int iValue, String[] iSystemProfiles, boolean iDontPlayingSoundsWhileInAirplaneMode) {
		super(iContext, iTitle, null, iContext.getString(R.string.use_system_volume_for_notifications), iThemized, true, iMinValue, iMaxValue, iValue, 1);
		iOptionalCheckboxes = new HashMap<CheckBox, Boolean>();
		init(iSystemProfiles, iDontPlayingSoundsWhileInAirplaneMode);
	}

	/**
	 * A null list yields false. iElement must not be null, since equals is called on it.
	 */
	private boolean inList (String[] iList, String iElement) {
		if (iList != null)
			for (String item : iList)
				if (iElement.equals(item)) return true;
		return false;
	}
	
	/**
	 * Profile variant: checks each profile box whose key appears in iSystemProfiles. Below API 23
	 * only normal, prioritary and none are shown; from API 23 on, none is hidden and the two
	 * silent profiles appear. Hidden boxes are still looked up, because
	 * initializeOptionalCheckboxes and getActiveSystemProfiles read every one of them.
	 */
	private void init(String[] iSystemProfiles, boolean iDontPlayingSoundsWhileInAirplaneMode) {
		View focused = getView();
		focused.findViewById(R.id.system_profiles_layout).setVisibility(View.VISIBLE);
		iSystemProfileNormal = (CheckBox) focused.findViewById(R.id.system_profile_normal);
		iSystemProfileNormal.setChecked(inList(iSystemProfiles, "normal"));
		iSystemProfilePrioritary = (CheckBox) focused.findViewById(R.id.system_profile_prioritary);
		iSystemProfilePrioritary.setChecked(inList(iSystemProfiles, "prioritary"));
		if (android.os.Build.VERSION.SDK_INT < 23) {
			iSystemProfileNone = (CheckBox) focused.findViewById(R.id.system_profile_none);
			iSystemProfileNone.setChecked(inList(iSystemProfiles, "none"));
			// Boxes in the optional map start disabled when the inherited checked state is already
			// on.
			iSystemProfileNone.setEnabled(! isChecked());
			iSystemProfileSilentAllExceptAlarms = (CheckBox) focused.findViewById(R.id.system_profile_silent_all_except_alarms);
			iSystemProfileSilentAllExceptAlarms.setVisibility(View.GONE);
			iSystemProfileSilentAll = (CheckBox) focused.findViewById(R.id.system_profile_silent_all);
			iSystemProfileSilentAll.setVisibility(View.GONE);
		} else {
			iSystemProfileNone = (CheckBox) focused.findViewById(R.id.system_profile_none);
			iSystemProfileNone.setVisibility(View.GONE);
			iSystemProfileSilentAllExceptAlarms = (CheckBox) focused.findViewById(R.id.system_profile_silent_all_except_alarms);
			iSystemProfileSilentAllExceptAlarms.setChecked(inList(iSystemProfiles, "only-alarms"));
			iSystemProfileSilentAllExceptAlarms.setEnabled(! isChecked());
			iSystemProfileSilentAll = (CheckBox) focused.findViewById(R.id.system_profile_silent_all);
			iSystemProfileSilentAll.setChecked(inList(iSystemProfiles, "silent-all"));
			iSystemProfileSilentAll.setEnabled(! isChecked());
		}
		// The play-sounds row is hidden, but its box is still fetched, because the optional map
		// and playSoundsEvenIfSilenced need it.
		focused.findViewById(R.id.play_sounds_even_if_silenced_layout).setVisibility(View.GONE);
		iPlaySoundsEvenIfSilenced = (CheckBox) focused.findViewById(R.id.play_sounds_even_if_silenced);
		iDontPlaySoundsWhileInAirplaneMode = (CheckBox) focused.findViewById(R.id.dont_play_sounds_while_in_airplane_mode);
		iDontPlaySoundsWhileInAirplaneMode.setChecked(iDontPlayingSoundsWhileInAirplaneMode);
		// The airplane-mode box is never in the optional map, so it stays editable whatever the
		// volume choice.
		iDontPlaySoundsWhileInAirplaneMode.setEnabled(true);
		initializeOptionalCheckboxes();
	}
	
	/**
	 * Play-sounds variant: hides the profile group but still fetches every profile box for the
	 * same reason, then sets the play-sounds and airplane-mode boxes from the arguments.
	 */
	private void init (boolean iPlaySoundsChecked, boolean iDontPlayingSoundsWhileInAirplaneMode) {
		View focused = getView();
		focused.findViewById(R.id.system_profiles_layout).setVisibility(View.GONE);
		iSystemProfileNormal = (CheckBox) focused.findViewById(R.id.system_profile_normal);
		iSystemProfilePrioritary = (CheckBox) focused.findViewById(R.id.system_profile_prioritary);
		iSystemProfileNone = (CheckBox) focused.findViewById(R.id.system_profile_none);
		iSystemProfileSilentAllExceptAlarms = (CheckBox) focused.findViewById(R.id.system_profile_silent_all_except_alarms);
		iSystemProfileSilentAll = (CheckBox) focused.findViewById(R.id.system_profile_silent_all);
		focused.findViewById(R.id.play_sounds_even_if_silenced_layout).setVisibility(View.VISIBLE);
		iPlaySoundsEvenIfSilenced = (CheckBox) focused.findViewById(R.id.play_sounds_even_if_silenced);
		iPlaySoundsEvenIfSilenced.setChecked(iPlaySoundsChecked);
		iPlaySoundsEvenIfSilenced.setEnabled(! isChecked());
		iDontPlaySoundsWhileInAirplaneMode = (CheckBox) focused.findViewById(R.id.dont_play_sounds_while_in_airplane_mode);
		iDontPlaySoundsWhileInAirplaneMode.setChecked(iDontPlayingSoundsWhileInAirplaneMode);
		iDontPlaySoundsWhileInAirplaneMode.setEnabled(true);
		initializeOptionalCheckboxes();
	}
	
	@Override
	protected int getLayout() {
		return R.layout.volume_selection_dialog;
	}
	
	/**
	 * Records the current states, then applies the inherited checked state once, so the boxes
	 * start out consistent with it.
	 */
	private void initializeOptionalCheckboxes() {
		iOptionalCheckboxes.put(iSystemProfileNone, iSystemProfileNone.isChecked());
		iOptionalCheckboxes.put(iSystemProfileSilentAllExceptAlarms, iSystemProfileSilentAllExceptAlarms.isChecked());
		iOptionalCheckboxes.put(iSystemProfileSilentAll, iSystemProfileSilentAll.isChecked());
		iOptionalCheckboxes.put(iPlaySoundsEvenIfSilenced, iPlaySoundsEvenIfSilenced.isChecked());
		updateOptionalCheckboxes(isChecked());
	}
	
	/**
	 * With iUseSystemVolume true, each box's current state is saved, and the box is unchecked and
	 * disabled. With false, the saved state is restored and the box is enabled. Example: with
	 * silent-all checked, turning the option on stores true and unchecks the box; turning it off
	 * checks it again.
	 */
	private void updateOptionalCheckboxes(boolean iUseSystemVolume) {
		for (CheckBox checkbox : iOptionalCheckboxes.keySet()) {
			if(iUseSystemVolume) iOptionalCheckboxes.put(checkbox, checkbox.isChecked());
			checkbox.setChecked(iOptionalCheckboxes.get(checkbox) && ! iUseSystemVolume);
			checkbox.setEnabled(! iUseSystemVolume);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton iButton, boolean iIsChecked) {
		super.onCheckedChanged(iButton, iIsChecked);
		updateOptionalCheckboxes(iIsChecked);
	}

	/**
	 * Collects the keys of visible profile boxes. An enabled box counts when it is checked; a
	 * disabled box counts by its remembered state, so the selection made before system volume was
	 * turned on is still reported. The order of the list follows HashMap iteration and is not
	 * fixed.
	 */
	public List<String> getActiveSystemProfiles () {
		Map<CheckBox, String> profiles = new HashMap<CheckBox, String>();
		profiles.put(iSystemProfileNormal, "normal");
		profiles.put(iSystemProfilePrioritary, "prioritary");
		profiles.put(iSystemProfileNone, "none");
		profiles.put(iSystemProfileSilentAllExceptAlarms, "only-alarms");
		profiles.put(iSystemProfileSilentAll, "silent-all");
		List<String> result = new ArrayList<String>();
		for (CheckBox checkbox : profiles.keySet()) {
			if (checkbox.getVisibility() == View.VISIBLE) {
				if (checkbox.isEnabled() && checkbox.isChecked()) {
					result.add(profiles.get(checkbox));
				} else if ((! checkbox.isEnabled()) && iOptionalCheckboxes.containsKey(checkbox)) {
					if (iOptionalCheckboxes.get(checkbox)) result.add(profiles.get(checkbox));
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads the box directly, so while the system-volume option has it disabled and unchecked,
	 * this returns false.
	 */
	public boolean playSoundsEvenIfSilenced () {
		return iPlaySoundsEvenIfSilenced.isChecked();
	}
	
	public boolean dontPlayingSoundsWhileInAirplaneMode () {
		return iDontPlaySoundsWhileInAirplaneMode.isChecked();
	}

}

/*
 * Launches the system ringtone picker and turns its result into a stored sound URI string. show()
 * remembers the request code and preference, and the owning activity must forward its
 * onActivityResult here. On RESULT_OK the picked URI, or null, is stored and passed to the
 * preference's change listener.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;

public class RingtoneSelectionDialog {
	private final int iType;
	private final boolean iShowSilent;
	private final boolean iShowDefault;
	private int iRequestCode;
	private Preference iPreference;
	private String iSound;

	public RingtoneSelectionDialog(int type, boolean showSilent, boolean showDefault) {
    	iType = type;
    	iShowSilent = showSilent;
    	iShowDefault = showDefault;
	}
	
	public void show(Activity owner, String existingUri, int requestCode, Preference preference) {
		iPreference = preference;
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, preference.getTitle());
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, iType);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, iShowSilent);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, iShowDefault);
		// A null existing URI is passed as null rather than parsed.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (existingUri == null)?null:Uri.parse(existingUri));
		iRequestCode = requestCode;
		owner.startActivityForResult(intent, iRequestCode);
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (iRequestCode == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				// A null picked URI, as for the silent choice, is stored as null.
				iSound = (uri == null)?null:uri.toString();
				if (iPreference.getOnPreferenceChangeListener() != null) {
	            	iPreference.getOnPreferenceChangeListener().onPreferenceChange(iPreference, iSound);
				}
			}
			// Returns true for its own request code even when cancelled, leaving the stored sound
			// unchanged, so the caller can stop dispatching.
			return true;
		}
		return false;
	}
	
	/**
	 * Null until a pick has been accepted.
	 */
	public String getSound() { return iSound; }
}

/*
 * Backs the debug preference screen: switching debug mode (file logging), sharing the log and
 * settings files, and deleting the log. A debug-mode change first opens SwitchSelectionActivity;
 * its answer comes back through onActivityResult. Turning debug mode on may then ask for storage
 * permission, and onRequestPermissionsResult completes it. Deleting the log may show a
 * confirmation, then may ask for permission, then removes the file. After each change, and on
 * every resume, the summary and the enabled state of the log-dependent preferences are recomputed.
 */
package com.briravex.calendareventsnotifier;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.ApplicationUtilities;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;

import java.io.File;
import java.util.ArrayList;

public class DebugPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
	private static final String DELETE_LOG_FILE_KEY = "delete-log-file";
	private static final String SEND_LOG_FILE_TO_DEVELOPERS_KEY = "send-log-file-to-developers";
	private static final String BYPASS_DELETE_LOG_FILE_CONFIRMATION_DIALOG_KEY = "bypass-delete-log-file-confirmation-dialog";

	/**
	 * Three distinct request codes tell the switch dialog result apart from the two permission
	 * requests.
	 */
	private static final int SHOW_SET_DEBUG_MODE_DIALOG = 105;
	private static final int SET_DEBUG_MODE_ON = 106;
	private static final int DELETE_LOG_FILE = 107;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.debug_preferences);
        initializePreferences();
    }

	@Override
	public void onResume() {
		super.onResume();
		setDebugModeSummary();
		setLogFileDependentPreferencesAvailability();
	}

    private void initializePreferences() {
		findPreference("debug-mode").setOnPreferenceClickListener(this);
		// Disabled only in a debug release that is already logging to file; otherwise the switch
		// can be changed.
		findPreference("debug-mode").setEnabled(!Main.isDebugRelease(getActivity()) || ! LogUtilities.isLoggingToFile());
		findPreference(SEND_LOG_FILE_TO_DEVELOPERS_KEY).setOnPreferenceClickListener(this);
		findPreference(DELETE_LOG_FILE_KEY).setOnPreferenceClickListener(this);
			}

	private void setDebugModeSummary() {
		findPreference("debug-mode").setSummary((LogUtilities.isLoggingToFile()) ? R.string.debug_mode_on : R.string.debug_mode_off);
	}

	private void setLogFileDependentPreferencesAvailability() {
    	boolean available = LogUtilities.getLogFile(getActivity()).exists();
		findPreference(SEND_LOG_FILE_TO_DEVELOPERS_KEY).setEnabled(available);
		// Sending needs only an existing log; deleting also needs a non-debug release.
		findPreference(DELETE_LOG_FILE_KEY).setEnabled((available) && (! Main.isDebugRelease(getActivity())));
	}

	private void deleteLogFileWithPermissions() {
		// The delete result is not checked; availability is recomputed from whether the file still
		// exists.
		LogUtilities.getLogFile(getActivity()).delete();
		setLogFileDependentPreferencesAvailability();
		setDebugModeSummary();
		setLogFileDependentPreferencesAvailability();
	}
	
	private void deleteLogFileOrRequestForPermissions() {
		// Only requests here; the deletion continues in onRequestPermissionsResult under
		// DELETE_LOG_FILE.
		if (! PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			LogUtilities.show(this, "Requesting permission to delete files in storage folder");
			PermissionUtilities.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, DELETE_LOG_FILE);
		} else deleteLogFileWithPermissions();
	}
	
	private void deleteLogFileOrShowConfirmationDialog() {
		// The dialog is skipped once the bypass preference is true; the same key is passed along
		// with the confirm listener.
		if (! ApplicationPreferences.getBoolean(BYPASS_DELETE_LOG_FILE_CONFIRMATION_DIALOG_KEY, false))
			Main.getInstance().showMessageDialog(
					getActivity(), getString(R.string.delete_log_file),
					getString(R.string.delete_log_file_confirmation),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteLogFileOrRequestForPermissions();
						}
					}, BYPASS_DELETE_LOG_FILE_CONFIRMATION_DIALOG_KEY);
			else deleteLogFileOrRequestForPermissions();
	}
	
	private void setDebugModeValueWithPermissions(boolean value) {
		// The preference is stored first, then the log mode is updated and the screen refreshed
		// from the new logging state.
		ApplicationPreferences.putBoolean("debug-mode", value);
		Main.getInstance().updateLogMode();
		setDebugModeSummary();
		setLogFileDependentPreferencesAvailability();
	}
	
	private void setDebugModeValueOrRequestForPermissions(boolean value) {
		// Turning debug mode off never needs permission; turning it on without permission defers
		// to onRequestPermissionsResult, which stores true.
		boolean change = true;
		if ((value) && (! PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
			LogUtilities.show(this, "Requesting permission to create files in storage folder");
			PermissionUtilities.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, SET_DEBUG_MODE_ON);
			change = false;
		}
		if (change) setDebugModeValueWithPermissions(value);
	}
	
    @Override
    public boolean onPreferenceClick(Preference preference) {
		// The switch opens with the stored value preselected; the choice returns under
		// SHOW_SET_DEBUG_MODE_DIALOG.
		if ("debug-mode".equals(preference.getKey()))
        	SwitchSelectionActivity.show(
    			getActivity(), SHOW_SET_DEBUG_MODE_DIALOG,
        		getString(R.string.enable_debug_mode),
        		getString(R.string.debug_mode_description, "info@developer.example"),
        		getString(R.string.yes), getString(R.string.no),
        		ApplicationPreferences.getBoolean("debug-mode", ApplicationPreferences.DEBUG_MODE_DEFAULT));
        else if (SEND_LOG_FILE_TO_DEVELOPERS_KEY.equals(preference.getKey())) {
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@developer.example"});
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_log_file_to_developers_subject));
			intent.setType("application/txt");
			File logFile = LogUtilities.getLogFile(getActivity());
			File settingsFile = ApplicationUtilities.getApplicationSettingsFile(getActivity());
			if (settingsFile != null) {
				// The settings file is shared through a temp copy named after the package; if the
				// temp file or the copy fails, the settings attachment is dropped.
				File tempFile = FileUtilities.createTempFile(getActivity(), String.format("%s.xml", getActivity().getPackageName()), true);
				if ((tempFile == null) || (! FileUtilities.copy(settingsFile, tempFile))) settingsFile = null;
				else settingsFile = tempFile;
			}
			// Only non-null files are attached; with both null the chooser still opens, without
			// EXTRA_STREAM.
			if ((logFile != null) || (settingsFile != null)) {
				ArrayList<Uri> uris = new ArrayList<Uri>();
				if (logFile != null) uris.add(GenericFileProvider.getUriForFile(getActivity(), logFile));
				if (settingsFile != null) uris.add(GenericFileProvider.getUriForFile(getActivity(), settingsFile));
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
			startActivity(Intent.createChooser(intent, getString(R.string.share_with_title)));
        } else if (DELETE_LOG_FILE_KEY.equals(preference.getKey()))
			deleteLogFileOrShowConfirmationDialog();
		// Returning false leaves the click unconsumed for the preference framework.
		return false;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SHOW_SET_DEBUG_MODE_DIALOG)
			setDebugModeValueOrRequestForPermissions(data.getBooleanExtra("checkbox-value", ApplicationPreferences.getBoolean("debug-mode", ApplicationPreferences.DEBUG_MODE_DEFAULT)));
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	if (requestCode == SET_DEBUG_MODE_ON) {
    		// The grant is checked only below SDK 30; from 30 on, debug mode is enabled whatever
    		// the grant result, e.g. SDK 29 denied shows the error, SDK 30 denied proceeds.
    		if ((Build.VERSION.SDK_INT < 30) && (!PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)))
    			ShowMessageDialog.show(getActivity(), getString(R.string.error), getString(R.string.debug_mode_cant_be_enabled_without_access_storage), getString(R.string.accept_button));
			else setDebugModeValueWithPermissions(true);
    	} else if (requestCode == DELETE_LOG_FILE) {
			// Same rule for deletion: below SDK 30 a missing grant shows the error, otherwise the
			// log is deleted.
			if ((Build.VERSION.SDK_INT < 30) && (!PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)))
				ShowMessageDialog.show(getActivity(), getString(R.string.error), getString(R.string.cant_delete_debug_file_without_access_storage), getString(R.string.accept_button));
			else deleteLogFileWithPermissions();
		}
    }
}

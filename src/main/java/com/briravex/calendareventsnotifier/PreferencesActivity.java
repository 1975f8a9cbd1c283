/*
 * Hosts the settings screens in a fragment back stack and picks the calendar fragment or the main
 * fragment from an intent extra. Its menu offers backup, restore and reset of the settings. Backup
 * and restore open the system file chooser; onActivityResult routes the results by request code,
 * turns the URI into a File and passes it to RestoreBackupActivity. Unknown menu items, activity
 * results and permission results go to the top fragment. It also runs promo-code registration: a
 * GET_ACCOUNTS permission request, an account chooser on API 26+, then a RegistrationDialog, with
 * a static flag carrying the terminate choice across these asynchronous steps.
 */
package com.briravex.calendareventsnotifier;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.SystemIntents;
import com.briravex.utilities.UriUtilities;

import java.io.File;

public class PreferencesActivity extends RootActivity {
	
	static public final String EXTRA_SETTINGS_TYPE = "type";
	static public final String EXTRA_SETTINGS_TYPE_CALENDAR_NOTIFICATION_PREFERENCES = "calendar-notification-preferences";
	
	private static final String DISABLE_DISPLAY_OF_BACKUP_ADVERTISEMENT_DIALOG_KEY = "disable-display-of-backup-advertisement-dialog";
	
	private static final int REQUEST_ACCOUNT_PERMISSION = 101;
	private static final int GET_ACCOUNTS = 102;
	private static final int SELECT_BACKUP_DESTINATION_FILE = 115;
	private static final int SELECT_BACKUP_SOURCE_FILE = 116;
	private static final int RESTORE_SETTINGS = 117;
	
	private static final String DEFAULT_FILENAME = "cen-settings.bin";
	
	/**
	 * Static because onPromoCodeEnterRequired is static, and the value must last until the
	 * permission or account-chooser callback re-enters the flow.
	 */
	private static boolean iTerminateAppIfPromoCodeVerificationDialogDismissed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		PreferenceFragment fragment;
		
        if (EXTRA_SETTINGS_TYPE_CALENDAR_NOTIFICATION_PREFERENCES.equals(getIntent().getStringExtra(EXTRA_SETTINGS_TYPE))) {
        	fragment = new CalendarPreferencesFragment(getIntent());
        }else {
        	fragment = new MainPreferencesFragment();
        }
        // Only on a fresh start; on recreation the fragment manager restores the stack, so adding
        // the fragment again would duplicate it.
        if (savedInstanceState == null) {
        	// The class name serves as both tag and back-stack name, so getCurrentFragmentName can
        	// find the top fragment with findFragmentByTag.
        	getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
	}
	
	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(this);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
	}
	
	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}
	
	public String getCurrentFragmentName() {
		// Needs at least one back-stack entry; with none, the index would be -1.
		return getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
	}

	@Override
	synchronized public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.preferences_activity, menu);
		// Returning false hides the whole menu when no file chooser is available.
		return SystemIntents.isFileChooserSupported();
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home goes through onBackPressed, so it pops one fragment or finishes the
				// activity at the last one.
				getActivity().onBackPressed();
				break;
			case R.id.backup_settings:
				onBackupSettingsRequested();
				break;
			case R.id.restore_settings:
				onRestoreSettingsRequested();
				break;
			case R.id.reset_settings:
		    	onResetSettingsRequested();
		    	break;
			default:
				getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onOptionsItemSelected(item);
		}
		return true;
	}
	
	private void onBackupSettingsRequested() {
		// The notice is shown until its key is set; showMessageDialog receives the same key.
		if (! ApplicationPreferences.getBoolean(DISABLE_DISPLAY_OF_BACKUP_ADVERTISEMENT_DIALOG_KEY, false)) {
			Main.getInstance().showMessageDialog(getActivity(), getString(R.string.information), getString(R.string.backup_settings_advertisement), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SystemIntents.saveFileChooser(getActivity(), DEFAULT_FILENAME, true, SELECT_BACKUP_DESTINATION_FILE);
				}
			}, DISABLE_DISPLAY_OF_BACKUP_ADVERTISEMENT_DIALOG_KEY);
		} else {
			SystemIntents.saveFileChooser(getActivity(), DEFAULT_FILENAME, true, SELECT_BACKUP_DESTINATION_FILE);
		}
	}
	
	private void onBackupFileDestinationAlreadyExists(final Uri uri, final File file) {
		ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.overwrite_file_confirmation));
		dialog.setTitle(R.string.warning);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RestoreBackupActivity.backup(getActivity(), uri, file);
			}
		});
		// "No" reopens the chooser so another destination can be picked; the neutral button just
		// closes the dialog.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SystemIntents.saveFileChooser(getActivity(), DEFAULT_FILENAME, true, SELECT_BACKUP_DESTINATION_FILE);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, (CharSequence) getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	private void onBackupFileDestinationSelected(final Uri uri, final File file) {
		// An existing non-empty file needs confirmation first; a missing or empty file is written
		// at once.
		if ((file.exists()) && (file.length() > 0)) {
			onBackupFileDestinationAlreadyExists(uri, file);
		} else {
			RestoreBackupActivity.backup(getActivity(), uri, file);
		}
	}
	
	private void onBackupFileDestinationSelected(Intent data) {
		Uri uri = data.getData();
		LogUtilities.show(this, String.format("Selected backup destination file: %s", uri == null ? null : uri.toString()));
		// A null URI, or one that cannot be turned into a File, only shows an error toast.
		if (uri == null) {
			Main.showToast(getActivity(), R.string.cant_access_to_the_selected_file, "on-error");
		} else {
			File file = UriUtilities.getFile(getActivity(), uri);
			if (file == null) {
				Main.showToast(getActivity(), R.string.cant_access_to_the_selected_file, "on-error");
			} else {
				onBackupFileDestinationSelected(uri, file);
			}
		}
	}
	
	private void onRestoreSettingsRequested() {
		// Restoring is a paid feature; backup has no such check.
		if (! Main.getInstance().hasPayedFor()) {
			Main.getInstance().showPremiumFeatureDialog(getActivity());
		} else {
			SystemIntents.openFileChooser(getActivity(), DEFAULT_FILENAME, true, SELECT_BACKUP_SOURCE_FILE);
		}
	}
	
	private void onResetSettingsRequested() {
    	Main.getInstance().showMessageDialog(getActivity(), getString(R.string.warning),
    			getString(R.string.reset_settings_advertisement), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApplicationPreferences.PersistentSettingsOperations.restore(null);
						// Recreates the activity so the screens show the reset values.
						recreate();
					}
        });
    }
	
	@Override
	public void onBackPressed(){
		// Popping the only entry would leave the container empty, so the activity finishes
		// instead.
		if (getFragmentManager().getBackStackEntryCount() == 1) {
			finish();
		} else {
			getFragmentManager().popBackStack();
		}
	}
	
	private void onBackupFileSourceSelected(Intent data) {
		Uri uri = data.getData();
		LogUtilities.show(this, String.format("Selected backup source file: %s", uri == null ? null : uri.toString()));
		if (uri == null) {
			Main.showToast(getActivity(), R.string.cant_access_to_the_selected_file, "on-error");
		} else {
			File file = UriUtilities.getFile(getActivity(), uri);
			if (file == null) {
				Main.showToast(getActivity(), R.string.cant_access_to_the_selected_file, "on-error");
			} else {
				// Uses RESTORE_SETTINGS as the request code; an OK result later closes this
				// activity.
				RestoreBackupActivity.restore(getActivity(), uri, file, RESTORE_SETTINGS);
			}
		}
	}
	
	public void buyProVersion() {
		Main.getInstance().buyProVersion(this);
	}
	
	private void getAccounts() {
		// On API 26+, the user picks a Google account through the system chooser, and the result
		// comes back as GET_ACCOUNTS. Earlier versions go straight back into the registration
		// flow.
		if (Build.VERSION.SDK_INT >= 26) {
			startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null), GET_ACCOUNTS);
		} else {
			onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Granted account permission resumes registration. Any other result, including a denied
		// account permission, goes to the top fragment on API 23+.
		if ((requestCode == REQUEST_ACCOUNT_PERMISSION) && (PermissionUtilities.permissionGranted(this, Manifest.permission.GET_ACCOUNTS))) {
			getAccounts();
		} else if (Build.VERSION.SDK_INT >= 23) {
			getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A chosen account resumes registration. Results that are not OK are ignored for every
		// request code.
		if ((requestCode == GET_ACCOUNTS) && (resultCode == RESULT_OK)) {
			onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
		} else if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_BACKUP_DESTINATION_FILE) {
				onBackupFileDestinationSelected(data);
			} else if (requestCode == SELECT_BACKUP_SOURCE_FILE) {
				onBackupFileSourceSelected(data);
			} else if (requestCode == RESTORE_SETTINGS) {
				finish();
			} else {
				getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	/**
	 * Example on API 26 without the permission: the permission is requested and the method
	 * returns. Once granted, getAccounts opens the chooser. An OK result calls this method again
	 * with the stored flag; with the permission held and accounts found, the dialog appears. If no
	 * accounts are found, the chooser opens instead of the dialog.
	 */
	public static void onPromoCodeEnterRequired(final Activity activity, boolean terminateAppIfPromoCodeVerificationDialogDismissed) {
		boolean showDialog = true;
		// Stored so that the resumed calls from the permission and chooser callbacks reuse the
		// caller's choice.
		iTerminateAppIfPromoCodeVerificationDialogDismissed = terminateAppIfPromoCodeVerificationDialogDismissed;
		if (! PermissionUtilities.permissionGranted(activity, Manifest.permission.GET_ACCOUNTS)) {
			PermissionUtilities.requestPermission(activity, Manifest.permission.GET_ACCOUNTS, REQUEST_ACCOUNT_PERMISSION);
			showDialog = false;
		} else if ((Build.VERSION.SDK_INT >= 26) && (activity instanceof PreferencesActivity)) {
			Main.getInstance().clearRegistrationData();
			String[] availableAccounts = Main.getInstance().getRegistrationAvailableAccounts();
			if ((availableAccounts == null) || (availableAccounts.length == 0)) {
				showDialog = false;
				((PreferencesActivity) activity).getAccounts();
			}
		}
		if (showDialog) {
			RegistrationDialog dialog = new RegistrationDialog(activity);
			dialog.setTitle(R.string.registration);
			if (terminateAppIfPromoCodeVerificationDialogDismissed) {
				// When dismissing must end the app, the dialog cannot be cancelled, so only its
				// buttons close it.
				dialog.setCancelable(false);
			}
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RegistrationDialog registrationDialog = (RegistrationDialog) dialog;
					// Account and key are stored before isRegistrationKeyValid is asked. Only a
					// valid key dismisses the dialog and recreates the preferences screen.
					ApplicationPreferences.putString("pro-account", registrationDialog.getAccount());
					ApplicationPreferences.putString("pro-key", registrationDialog.getKey());
					boolean key_is_valid = Main.getInstance().isRegistrationKeyValid();
					Toast.makeText(activity, key_is_valid ? R.string.registration_key_is_valid : R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
					if (key_is_valid) {
						dialog.dismiss();
						if (activity instanceof PreferencesActivity) activity.recreate();
					}
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reads the static field rather than the parameter, so a later call to this
					// method decides what happens here.
					if (iTerminateAppIfPromoCodeVerificationDialogDismissed) activity.finish();
				}
			});
			dialog.show();
		}
	}
}

package com.briravex.calendareventsnotifier;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NotificationApi;
import com.briravex.utilities.PermissionUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The application: it sets up the settings, the log, the notification channels and the billing
 * observer, and holds what every screen asks of the app as a whole (permissions, the paid state,
 * dialogs and toasts).
 */
public class Main extends Application {
	private static final int REQUEST_PERMISSIONS = 1001;
	private static final String[] CALENDAR_PERMISSIONS = { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR };
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private static Main iInstance = null;

	private InAppPurchaseObserver iInAppPurchaseObserver;
	private String[] iRegistrationAccounts = null;
	private boolean iTerminated = false;

	public static Main getInstance() {
		return iInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		iInstance = this;
		ApplicationPreferences.initialize(this);
		updateLogMode();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(NotificationApi.createNotificationChannel("background-processes", getString(R.string.background_service_notification_channel), NotificationManager.IMPORTANCE_MIN));
			// The alerts' sound and vibration are played by MediaPlayerService, so the channel
			// itself stays silent.
			NotificationChannel alerts = NotificationApi.createNotificationChannel(ScheduleAlarmsService.ALERTS_NOTIFICATION_CHANNEL, getString(R.string.alerts_notification_channel), NotificationManager.IMPORTANCE_HIGH);
			alerts.setSound(null, null);
			alerts.enableVibration(false);
			manager.createNotificationChannel(alerts);
		}
		iInAppPurchaseObserver = new InAppPurchaseObserver(this);
	}

	private static boolean granted(Context context, String[] permissions) {
		for (String permission : permissions) if (! PermissionUtilities.permissionGranted(context, permission)) return false;
		return true;
	}

	/**
	 * True when the main screen may load: the calendar may be read. Otherwise the permissions are
	 * asked for, and the answer comes back through onRequestPermissionsResult.
	 */
	public boolean checkRunnable(Activity activity) {
		AdsUtilities.showCookiesConsentDialogIfNeeded(activity);
		if (granted(activity, CALENDAR_PERMISSIONS)) return true;
		List<String> permissions = new ArrayList<String>(Arrays.asList(CALENDAR_PERMISSIONS));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions.add(Manifest.permission.POST_NOTIFICATIONS);
		ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), REQUEST_PERMISSIONS);
		return false;
	}

	/** True when the answer grants what checkRunnable asked for. */
	public boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		return (requestCode == REQUEST_PERMISSIONS) && granted(activity, CALENDAR_PERMISSIONS);
	}

	public boolean hasPayedFor() {
		return iInAppPurchaseObserver.hasPayedFor();
	}

	public boolean canUseProFeatures() {
		return hasPayedFor() || isRegistrationKeyValid();
	}

	public boolean canBuyProVersion() {
		return iInAppPurchaseObserver.isBillingSupported();
	}

	public boolean buyProVersion(Activity activity) {
		return iInAppPurchaseObserver.buyProVersion(activity);
	}

	public boolean isShowingAds() {
		return ! canUseProFeatures();
	}

	private void showPremiumFeatureDialog(Activity activity, String message, DialogInterface.OnDismissListener listener) {
		final Activity owner = activity;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppThemeDialog).setTitle(R.string.pro).setMessage(message)
				.setNegativeButton(R.string.cancel_button, null).setOnDismissListener(listener);
		if (canBuyProVersion()) builder.setPositiveButton(R.string.buy_pro_version, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				buyProVersion(owner);
			}
		});
		builder.show();
	}

	public void showPremiumFeatureDialog(Activity activity, String message) {
		showPremiumFeatureDialog(activity, message, null);
	}

	public void showPremiumFeatureDialog(Activity activity, DialogInterface.OnDismissListener listener) {
		showPremiumFeatureDialog(activity, activity.getString(R.string.premium_feature), listener);
	}

	public void showPremiumFeatureDialog(Activity activity) {
		showPremiumFeatureDialog(activity, activity.getString(R.string.premium_feature), null);
	}

	/**
	 * With a listener, a confirmation with Accept and Cancel; without one, an information. With a
	 * key, a "don't show again" box whose choice is stored under it.
	 */
	public void showMessageDialog(Activity activity, String title, String message, DialogInterface.OnClickListener onAccept, final String dontShowAgainKey) {
		final ShowMessageDialog dialog = new ShowMessageDialog(activity, message, dontShowAgainKey != null, false, false);
		dialog.setTitle(title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), onAccept);
		if (onAccept != null) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		if (dontShowAgainKey != null) dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (dialog.isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(dontShowAgainKey, true);
			}
		});
		dialog.show();
	}

	public void showMessageDialog(Activity activity, String title, String message, DialogInterface.OnClickListener onAccept) {
		showMessageDialog(activity, title, message, onAccept, null);
	}

	/** The toast's length comes from the setting for its type: -1 none, 0 short, 1 long. */
	public static void showToast(Context context, String text, String toastType, boolean invertedLayout) {
		int duration = ApplicationPreferences.getInteger(toastType, ApplicationPreferences.DEFAULT_TOAST_DURATION);
		if (duration < 0) return;
		Toast toast = Toast.makeText(context, text, (duration == 0) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		// The inverted alert screen has its buttons at the bottom, so the toast goes to the top.
		if (invertedLayout) toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	public static void showToast(Context context, int resourceId, String toastType, boolean invertedLayout) {
		showToast(context, context.getString(resourceId), toastType, invertedLayout);
	}

	public static void showToast(Context context, String text, String toastType) {
		showToast(context, text, toastType, false);
	}

	public static void showToast(Context context, int resourceId, String toastType) {
		showToast(context, context.getString(resourceId), toastType, false);
	}

	public static boolean isDebugRelease(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** Account names that a registration can be made for; null when they can't be read. */
	public String[] getRegistrationAvailableAccounts() {
		if ((iRegistrationAccounts == null) && PermissionUtilities.permissionGranted(this, Manifest.permission.GET_ACCOUNTS)) {
			Account[] accounts = AccountManager.get(this).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
			iRegistrationAccounts = new String[accounts.length];
			for (int i = 0; i < accounts.length; i++) iRegistrationAccounts[i] = accounts[i].name;
		}
		return iRegistrationAccounts;
	}

	/** Forgets the accounts read before, so the next call reads them again. */
	public void clearRegistrationData() {
		iRegistrationAccounts = null;
	}

	/** The app holds no rule that a registration key could be checked against, so none is valid. */
	public boolean isRegistrationKeyValid() {
		return false;
	}

	public void terminate() {
		iTerminated = true;
	}

	public boolean terminated() {
		return iTerminated;
	}

	/** The asset for the device's language when there is one (name-xx.ext), else the default one. */
	public String getLocalizedAsset(String name, String extension) {
		String localized = String.format("%s-%s.%s", name, Locale.getDefault().getLanguage(), extension);
		try {
			if (Arrays.asList(getAssets().list("")).contains(localized)) return localized;
		} catch (IOException e) {
			LogUtilities.show(this, e);
		}
		return String.format("%s.%s", name, extension);
	}

	public void updateLogMode() {
		boolean debug = ApplicationPreferences.getBoolean(ApplicationPreferences.DEBUG_MODE_KEY, ApplicationPreferences.DEBUG_MODE_DEFAULT);
		LogUtilities.initialize(this, (debug || isDebugRelease(this)) ? LogUtilities.DEBUG_ALL : LogUtilities.DEBUG_ERRORS, debug);
	}

	/** After a restore or a reset the log mode and the alarms follow the new settings. */
	public void onSettingsRestored() {
		updateLogMode();
		CalendarChangedReceiver.onCalendarChanged(this);
	}

	/** An alarm whose observer is gone (the process was started again) goes back to the service that set it. */
	public static void onNotNotifiedAlarm(Context context, String action, long now) {
		if (ScheduleAlarmsService.ACTION_RECEIVE_CALENDAR_ALARMS.equals(action)) ScheduleAlarmsService.receiveCalendarAlarms(context, now);
		else if (SettingsThatDependsOfActiveEventsService.ACTION_SET_GLOBAL_SETTINGS.equals(action)) SettingsThatDependsOfActiveEventsService.setGlobalSettings(context);
	}
}

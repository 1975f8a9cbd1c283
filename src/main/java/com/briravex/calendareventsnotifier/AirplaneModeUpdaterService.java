/*
 * Toggles airplane mode through a root shell, run as a short-lived foreground service. The static
 * setAirplaneMode(Context, boolean) stops any running instance and starts the service only when
 * the current state differs from the requested one. onStartCommand checks again and either stops
 * at once or asks for root. Once root is granted, a worker thread writes the global setting and
 * sends a broadcast tagged with the package name, then stops the service. onAirplaneModeChanged
 * stores whether the latest change carried that tag, and isLastAirplaneModeChangeDoneFromThisApp
 * reads it back.
 */
package com.briravex.calendareventsnotifier;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.ShellProcess.RootShellProcessConnectorTask;

import java.util.ArrayList;
import java.util.List;

public class AirplaneModeUpdaterService extends Service implements RootShellProcessConnectorTask.OnRootPermissionsListener {
	/**
	 * Serves as both the foreground notification id and the request code of its PendingIntent.
	 */
	private static final int BACKGROUND_SERVICE_NOTIFICATION_ID = 101;

	private static final String ACTION_SET_AIRPLANE_MODE = AirplaneModeUpdaterService.class.getName() + ".SET_AIRPLANE_MODE";
	private static final String EXTRA_ACTIVE = "active";
	private static final String EXTRA_STATE = "state";
	private static final String EXTRA_TAG = "tag";

	private static final String LAST_AIRPLANE_MODE_CHANGE_WAS_DONE_FROM_THIS_APP_KEY = "last-airplane-mode-change-was-done-from-this-app";

    private ShellProcess iShellProcess;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// On API 34 and above an explicit foreground service type is passed. Below O no foreground
		// start is done, which matches the plain startService path in the static setAirplaneMode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(BACKGROUND_SERVICE_NOTIFICATION_ID, getBackgroundProcessNotification(), 2048);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(BACKGROUND_SERVICE_NOTIFICATION_ID, getBackgroundProcessNotification());
		// Each service instance creates one root-required shell, and onDestroy releases it.
		iShellProcess = new ShellProcess(this, ShellProcess.RootMode.ROOT_REQUIRED);
		LogUtilities.show(this, "Class created");
	}

	@Override
	public void onDestroy() {
		// onCreate always assigns the shell, so it is non-null here.
		iShellProcess.disconnect();
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}
	
	private Notification getBackgroundProcessNotification() {
        // Builds a minimum-priority notification on the "background-processes" channel; tapping it
        // opens MainActivity.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "background-processes");
        builder.setContentText(getString(R.string.background_service_notification_channel));
        builder.setSmallIcon(R.drawable.ic_stat_icon_background);
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setContentIntent(PendingIntent.getActivity(this, BACKGROUND_SERVICE_NOTIFICATION_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        return builder.build();
	}

	@Override
	@SuppressWarnings("deprecation")
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, so the service stops at once.
		String action = (intent == null ? null : intent.getAction());
		boolean stopService = true;
		LogUtilities.show(this, String.format("Received event '%s'", action));
		if (ACTION_SET_AIRPLANE_MODE.equals(action)) {
			// The state is checked again because it may have changed since the request. The XOR is
			// true only when the states differ: current true and requested false means a change,
			// while both true means stop.
			boolean isActive = AirplaneModeChangedReceiver.isAirplaneModeActive(this);
			boolean newValue = intent.getBooleanExtra(EXTRA_ACTIVE, false);
			if (isActive ^ newValue) {
				requestForRootPermissionsOrSetAirplaneMode(newValue);
				// The service stays alive until setAirplaneMode or onRootPermissionsDenied calls
				// stopSelf.
				stopService = false;
			}
		}
		if (stopService) stopSelf();
		return START_NOT_STICKY;
	}

	private void setAirplaneMode(boolean value) {
		// If the shell is not connected or has no executor, no command runs, but the service still
		// stops below.
		if (iShellProcess.isConnected()) {
			ShellProcess.ShellProcessExecutor executor = iShellProcess.getShellProcessExecutor();
			if (executor != null) {
				List<String> commands = new ArrayList<String>();
				// For value true this gives "settings put global airplane_mode_on 1", followed by
				// a broadcast with state true and this package as tag. onAirplaneModeChanged uses
				// that tag to tell this app's changes from others.
				commands.add(String.format("settings put global airplane_mode_on %d", (value ? 1 : 0)));
				commands.add(String.format("am broadcast -a android.intent.action.AIRPLANE_MODE --ez %s %s --es %s \"%s\"", EXTRA_STATE, (value ? "true" : "false"), EXTRA_TAG, getPackageName()));
				LogUtilities.show(this, String.format("Starting set airplane mode %s commands execution", (value ? "on" : "off")));
				executor.execute(commands);
				LogUtilities.show(this, "Airplane commands has been executed");
			}
		}
		// Runs on the worker thread and ends the service whether or not the commands ran.
		stopSelf();
	}

	private void requestForRootPermissionsOrSetAirplaneMode(boolean value) {
		// An already connected shell skips the root request.
		if (iShellProcess.isConnected()) {
			onRootPermissionsGranted(iShellProcess, value);
		} else {
			// The requested value rides along as an opaque parameter and comes back as param in
			// onRootPermissionsGranted.
			RootShellProcessConnectorTask.start(iShellProcess, this, value);
		}
	}
	
	@Override
	public void onRootPermissionsGranted(ShellProcess process, Object param) {
		LogUtilities.show(this, "Root privileges acquired");
		// The cast relies on param being the Boolean from
		// requestForRootPermissionsOrSetAirplaneMode. The commands run on a new thread, not on the
		// callback's thread.
		new SetAirplaneModeThread((Boolean) param).start();
	}

	@Override
	public void onRootPermissionsDenied() {
		LogUtilities.show(this, "Can't got root privileges");
		stopSelf();
	}

	private class SetAirplaneModeThread extends Thread {
		private final boolean iActive;
		
		SetAirplaneModeThread(boolean active) { iActive = active; }
		
		@Override
		public void run() {
			setAirplaneMode(iActive);
		}
	}
	
	public static void setAirplaneMode(Context ctx, boolean active) {
		// Stops any instance still running from an earlier request before deciding whether to
		// start a new one.
		ctx.stopService(new Intent(ctx, AirplaneModeUpdaterService.class));
		// Nothing starts when the device is already in the requested state.
		if (AirplaneModeChangedReceiver.isAirplaneModeActive(ctx) ^ active) {
			Intent intent = new Intent(ctx, AirplaneModeUpdaterService.class).setAction(ACTION_SET_AIRPLANE_MODE).putExtra(EXTRA_ACTIVE, active);
			// From O on, a foreground start is used, and onCreate answers it with startForeground.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ctx.startService(intent);
			else ctx.startForegroundService(intent);
		}
	}

	public static void onAirplaneModeChanged(Context ctx, Intent intent) {
		// Stores true only when the broadcast's tag equals this package name. Any other change,
		// including one with no tag, stores false.
		ApplicationPreferences.putBoolean(LAST_AIRPLANE_MODE_CHANGE_WAS_DONE_FROM_THIS_APP_KEY, ctx.getPackageName().equals(intent.getStringExtra(EXTRA_TAG)));
	}

	public static boolean isLastAirplaneModeChangeDoneFromThisApp(Context ctx) {
		// Returns false until the first change has been recorded.
		return ApplicationPreferences.getBoolean(LAST_AIRPLANE_MODE_CHANGE_WAS_DONE_FROM_THIS_APP_KEY, false);
	}
}

/*
 * Tracks the device's interruption filter and changes it on request, running as a notification
 * listener service. Callers use the static setInterruptFilter, which sends a broadcast. The inner
 * receiver, created and enabled in onCreate, passes that broadcast to the private synchronized
 * setInterruptFilter, which asks the system for the new filter and then re-reads it. That method
 * and onInterruptionFilterChanged share the cached filter and a changed flag, and VolumeUtilities
 * reads the cached filter through onCurrentInterruptFilterRequired. Static helpers check whether
 * this listener is enabled in secure settings and start or stop the service to match.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ServiceUtilities;
import com.briravex.utilities.VolumeUtilities;

@SuppressWarnings("deprecation")
public class NotificationsListenerServiceLollipop extends NotificationListenerService implements VolumeUtilities.OnInterruptFilterRequiredListener {
	private static final String ACTION_SET_INTERRUPT_FILTER = NotificationsListenerServiceLollipop.class.getName() + ".SET_INTERRUPT_FILTER";
	private static final String EXTRA_REQUESTED_INTERRUPT_FILTER = "requested-interrupt-filter";
	private static final String EXTRA_REQUIRE_UNCHANGED_SINCE_LAST_ASSIGNMENT = "require-unchanged-since-last-assignment";

	/**
	 * Last known interruption filter. It is read at creation and on connection, updated by system
	 * change callbacks, and re-read after each request.
	 */
	private int iCurrentInterruptFilter;
	/**
	 * Set when the system reports a filter other than the cached one, or when a request did not
	 * take effect. A guarded request is refused while this is true, and the flag clears when a
	 * request finds the filter already at the wanted value.
	 */
	private boolean iCurrentInterruptFilterChanged;
	private NotificationsListenerServiceBroadcastReceiver iReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		iCurrentInterruptFilter = getCurrentInterruptionFilter();
		iCurrentInterruptFilterChanged  = false;
		// Lets VolumeUtilities query the cached filter; onDestroy removes this registration.
		VolumeUtilities.setInterruptFilterRequiredListener(this);
		iReceiver = new NotificationsListenerServiceBroadcastReceiver(this);
		// The receiver listens only for ACTION_SET_INTERRUPT_FILTER.
		iReceiver.enable();
		LogUtilities.show(this, "Class created");
	}

	@Override
	public void onDestroy() {
		// Unregisters before super.onDestroy so that no request or query reaches a service being
		// torn down.
		VolumeUtilities.unsetInterruptFilterRequiredListener(this);
		iReceiver.disable();
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}

	@Override
	public void onListenerConnected() {
		super.onListenerConnected();
		LogUtilities.show(this, "Service is connected");
		// Refreshes the cache once the system has bound the listener.
		iCurrentInterruptFilter = getCurrentInterruptionFilter();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// Unused
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		// Unused
	}

	@Override
	public int onCurrentInterruptFilterRequired() {
		return iCurrentInterruptFilter;
	}

	@Override
	synchronized public void onInterruptionFilterChanged(int interruptionFilter) {
		LogUtilities.show(this, String.format("Current profile has been changed to %d", interruptionFilter));
		if (iCurrentInterruptFilter != interruptionFilter) {
			iCurrentInterruptFilterChanged = true;
			iCurrentInterruptFilter = interruptionFilter;
		}
	}

	/**
	 * Example: the cache holds ALL and a caller asks for NONE with the guard set. If the flag is
	 * true, the request is only logged. If the flag is false, NONE is requested and the filter
	 * re-read; the flag ends false if the system now reports NONE and true if it does not.
	 */
	synchronized private void setInterruptFilter(int interruptFilterNumber, boolean updateOnlyIfCurrentValueHasNotChanged) {
		if ((iCurrentInterruptFilterChanged) && (updateOnlyIfCurrentValueHasNotChanged)) {
			LogUtilities.show(this, String.format("Can't set interrupt filter to %d due has changed since last assignment", interruptFilterNumber));
		} else if (iCurrentInterruptFilter != interruptFilterNumber) {
			LogUtilities.show(this, String.format("Trying to update active interrupt filter from %d to %d", iCurrentInterruptFilter, interruptFilterNumber));
			requestInterruptionFilter(interruptFilterNumber);
			// Re-reads instead of assuming success, because the system may not apply the requested
			// value.
			iCurrentInterruptFilter = getCurrentInterruptionFilter();
			iCurrentInterruptFilterChanged = iCurrentInterruptFilter != interruptFilterNumber;
			LogUtilities.show(this, String.format("Active interrupt filter is %d", iCurrentInterruptFilter));
		} else {
			LogUtilities.show(this, String.format("Trying to activate %d interrupt filter, but is already active", interruptFilterNumber));
			// The filter already matches, so the flag is cleared and later guarded requests are
			// allowed again.
			iCurrentInterruptFilterChanged = false;
		}
	}

	private class NotificationsListenerServiceBroadcastReceiver extends EnhancedBroadcastReceiver {

		public NotificationsListenerServiceBroadcastReceiver(Context context) {
			super(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			if (ACTION_SET_INTERRUPT_FILTER.equals(action)) {
				// A missing filter extra defaults to INTERRUPTION_FILTER_ALL, and a missing guard
				// extra defaults to false.
				setInterruptFilter(intent.getIntExtra(EXTRA_REQUESTED_INTERRUPT_FILTER, NotificationListenerService.INTERRUPTION_FILTER_ALL), 
						intent.getBooleanExtra(EXTRA_REQUIRE_UNCHANGED_SINCE_LAST_ASSIGNMENT, false));
			}
		}

		public void enable() {
			enable(new String[] {ACTION_SET_INTERRUPT_FILTER});
		}
	}

	/**
	 * Looks for "package/class" among the colon-separated component names in the enabled-listeners
	 * setting. A null setting or any exception yields false.
	 */
	static public boolean hasPermissions(Context context) {
		try {
			String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
			if (listeners != null) return (ListUtilities.indexOf(listeners.split(":"), String.format("%s/%s", context.getPackageName(), NotificationsListenerServiceLollipop.class.getName()), -1) != -1);
		} catch (Exception exception) {
			LogUtilities.show(NotificationsListenerService.class, exception);
		}
		return false;
	}
	
	static public void startAuthActivity(Activity activity, int requestCode) {
		VolumeUtilities.showNotificationListenerSettingsActivity(activity, requestCode);
	}
	
	static public boolean isRunning(Context context) {
		return ServiceUtilities.isRunning(context, NotificationsListenerServiceLollipop.class);
	}
	
	/**
	 * Stops the service when the listener is not enabled, and starts it only when it is enabled
	 * but not yet running. If it is enabled and already running, nothing is done.
	 */
	static public void setServiceState(Context context) {
		Intent intent = new Intent(context, NotificationsListenerServiceLollipop.class);
		if (! hasPermissions(context)) context.stopService(intent);
		else if (! isRunning(context)) context.startService(intent);
	}

	/**
	 * The request is delivered asynchronously by broadcast. It is handled only while the service's
	 * receiver is enabled, which is between onCreate and onDestroy.
	 */
	static public void setInterruptFilter(Context context, int interruptFilterNumber, boolean updateOnlyIfCurrentValueHasNotChanged) {
		context.sendBroadcast(new Intent(ACTION_SET_INTERRUPT_FILTER).putExtra(EXTRA_REQUESTED_INTERRUPT_FILTER, interruptFilterNumber)
				.putExtra(EXTRA_REQUIRE_UNCHANGED_SINCE_LAST_ASSIGNMENT, updateOnlyIfCurrentValueHasNotChanged));
	}
}

/*
 * Static facade over NotificationsListenerServiceLollipop. Each method forwards its call when
 * isNotificationsListenerServiceLollipopSupported reports support, and otherwise returns false or
 * does nothing.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.content.Context;

public class NotificationsListenerService {
	/**
	 * Returns a constant true, so each wrapper below forwards to the Lollipop implementation.
	 */
	public static boolean isNotificationsListenerServiceLollipopSupported() {
		return true;
	}

	public static boolean hasPermissions(Context context) {
		if (isNotificationsListenerServiceLollipopSupported()) {
			return NotificationsListenerServiceLollipop.hasPermissions(context);
		} else {
			return false;
		}
	}

	public static void startAuthActivity(Activity activity, int requestCode) {
		if (isNotificationsListenerServiceLollipopSupported())
			NotificationsListenerServiceLollipop.startAuthActivity(activity, requestCode);
	}

	public static boolean isRunning(Context context) {
		if (isNotificationsListenerServiceLollipopSupported()) {
			return NotificationsListenerServiceLollipop.isRunning(context);
		} else {
			return false;
		}
	}

	public static void setServiceState(Context context) {
		if (isNotificationsListenerServiceLollipopSupported()) {
			NotificationsListenerServiceLollipop.setServiceState(context);
		}
	}

	/**
	 * A boot and a package update both just reapply the service state.
	 */
	public static void onBootCompleted(Context context) {
		setServiceState(context);
	}

	public static void onPackageUpdated(Context context) {
		setServiceState(context);
	}

	public static void setInterruptFilter(Context context, int filter, boolean force) {
		if (isNotificationsListenerServiceLollipopSupported()) {
			NotificationsListenerServiceLollipop.setInterruptFilter(context, filter, force);
		}
	}

	/**
	 * Defaults force to false.
	 */
	public static void setInterruptFilter(Context context, int filter) {
		setInterruptFilter(context, filter, false);
	}

	public static boolean isSupported() {
		return isNotificationsListenerServiceLollipopSupported();
	}

}

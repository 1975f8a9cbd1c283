/*
 * Keeps whether the phone is idle in a private preferences file. Each phone-state broadcast writes
 * the value, and isPhoneIdle and inCall read it. Boot and shutdown remove the stored value so that
 * call state from before a restart is not kept.
 */
package com.briravex.calendareventsnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.briravex.utilities.LogUtilities;

public class PhoneCallStateChangedReceiver extends BroadcastReceiver {
	private static final String PREFERENCES_FILENAME = "phone-state";
	private static final String PHONE_IDLE_KEY = "phone-idle";
	
	static private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_FILENAME ,  Context.MODE_PRIVATE);
	}
	
	@Override
	synchronized public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event '%s'", action));
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			// Any state other than IDLE, including a missing extra, stores false.
			getPreferences(context).edit().putBoolean(PHONE_IDLE_KEY, 
					TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)).commit();
		}
	}
	
	static public void onBootCompleted(Context context) {
		// With the key removed, isPhoneIdle falls back to its default of true.
		getPreferences(context).edit().remove(PHONE_IDLE_KEY).commit();
	}
	
	static public void onShutdownStarted(Context context) {
		getPreferences(context).edit().remove(PHONE_IDLE_KEY).commit();
	}
	
	/**
	 * Does nothing; the stored state needs no change after an update.
	 */
	static public void onPackageUpdated(Context context) {
	}
	
	static public boolean isPhoneIdle(Context context) {
		// Defaults to idle when no state has been recorded.
		return getPreferences(context).getBoolean(PHONE_IDLE_KEY, true);
	}
	
	static public boolean inCall(Context context) {
		return ! isPhoneIdle(context);
	}
}

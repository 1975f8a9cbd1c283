/*
 * Tracks airplane mode in a static cache. Each airplane-mode broadcast stores the state it carries
 * and is forwarded to AirplaneModeUpdaterService. isAirplaneModeActive returns the cached value
 * and reads the global system setting only if no broadcast or earlier call has filled the cache
 * yet.
 */
package com.briravex.calendareventsnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.briravex.utilities.LogUtilities;

public class AirplaneModeChangedReceiver extends BroadcastReceiver {
	private static final String EXTRA_STATE = "state";
	
	/**
	 * Shared by every receiver instance and caller; iAirplaneModeUpdated marks whether
	 * iAirplaneModeActive holds a known value.
	 */
	private static boolean iAirplaneModeUpdated = false;
	private static boolean iAirplaneModeActive = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
   		String action = intent.getAction();
  		LogUtilities.show(this, String.format("Received event '%s'", action));
  		if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
    		iAirplaneModeUpdated = true;
    		// A broadcast without the state extra is treated as airplane mode off.
    		iAirplaneModeActive = intent.getBooleanExtra(EXTRA_STATE,  false);
    		AirplaneModeUpdaterService.onAirplaneModeChanged(context, intent);
      	}
	}

	private static boolean isAirplaneModeActiveInSystemSettings(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static boolean isAirplaneModeActive(Context context) {
		if (!iAirplaneModeUpdated) {
			iAirplaneModeActive = isAirplaneModeActiveInSystemSettings(context);
			iAirplaneModeUpdated = true;
		}
		return iAirplaneModeActive;
	}
	
}

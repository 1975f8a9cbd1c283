/*
 * Finds whether a service class has a running instance by matching its class name against the
 * system's list of running services.
 */
package com.briravex.utilities;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtilities {
	@SuppressWarnings("deprecation")
	public static boolean isRunning(Context aContext, Class<?> aService) {
		for (ActivityManager.RunningServiceInfo mService : ((ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
			if (aService.getName().equals(mService.service.getClassName())) return true;
		return false;
	}
}

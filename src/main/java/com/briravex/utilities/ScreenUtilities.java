/*
 * Tells whether the device is interactive, meaning its screen is on.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.PowerManager;

public class ScreenUtilities {
	public static boolean isScreenOn(Context aContext) {
		return ((PowerManager) aContext.getSystemService(Context.POWER_SERVICE)).isInteractive();
	}
}

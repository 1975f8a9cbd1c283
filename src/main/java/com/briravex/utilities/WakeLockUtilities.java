/*
 * Creates and acquires a wake lock, and releases it only if it is still held, so null or a second
 * release does nothing.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtilities {
	public static PowerManager.WakeLock acquire(Context aContext, int aLevelAndFlags, String aTag) {
		PowerManager.WakeLock mWakeLock = ((PowerManager) aContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(aLevelAndFlags, aTag);
		// Acquired with no timeout, so the lock stays held until release is called.
		mWakeLock.acquire();
		return mWakeLock;
	}

	public static void release(PowerManager.WakeLock aWakeLock) {
		if ((aWakeLock != null) && aWakeLock.isHeld()) aWakeLock.release();
	}
}

/*
 * Checks for and requests one runtime permission at a time through the AndroidX compatibility
 * helpers.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtilities {
	public static boolean permissionGranted(Context aContext, String aPermission) {
		// Any result other than PERMISSION_GRANTED counts as not granted.
		return ContextCompat.checkSelfPermission(aContext, aPermission) == PackageManager.PERMISSION_GRANTED;
	}

	/** The answer reaches the activity's onRequestPermissionsResult with aRequestCode. */
	public static void requestPermission(Activity aActivity, String aPermission, int aRequestCode) {
		// The single permission is wrapped in an array because the request takes a list.
		ActivityCompat.requestPermissions(aActivity, new String[] { aPermission }, aRequestCode);
	}
}

package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageManagerUtilities {
	/** Null when the package is not installed. */
	public static ApplicationInfo getApplicationInfo(Context aContext, String aPackageName) {
		try {
			return aContext.getPackageManager().getApplicationInfo(aPackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** Opens the package's launcher screen, when it has one. */
	public static void execute(Activity aActivity, String aPackageName) {
		Intent mIntent = aActivity.getPackageManager().getLaunchIntentForPackage(aPackageName);
		if (mIntent != null) aActivity.startActivity(mIntent);
	}
}

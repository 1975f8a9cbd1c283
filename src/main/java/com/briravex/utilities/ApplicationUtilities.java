/*
 * Finds locations inside an installed package's data directory through PackageManager; lookup
 * failures are logged and give null.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

public class ApplicationUtilities {

	public static File getApplicationDataFolder(Context context, String packageName) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			if (packageInfo != null) return new File(packageInfo.applicationInfo.dataDir);
		} catch (Exception e) {
			LogUtilities.show(ApplicationUtilities.class, e);
		}
		return null;
	}

	public static File getApplicationDataFolder(Context context) {
		return getApplicationDataFolder(context, context.getPackageName());
	}

	public static File getApplicationSettingsFile(Context context) {
		File application_data = getApplicationDataFolder(context);
		// Builds the path of the default shared preferences XML,
		// <dataDir>/shared_prefs/<package>_preferences.xml. The file may not exist yet.
		if (application_data != null) return new File(String.format("%s/shared_prefs/%s_preferences.xml", application_data.getPath(), context.getPackageName()));
		return null;
	}
}

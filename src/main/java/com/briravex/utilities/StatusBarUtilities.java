/*
 * Colours an activity's status bar; on releases before Lollipop the call does nothing.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class StatusBarUtilities {
	public static void setColor(Activity aActivity, int aColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The window must draw the system bar backgrounds itself, or setStatusBarColor has no
			// visible effect.
			aActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			aActivity.getWindow().setStatusBarColor(aColor);
		}
	}
}

/* Stand-in for the Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves: no ad is ever filled, so the app runs its no-ad paths. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context) { }
}

/* Stand-in for the Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves: no ad is ever filled, so the app runs its no-ad paths. */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
	public void onAdLoaded(InterstitialAd ad) { }
	public void onAdFailedToLoad(LoadAdError error) { }
}

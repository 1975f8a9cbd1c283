/* Stand-in for the Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves: no ad is ever filled, so the app runs its no-ad paths. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class InterstitialAd {
	/**
	 * The context, ad unit and request are ignored, and every call fails, whereas the library
	 * fetches an ad for that unit.
	 */
	public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
			}
		});
	}

	public abstract String getAdUnitId();
	public abstract void show(Activity activity);
	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);
	public abstract FullScreenContentCallback getFullScreenContentCallback();
	public abstract void setImmersiveMode(boolean immersive);
	public abstract ResponseInfo getResponseInfo();
	public abstract void setOnPaidEventListener(OnPaidEventListener listener);
	public abstract OnPaidEventListener getOnPaidEventListener();
}

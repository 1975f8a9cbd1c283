/* Stand-in for the Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves: no ad is ever filled, so the app runs its no-ad paths. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private AdListener iListener;

	public AdView(Context context) { super(context); }

	public void setAdListener(AdListener listener) { iListener = listener; }
	public void setAdUnitId(String id) { }
	public void setAdSize(AdSize size) { }

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (iListener != null) iListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
			}
		});
	}

	public void pause() { }
	public void resume() { }
	public void destroy() { }
}

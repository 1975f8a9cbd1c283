/*
 * Ad listener that keeps the activity it was built with and, once a banner finishes loading, hands
 * that activity to AdsUtilities.onAdLoaded.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

public class AdLoadedListener extends AdListener {
	private final Activity iActivity;
	
	public AdLoadedListener(Activity activity) {
		super();
		iActivity = activity;
	}
	
	protected Activity getActivity() {
		return iActivity;
	}
	
	@Override
	public void onAdLoaded() {
		AdsUtilities.onAdLoaded(getActivity());
	}
}

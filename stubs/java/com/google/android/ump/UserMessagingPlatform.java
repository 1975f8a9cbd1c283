/* Stand-in for the User Messaging Platform (com.google.android.ump), which no registry here serves: consent is not required and ads may be requested. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
	private static int iStatus = ConsentInformation.ConsentStatus.UNKNOWN;

	public static ConsentInformation getConsentInformation(Context context) {
		return new ConsentInformation() {
			@Override
			public int getConsentStatus() { return iStatus; }

			@Override
			public boolean canRequestAds() { return iStatus == ConsentStatus.NOT_REQUIRED || iStatus == ConsentStatus.OBTAINED; }

			@Override
			public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, final OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						iStatus = ConsentStatus.NOT_REQUIRED;
						success.onConsentInfoUpdateSuccess();
					}
				});
			}
		};
	}

	/** No form is required, so none is shown and the listener is told at once. */
	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		listener.onConsentFormDismissed(null);
	}
}

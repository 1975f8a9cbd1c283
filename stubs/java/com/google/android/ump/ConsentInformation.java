/* Stand-in for the User Messaging Platform (com.google.android.ump), which no registry here serves: consent is not required and ads may be requested. */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {
	final class ConsentStatus {
		public static final int UNKNOWN = 0;
		public static final int NOT_REQUIRED = 1;
		public static final int REQUIRED = 2;
		public static final int OBTAINED = 3;
	}

	interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError error);
	}

	int getConsentStatus();
	boolean canRequestAds();
	void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure);
}

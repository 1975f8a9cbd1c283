/* Stand-in for the User Messaging Platform (com.google.android.ump), which no registry here serves: consent is not required and ads may be requested. */
package com.google.android.ump;

public interface ConsentForm {
	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError error);
	}
}

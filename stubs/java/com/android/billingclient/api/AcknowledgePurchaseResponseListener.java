/* Stand-in for the Play Billing library (com.android.billingclient.api), which no registry here serves: the store connects and answers that nothing was bought. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult result);
}

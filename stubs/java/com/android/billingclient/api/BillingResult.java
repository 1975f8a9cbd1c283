/* Stand-in for the Play Billing library (com.android.billingclient.api), which no registry here serves: the store connects and answers that nothing was bought. */
package com.android.billingclient.api;

public class BillingResult {
	private final int iResponseCode;
	private final String iDebugMessage;

	BillingResult(int responseCode, String debugMessage) {
		iResponseCode = responseCode;
		iDebugMessage = debugMessage;
	}

	public int getResponseCode() { return iResponseCode; }
	public String getDebugMessage() { return iDebugMessage; }
}

/* Stand-in for the Play Billing library (com.android.billingclient.api), which no registry here serves: the store connects and answers that nothing was bought. */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
	final String iToken;

	private AcknowledgePurchaseParams(String token) { iToken = token; }

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private String iToken;

		public Builder setPurchaseToken(String token) { iToken = token; return this; }
		public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(iToken); }
	}
}

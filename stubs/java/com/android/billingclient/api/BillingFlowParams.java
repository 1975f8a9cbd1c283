/* Stand-in for the Play Billing library (com.android.billingclient.api), which no registry here serves: the store connects and answers that nothing was bought. */
package com.android.billingclient.api;

public class BillingFlowParams {
	final SkuDetails iSkuDetails;

	private BillingFlowParams(SkuDetails details) { iSkuDetails = details; }

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private SkuDetails iSkuDetails;

		public Builder setSkuDetails(SkuDetails details) { iSkuDetails = details; return this; }
		public BillingFlowParams build() { return new BillingFlowParams(iSkuDetails); }
	}
}

/* Stand-in for the Play Billing library (com.android.billingclient.api), which no registry here serves: the store connects and answers that nothing was bought. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
	final String iType;
	final List<String> iSkus;

	private SkuDetailsParams(String type, List<String> skus) { iType = type; iSkus = skus; }

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private String iType;
		private List<String> iSkus = new ArrayList<>();

		public Builder setType(String type) { iType = type; return this; }
		public Builder setSkusList(List<String> skus) { iSkus = new ArrayList<>(skus); return this; }
		public SkuDetailsParams build() { return new SkuDetailsParams(iType, iSkus); }
	}
}

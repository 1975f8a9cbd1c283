/* Stand-in for the Play Billing library (com.android.billingclient.api), which no registry here serves: the store connects and answers that nothing was bought. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	private final String iOrderId, iToken;
	private final List<String> iSkus;
	private final long iTime;
	private final int iState;
	boolean iAcknowledged;

	Purchase(String orderId, String token, List<String> skus, long time, int state, boolean acknowledged) {
		iOrderId = orderId; iToken = token; iSkus = skus; iTime = time; iState = state; iAcknowledged = acknowledged;
	}

	public String getOrderId() { return iOrderId; }
	public String getPurchaseToken() { return iToken; }
	public List<String> getSkus() { return iSkus; }
	public long getPurchaseTime() { return iTime; }
	public int getPurchaseState() { return iState; }
	public boolean isAcknowledged() { return iAcknowledged; }
}

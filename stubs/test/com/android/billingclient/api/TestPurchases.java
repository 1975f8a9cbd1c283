/* Test-only: lets a test make the billing stand-in answer that the pro version was bought. */
package com.android.billingclient.api;

import java.util.Collections;

public class TestPurchases {
	public static void buy(String sku) {
		BillingClient.PURCHASES.add(new Purchase("order-1", "token-1", Collections.singletonList(sku), System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED, true));
	}

	public static void clear() {
		BillingClient.PURCHASES.clear();
	}
}

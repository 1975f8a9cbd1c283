/* Stand-in for the Play Billing library (com.android.billingclient.api), which no registry here serves: the store connects and answers that nothing was bought. */
package com.android.billingclient.api;

public class SkuDetails {
	final String iSku;

	SkuDetails(String sku) { iSku = sku; }
}

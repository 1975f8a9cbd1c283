/* Stand-in for the Play Billing library (com.android.billingclient.api), which no registry here serves: the store connects and answers that nothing was bought. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	public static final class BillingResponseCode {
		public static final int USER_CANCELED = 1;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int OK = 0;
		public static final int ITEM_ALREADY_OWNED = 7;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	/** The purchases the store holds for this user; the app itself never adds to it. */
	static final List<Purchase> PURCHASES = new ArrayList<>();

	private final PurchasesUpdatedListener iListener;
	private final Handler iHandler = new Handler(Looper.getMainLooper());
	private boolean iReady = false;

	private BillingClient(PurchasesUpdatedListener listener) {
		iListener = listener;
	}

	/**
	 * The context is ignored here, while the library's client binds to the Play Store service
	 * through it.
	 */
	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener iListener;

		public Builder setListener(PurchasesUpdatedListener listener) { iListener = listener; return this; }
		public Builder enablePendingPurchases() { return this; }
		public BillingClient build() { return new BillingClient(iListener); }
	}

	public boolean isReady() {
		return iReady;
	}

	/**
	 * Setup always ends with OK and onBillingServiceDisconnected is never called, unlike the
	 * library, which can report the store as unavailable or lose the connection.
	 */
	public void startConnection(final BillingClientStateListener listener) {
		iHandler.post(new Runnable() {
			@Override
			public void run() {
				iReady = true;
				listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, null));
			}
		});
	}

	/**
	 * The type is ignored, so every held purchase comes back, whereas the library returns only
	 * purchases of the given type.
	 */
	public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener listener) {
		iHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, null), new ArrayList<>(PURCHASES));
			}
		});
	}

	public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		iHandler.post(new Runnable() {
			@Override
			public void run() {
				List<SkuDetails> details = new ArrayList<>();
				for (String sku : params.iSkus) details.add(new SkuDetails(sku));
				listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, null), details);
			}
		});
	}

	/** The purchase screen is left without buying: the flow ends as cancelled by the user. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		iHandler.post(new Runnable() {
			@Override
			public void run() {
				if (iListener != null) iListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null);
			}
		});
		return new BillingResult(BillingResponseCode.OK, null);
	}

	public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
		iHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Purchase purchase : PURCHASES) if (purchase.getPurchaseToken().equals(params.iToken)) purchase.iAcknowledged = true;
				if (listener != null) listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, null));
			}
		});
	}
}

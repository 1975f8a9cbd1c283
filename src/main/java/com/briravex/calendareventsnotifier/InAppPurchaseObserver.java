/*
 * Tracks through Play Billing whether the PRO in-app product, named by the package name plus
 * ".pro", has been bought. Once the client connects, it either launches a buy flow, if
 * buyProVersion left an activity waiting, or queries purchases, whose results go through
 * onPurchasesUpdated; that method acknowledges new purchases and decides the PRO state. The PRO
 * state is broadcast as ACTION_PRO_VERSION_STATE_CHANGED and billing support as
 * ACTION_BILLING_AVAILABILITY_STATE_CHANGED, both carrying EXTRA_STATE. hasPayedFor answers from
 * an in-memory flag and starts a re-query when the verification time stored in preferences is
 * outside the cache window. iSynchronizationObject guards the waiting activity and the connecting
 * flag across billing callbacks.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.Arrays;
import java.util.List;

public class InAppPurchaseObserver implements PurchasesUpdatedListener, BillingClientStateListener, AcknowledgePurchaseResponseListener {
	public static final String EXTRA_STATE = "state";
	public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";
	public static final String ACTION_BILLING_AVAILABILITY_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".BILLING_AVAILABILITY_STATE_CHANGED";

	private static final String PRO_PACKAGE_SUFFIX = ".pro";
    /**
     * Twelve hours in milliseconds: 12*60*60*1000 = 43,200,000.
     */
    private static final long HAS_PAYED_FOR_CACHE_TIME_IF_OK = 12 * 60 * 60 * 1000;
    /**
     * One hour, so a negative answer is checked again sooner than a positive one.
     */
    private static final long HAS_PAYED_FOR_CACHE_TIME_IF_KO = 60 * 60 * 1000;

	private final Context iContext;
	private final String iProPackageName;
	private final BillingClient iBillingClient;
	private boolean iBillingSupported = false, iHasPayedFor = false;
	private final Object iSynchronizationObject = new Object(); 
    /**
     * Activity waiting for the purchase flow; while it is non-null, a connection launches the buy
     * flow instead of querying purchases.
     */
    private Activity iActivity = null;
	/**
	 * Stops a second startConnection while one is in progress; it is cleared when the connection
	 * succeeds or drops.
	 */
	private boolean iConnecting = false;

	InAppPurchaseObserver (Context context) {
		iContext = context;
        iProPackageName = context.getPackageName() + PRO_PACKAGE_SUFFIX;
		showLog("Trying to setup billing service");
		iBillingClient = BillingClient.newBuilder(iContext).setListener(this).enablePendingPurchases().build(); 
    	connect();
	}
	
	private void showLog (Exception e) {
		LogUtilities.show(this, e);
	}
	
	private void showLog (String message) {
		LogUtilities.show(this, message);
	}
	
	private void showLog (BillingResult result, String operation) {
		String message = result.getDebugMessage();
		// Example: response code 0 with an empty debug message logs "... is 0", and with message
		// "x" logs "0 (x)".
		showLog(String.format("%s completion result is %s", operation, String.format(StringUtilities.isNullOrEmpty(message)?"%d":"%d (%s)",result.getResponseCode(),message)));
	}
	
	private void connect() {
		showLog("Trying to connect to billing service");
		synchronized (iSynchronizationObject) {
			// When the client is already connected, the connected handling runs at once instead of
			// reconnecting.
			if (iBillingClient.isReady()) onBillingServiceConnected(); 
			else if (! iConnecting) {
				iConnecting = true;
				iBillingClient.startConnection(this);
			}
		}
	}
	
    private void queryPurchases() {
    	// A refresh reuses connect, whose connected handler queries purchases when no buy is
    	// waiting.
    	connect();
    }

	@Override
	public void onBillingSetupFinished (BillingResult result) {
		showLog(result, "Billing setup");
		if (iBillingClient.isReady()) {
			onBillingServiceConnected();
			// Any response other than BILLING_UNAVAILABLE counts as supported, including other
			// error codes.
			iBillingSupported = (result.getResponseCode() != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
			iContext.sendBroadcast(new Intent(ACTION_BILLING_AVAILABILITY_STATE_CHANGED).putExtra(EXTRA_STATE, iBillingSupported));
		}
	}
	
	private void onBillingServiceConnected() {
		synchronized (iSynchronizationObject) {
			showLog("Billing service connected");
			// Clearing the flag lets a later connect start a new connection.
			iConnecting = false;
			// A pending purchase request takes precedence over refreshing the purchases list
			if (iActivity != null) buyProVersion(iActivity); 
			else iBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
						// Query results are marked requestedByApp = true; listener pushes use the
						// two-argument overload, which passes false.
						onPurchasesUpdated(result, purchases, true);
					}
				});
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		synchronized (iSynchronizationObject) {
			showLog("Billing service disconnected");
			iConnecting = false;
		}
	}
	
	private void onProPackageBuyStateChanged(boolean hasPayedFor) {
		synchronized (iSynchronizationObject) {
			showLog(String.format("PRO package %s been bought", hasPayedFor?"has":"hasn't"));
			// hasPayedFor reads this timestamp to decide when the cached answer expires; both
			// positive and negative decisions write it.
			ApplicationPreferences.putLong("last-license-verification-time", System.currentTimeMillis());
			// The in-memory flag is set inside the broadcast call, so the stored value and the
			// broadcast value are always the same.
			iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED).putExtra(EXTRA_STATE, iHasPayedFor = hasPayedFor));			
		}
	}

	@Override
	public void onAcknowledgePurchaseResponse (BillingResult result) {
		showLog(result, "Buy acknowledge");
		// Only PRO purchases reach here, because acknowledgePurchase registers this listener only
		// for PRO SKUs.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) onProPackageBuyStateChanged(true);
	}

	private boolean isProVersionSku (Purchase purchase) {
		List<String> skuList = purchase.getSkus();
		if (skuList != null) {
			// A purchase counts as PRO when any of its SKUs matches the PRO product name.
			for (String sku : skuList) if (iProPackageName.equals(sku)) return true;
		}
		return false;
	}
	
	private boolean acknowledgePurchase (Purchase purchase) {
		showLog(String.format(
				"Trying to acknowledge order identified by '%s' and related to SKU identified by '%s'" + 
				" (purchased on %s)",
				purchase.getOrderId(), StringUtilities.join(purchase.getSkus(), ", ", " and "),
				DateTimeUtilities.getStringDateTime(iContext, 0, purchase.getPurchaseTime(), true, 0)));
		boolean result = isProVersionSku(purchase);
		iBillingClient.acknowledgePurchase(
				AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
	    		(result?this:null));
		// True means a PRO acknowledgement is still in flight.
		return result;
	}

	public void onPurchasesUpdated (BillingResult result, List<Purchase> purchases, boolean requestedByApp) {
		showLog(result, (requestedByApp?"Purchases requested by the app":"Purchases updated"));
		boolean proPackageBought = false, pendingRequests = false, refundedPurchasesDetected = false;

        if (purchases != null) {
			for (Purchase purchase : purchases) {
				showLog(String.format(
						"State of order identified by '%s' related to SKU identified by '%s' is '%s' (purchased on %s)",
						purchase.getOrderId(), StringUtilities.join(purchase.getSkus(), ", ", " and "),
						StringUtilities.getStringByIndex(new String[]{"unespecified", "purchased", "pending"}, purchase.getPurchaseState(), "unknown"),
						DateTimeUtilities.getStringDateTime(iContext, 0, purchase.getPurchaseTime(), true, 0)));
				switch (purchase.getPurchaseState()) {
					case Purchase.PurchaseState.PURCHASED:
						if (purchase.isAcknowledged()) {
							boolean refunded = checkIfPurchaseRefunded(purchase);
							if (isProVersionSku(purchase)) {
								if (refunded) refundedPurchasesDetected = true;
								else proPackageBought = true;
							}
						} else pendingRequests |= acknowledgePurchase(purchase);
						break;
					case Purchase.PurchaseState.PENDING:
					case Purchase.PurchaseState.UNSPECIFIED_STATE:
					// Pending and unspecified purchases do not count as bought.
					default: break;
				}
			}
        }
        // While acknowledges are pending or refunds were detected the stored state is left untouched
        if (proPackageBought || (!pendingRequests && !refundedPurchasesDetected)) onProPackageBuyStateChanged(proPackageBought);
	}

	@Override
	public void onPurchasesUpdated (BillingResult result, List<Purchase> purchases) {
		onPurchasesUpdated(result, purchases, false);
	}
	
	public void cancelBuyProVersion() {
		synchronized (iSynchronizationObject) {
			// With the activity cleared, a later connection queries purchases instead of launching
			// the buy flow.
			iActivity = null;
		}
	}
	
    public boolean isBillingSupported() {
    	return iBillingSupported;
    }
    
    public boolean hasPayedFor() {
    	// The cached value is returned as it is; a triggered refresh updates it later,
    	// asynchronously, through the broadcast.
    	boolean hasPayedFor = iHasPayedFor;
        long now = System.currentTimeMillis(), expiration = ApplicationPreferences.getLong("last-license-verification-time", 0l);
        expiration += (hasPayedFor?HAS_PAYED_FOR_CACHE_TIME_IF_OK:HAS_PAYED_FOR_CACHE_TIME_IF_KO);
        // Re-queries when the cache has expired or the stored time lies more than 24 hours ahead
        // of now. Example: a false answer at time T expires at T + 1 h. The initial stored value
        // of 0 is always expired.
        if (expiration < now || expiration > now + (24 * 60 * 60 * 1000)) queryPurchases();
        return hasPayedFor;
    }
    
	private void buyProVersion (SkuDetails skuDetails) {
		Activity activity = null;
		synchronized (iSynchronizationObject) {
			// The waiting activity is taken and cleared together, so each request launches the
			// flow at most once.
			activity = iActivity;
			iActivity = null;
		}
		// The flow is not launched for an activity that is finishing or already destroyed.
		if ((activity != null) && (! activity.isFinishing()) && (! activity.isDestroyed())) {
			showLog("Launching purchase flow activity");
			iBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
		}
	}
	
	private void buyProVersion() {
		try {
			SkuDetailsParams params = SkuDetailsParams.newBuilder().
    				setType(BillingClient.SkuType.INAPP).setSkusList(Arrays.asList(iProPackageName)).build();
			iBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
					showLog(result, "Querying PRO InApp SKU");
					// The flow launches only when exactly one SKU detail comes back with an OK
					// result.
					if ((result.getResponseCode() == BillingClient.BillingResponseCode.OK) && (list != null) && (list.size() == 1)) buyProVersion(list.get(0));
				}
			});
		} catch (Exception e) {
			showLog(e);
			// A failure drops the waiting request, so a later connection does not retry it.
			cancelBuyProVersion();
		}
	}
	
	public boolean buyProVersion(Activity activity) {
		boolean result;
		// Returns false until billing setup has reported support.
		if (iBillingSupported) {
			synchronized (iSynchronizationObject) {
				iActivity = activity;
				// When the client is not ready, connect is called; its connected handler calls
				// buyProVersion(iActivity) again with the stored activity.
				if (iBillingClient.isReady()) buyProVersion(); 
				else if (iBillingSupported) connect();
				result = true; 
			}
		} else result = false;
		return result;
	}
	
	private boolean checkIfPurchaseRefunded (Purchase purchase) {
		boolean result = false;
		return result;
    }
}

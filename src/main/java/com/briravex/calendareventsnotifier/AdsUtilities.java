/*
 * Static helpers that drive the banner and interstitial ads and the cookies-consent gate in front
 * of them, keeping counters and timestamps in ApplicationPreferences. Both setAdsVisibility and
 * loadInterstitialAd call initialize first, and they build an ad request only after consent has
 * been stored. Banner flow: setAdsVisibility shows or hides the view with id ads and attaches an
 * AdLoadedListener, whose onAdLoaded calls back here to record the show time. Interstitial flow:
 * loadInterstitialAd creates and requests the ad, then showInterstitialAd decides whether to
 * display it and, if it does not, still fires the listener's onAdClosed.
 */
package com.briravex.calendareventsnotifier;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ThreadUtilities;

public class AdsUtilities {
	private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";
	private static final String LAST_BANNER_ADS_SHOW_TIME_KEY = "last-banner-ads-show-time";
	private static final String NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY = "number-of-interstitial-ads-show-attempts";
	private static final String NUMBER_OF_INTERSTITIAL_SHOWED_KEY = "number-of-interstitial-ads-showed";
	private static final String LAST_INTERSTITIALS_SHOW_TIME_KEY = "last-interstitial-ads-show-time";
	public static final String GOOGLE_DATA_POLICY_LOCATION = "https://www.google.com/policies/privacy/partners/";
	
	/**
	 * Set by initialize and never cleared, so later calls skip MobileAds.initialize.
	 */
	private static boolean iInitialized = false;
	/**
	 * The last banner view passed to setAdsVisibility; destroyAds drops it only when it destroys
	 * that same view.
	 */
	private static AdView iCurrentAdView = null;
	
	private static void initialize(Activity activity) {
		if (! iInitialized) {
			MobileAds.initialize(activity, activity.getString(R.string.ad_unit_id));
			iInitialized = true;
		}
	}
	
	public static boolean isCookiesConsentObtained(Context context) {
		return ApplicationPreferences.getBoolean(COOKIES_CONSENT_OBTAINED_KEY,false);
	}

	public static void setCookiesConsentObtained(Context context) {
		ApplicationPreferences.putBoolean(COOKIES_CONSENT_OBTAINED_KEY,true);
	}
	
	/**
	 * Called from AdLoadedListener after a banner load. It re-reads isShowingAds at load time
	 * instead of relying on the state when the request was made, and stamps the last banner show
	 * time only when the view is made visible.
	 */
	public static void onAdLoaded(Activity activity) {
		boolean visible = Main.getInstance().isShowingAds();
		AdView adView = (AdView) activity.findViewById(R.id.ads);
		if (visible) ApplicationPreferences.putLong(LAST_BANNER_ADS_SHOW_TIME_KEY,System.currentTimeMillis());
		adView.setVisibility((visible ? View.VISIBLE : View.GONE));
	}
	
    /**
     * The banner is visible only when ads are enabled and consent is stored; in any other case the
     * view is set to GONE, yet the listener is still attached and the SDK initialized. The view is
     * stored in iCurrentAdView before anything else.
     */
    public static synchronized void setAdsVisibility(Activity activity, AdLoadedListener listener) {
		AdView adView = (AdView) activity.findViewById(R.id.ads);
		iCurrentAdView = adView;
		boolean visible = Main.getInstance().isShowingAds() && isCookiesConsentObtained(activity);
		initialize(activity);
		adView.setVisibility((visible ? View.VISIBLE : View.GONE));
		adView.setAdListener(listener);
		if (visible && isCookiesConsentObtained(activity)) {
			AdRequest.Builder builder = new AdRequest.Builder();
			builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
			adView.loadAd(builder.build());
		}
    }
	
    /**
     * Passing false hides the banner without touching the listener, the SDK or iCurrentAdView;
     * true defers to the full check above, which can still hide it.
     */
    public static void setAdsVisibility(Activity activity, boolean visibility, AdLoadedListener listener) {
		if (visibility) {
			setAdsVisibility(activity,listener);
		} else {
			((AdView) activity.findViewById(R.id.ads)).setVisibility(View.GONE);
		}
    }
    
    /**
     * A missing ads view or an SDK exception is caught and logged here and in resumeAds, so
     * lifecycle callbacks can call these without their own checks.
     */
    public static synchronized void pauseAds(Activity activity) {
    	try { ((AdView) activity.findViewById(R.id.ads)).pause(); } catch (Exception e) { LogUtilities.show(AdsUtilities.class,e); }
    }

    public static synchronized void resumeAds(Activity activity) {
    	try { ((AdView) activity.findViewById(R.id.ads)).resume(); } catch (Exception e) { LogUtilities.show(AdsUtilities.class,e); }
    }
    
    /**
     * Clears iCurrentAdView before destroying when it refers to this activity's view, so the
     * static field does not keep a destroyed view; failures are logged, not thrown.
     */
    public static synchronized void destroyAds(Activity activity) {
    	try {
    		AdView adView = (AdView) activity.findViewById(R.id.ads);
    		if (iCurrentAdView == adView) iCurrentAdView = null;
    		adView.destroy();
    	} catch (Exception e) {
    		LogUtilities.show(AdsUtilities.class,e);
    	}
    }
    
    /**
     * Returns true when the consent page was opened and false when consent already exists. The
     * page receives the same preference key that isCookiesConsentObtained reads, plus the accept
     * and exit button labels.
     */
    public static boolean showCookiesConsentDialogIfNeeded(Activity activity) {
    	if (! isCookiesConsentObtained(activity)) {
			HtmlActivity.show(activity,"file:///android_asset/" + Main.getInstance().getLocalizedAsset("cookies_policy","html"),COOKIES_CONSENT_OBTAINED_KEY, R.string.accept_button,R.string.exit_button,true);
			return true;
    	}
    	return false;
	}
    
	/**
	 * Returns null when ads are off. Without consent it still returns an ad object but sends no
	 * request for it, so showInterstitialAd's isLoaded test keeps it from being shown.
	 */
	public static InterstitialAd loadInterstitialAd(Activity activity) {
		initialize(activity);			
		if (Main.getInstance().isShowingAds()) {
			InterstitialAd result = new InterstitialAd(activity);
			result.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
	    	if (isCookiesConsentObtained(activity)) {
	    		AdRequest.Builder builder = new AdRequest.Builder();
	    		builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
	    		result.loadAd(builder.build());
	    	}
	    	return result;
		}
    	return null;
	}
	
    public static void refreshInterstitialAd(Activity activity, InterstitialAd interstitial) {
	}
    
    /**
     * Waits DELAY_BEFORE_SHOW_INTERSTITIAL milliseconds on a background thread, then shows the ad
     * from onPostExecute, which AsyncTask runs on the main thread. The listener is set in the
     * constructor, so it is in place before show is called.
     */
    private static class ShowInterstitialTask extends AsyncTask<Void, Void, Void> {
    	private static final long DELAY_BEFORE_SHOW_INTERSTITIAL = 100;
    	private final InterstitialAd iInterstitialAd;

    	ShowInterstitialTask(InterstitialAd interstitialAd, AdListener listener) {
    		iInterstitialAd = interstitialAd;
    		iInterstitialAd.setAdListener(listener);
    	}

    	@Override
    	protected Void doInBackground(Void... nothing) {
    		ThreadUtilities.sleep(DELAY_BEFORE_SHOW_INTERSTITIAL);
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void nothing) {
    		iInterstitialAd.show();
    	}
    }
    
    public static void showInterstitialAd(Activity activity, InterstitialAd interstitialAd, AdListener listener) {
    	boolean showed = false;
		if (interstitialAd != null && interstitialAd.isLoaded() && Main.getInstance().isShowingAds()) {
			// The attempt counter is saved before the modulo test, so skipped attempts count as
			// well. Stored values 0, 1, 2 and 3 give show, skip, skip and show, with the counter
			// ending at 4.
			int attempts = ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY,0);
			ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY,attempts + 1);
			// Only one of every three attempts actually shows the interstitial
			if ((attempts % 3) == 0) {
				ApplicationPreferences.putLong(LAST_INTERSTITIALS_SHOW_TIME_KEY,System.currentTimeMillis());
				ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY,ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY,0) + 1);
				AsyncTaskUtilities.execute(new ShowInterstitialTask(interstitialAd,listener));
				showed = true;
			}
		}
		// When nothing was shown, onAdClosed is called directly, so the caller carries on down the
		// same path it would take after a real interstitial closes.
		if (! showed && listener != null) listener.onAdClosed();
    }
}

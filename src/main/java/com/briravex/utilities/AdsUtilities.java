/*
 * Wraps the Google Mobile Ads and User Messaging Platform libraries for the app's activities.
 * Consent is checked first, and the ads SDK is initialized only once the consent information
 * allows ad requests. That sets the static iInitialized flag, which every banner and interstitial
 * load checks through canShowAds. Banners are created on demand inside the layout's ads_container,
 * and their visibility follows both that flag and Main's isShowingAds setting. Interstitials are
 * wrapped in AdInterstitial, which loads on construction and can reload after each show.
 * showInterstitialAd keeps persistent counters so that only some requests actually display an ad.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.briravex.calendareventsnotifier.ApplicationPreferences;
import com.briravex.calendareventsnotifier.Main;
import com.briravex.calendareventsnotifier.R;

public class AdsUtilities {
	public static final String GOOGLE_DATA_POLICY_LOCATION = "https://www.google.com/policies/privacy/partners/";

	private static final String NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY = "number-of-interstitial-ads-show-attempts";
	private static final String NUMBER_OF_INTERSTITIAL_SHOWED_KEY = "number-of-interstitial-ads-showed";
	private static final String LAST_INTERSTITIALS_SHOW_TIME_KEY = "last-interstitial-ads-show-time";
	private static final String LAST_BANNER_ADS_SHOW_TIME_KEY = "last-banner-ads-show-time";
	private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";

	/**
	 * Set once by initialize and never reset; while it is false, banners stay hidden and
	 * AdInterstitial.load sends no request.
	 */
	private static boolean iInitialized = false;
	/**
	 * Points at the banner most recently attached by setAdsVisibility; destroyAds clears it only
	 * when it destroys that same view.
	 */
	private static AdView iCurrentAdView = null;

	/**
	 * Safe to call repeatedly: the consent callback and showCookiesConsentDialogIfNeeded may both
	 * call it, but MobileAds.initialize runs only on the first call.
	 */
	private static void initialize(Activity activity) {
		if (! iInitialized) {
			MobileAds.initialize(activity);
			iInitialized = true;
		}
	}

	private static boolean canShowAds() {
		return iInitialized;
	}

	private static AdSize getAdaptativeAdSize (Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Converts the physical width to density-independent units, which the adaptive banner size
		// expects. For example, 1080 px at density 2.75 gives 392.7, truncated to 392.
		int adWidth = (int) (widthPixels / density);
		// Get adaptive ad size for the current screen width
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
	}

	/**
	 * Runs from AdLoadedListener once a banner arrives. It returns early when the activity no
	 * longer holds the ads view. The show time is stored only when ads are enabled; otherwise the
	 * container is hidden.
	 */
	private static void onBannerLoaded(Activity activity) {
		boolean showAds = Main.getInstance().isShowingAds();
		if (activity.findViewById(R.id.ads) == null) return;
		if (showAds) ApplicationPreferences.putLong(LAST_BANNER_ADS_SHOW_TIME_KEY, System.currentTimeMillis());
		activity.findViewById(R.id.ads_container).setVisibility(showAds ? View.VISIBLE : View.GONE);
	}

	/**
	 * The banner is created and added on the first call only; later calls reuse the view, so its
	 * listener, unit id and adaptive size are fixed at creation. A request is sent only when ads
	 * are enabled and the SDK is initialized; otherwise the container is hidden and nothing loads.
	 */
	public synchronized static void setAdsVisibility(Activity activity, AdLoadedListener listener) {
		AdView view;
		boolean visible = Main.getInstance().isShowingAds() && canShowAds();

		if ((view = (AdView) activity.findViewById(R.id.ads)) == null) {
			view = new AdView(activity);
			view.setId(R.id.ads);
			view.setAdListener(listener);
			view.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
			view.setAdSize(getAdaptativeAdSize(activity));
			((LinearLayout) activity.findViewById(R.id.ads_container)).addView(view);
		}
		iCurrentAdView = view;
		activity.findViewById(R.id.ads_container).setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) view.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * With force_display false, the container is hidden without creating, loading or touching the
	 * banner view.
	 */
	public static void setAdsVisibility(Activity activity, boolean force_display, AdLoadedListener listener) {
		if (force_display) setAdsVisibility(activity, listener);
		else activity.findViewById(R.id.ads_container).setVisibility(View.GONE);
	}

	/**
	 * Does nothing when the activity has no banner. Exceptions are logged rather than thrown, as
	 * in pauseAds and resumeAds, so lifecycle code can call these without guards.
	 */
	public synchronized static void destroyAds(Activity activity) {
		try {
			AdView view;
			if ((view = (AdView) activity.findViewById(R.id.ads)) == null) return;
			// Clears the shared reference before destroying, so it never points at a destroyed
			// view that came from this activity.
			if (iCurrentAdView == view) iCurrentAdView = null;
			view.destroy();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}

	public synchronized static void pauseAds(Activity activity) {
		try {
			AdView view;
			if ((view = (AdView) activity.findViewById(R.id.ads)) == null) return;
			view.pause();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}

	public synchronized static void resumeAds(Activity activity) {
		try {
			AdView view;
			if ((view = (AdView) activity.findViewById(R.id.ads)) == null) return;
			view.resume();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}

	/**
	 * Returns false at once after the SDK is initialized, so consent is handled only until
	 * initialization succeeds. Otherwise it returns the consent status cached before the update
	 * request, with OBTAINED or NOT_REQUIRED counting as true. The update and form results arrive
	 * later through the callbacks.
	 */
	public static boolean showCookiesConsentDialogIfNeeded(Activity activity) {
		if (canShowAds()) return false;

		final Activity the_activity = activity;
		ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
		final ConsentInformation consent_information = UserMessagingPlatform.getConsentInformation(activity);
		int consent_status = consent_information.getConsentStatus();
		boolean consent_obtained = (consent_status == ConsentInformation.ConsentStatus.OBTAINED
				|| consent_status == ConsentInformation.ConsentStatus.NOT_REQUIRED);

		consent_information.requestConsentInfoUpdate(
				activity, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
					@Override
					public void onConsentInfoUpdateSuccess() {
						UserMessagingPlatform.loadAndShowConsentFormIfRequired(
								the_activity, new ConsentForm.OnConsentFormDismissedListener() {
									@Override
									public void onConsentFormDismissed(FormError formError) {
										if (formError != null) {
											LogUtilities.show(AdsUtilities.class, String.format("%s (%d)", formError.getMessage(), formError.getErrorCode()));
										}
										// Once the form closes, the SDK is initialized if ads may
										// now be requested. The activity is then recreated so its
										// banner setup runs again with the new state. A finishing
										// or destroyed activity is not recreated.
										if (consent_information.canRequestAds()) initialize(the_activity);
										if (! (the_activity.isFinishing() || the_activity.isDestroyed())) the_activity.recreate();
									}
								}
						);
					}
				}, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
					@Override
					public void onConsentInfoUpdateFailure(FormError formError) {
						LogUtilities.show(AdsUtilities.class, String.format("%s (%d)", formError.getMessage(), formError.getErrorCode()));
					}
				});

		// Initialize the Mobile Ads SDK in parallel while checking for new consent information
		if (consent_information.canRequestAds()) initialize(activity);
		return consent_obtained;
	}

	/**
	 * Has no effect while a load is already in flight or before the SDK is initialized, because
	 * AdInterstitial.load checks both.
	 */
	public static void refreshInterstitialAd(AdInterstitial interstitial) {
		interstitial.load();
	}

	/**
	 * Returns null when ads are disabled; showInterstitialAd accepts that null and treats it as
	 * nothing to show.
	 */
	public static AdInterstitial loadInterstitialAd(Activity activity, boolean autoRefresh) {
		return Main.getInstance().isShowingAds() ? new AdInterstitial(activity, autoRefresh) : null;
	}

	public static AdInterstitial loadInterstitialAd(Activity activity) {
		return loadInterstitialAd(activity, true);
	}

	/**
	 * Sleeps for DELAY_BEFORE_SHOW_INTERSTITIAL through ThreadUtilities off the main thread.
	 * onPostExecute then runs on the main thread, where it installs the dismissal listener and
	 * shows the ad.
	 */
	private static class ShowInterstitialTask extends AsyncTask<Void, Void, Void> {
		private static final long DELAY_BEFORE_SHOW_INTERSTITIAL = 100;

		private final AdInterstitial iInterstitial;
		private final AdInterstitial.OnInterstitialDismissed iListener;

		ShowInterstitialTask(AdInterstitial interstitial, AdInterstitial.OnInterstitialDismissed listener) {
			iInterstitial = interstitial;
			iListener = listener;
		}

		@Override
		protected Void doInBackground(Void... params) {
			ThreadUtilities.sleep(DELAY_BEFORE_SHOW_INTERSTITIAL);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			iInterstitial.setOnListenerDismissedCallback(iListener);
			iInterstitial.show();
		}
	}

	/**
	 * The listener is either handed to the interstitial, to be called when the ad closes or fails
	 * to show, or called directly here when nothing is shown.
	 */
	public static void showInterstitialAd(Context context, AdInterstitial interstitial, AdInterstitial.OnInterstitialDismissed listener) {
		boolean really_shown = false;
		if ((interstitial != null) && interstitial.isLoaded() && Main.getInstance().isShowingAds()) {
			int number_of_attempts = ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, 0);
			ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, number_of_attempts + 1);
			// The attempt counter goes up on every eligible request, but an ad is shown only when
			// the value read before the increment is a multiple of 3. Stored values 0, 3 and 6
			// show; 1, 2, 4 and 5 skip. So the first, fourth and seventh eligible requests
			// display.
			if ((number_of_attempts % 3) == 0) {
				ApplicationPreferences.putLong(LAST_INTERSTITIALS_SHOW_TIME_KEY, System.currentTimeMillis());
				ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, 0) + 1);
				AsyncTaskUtilities.execute(new ShowInterstitialTask(interstitial, listener));
				really_shown = true;
			}
		}
		// When no ad is shown, the caller's continuation runs right away instead of waiting for a
		// dismissal.
		if ((! really_shown) && (listener != null)) listener.onAdClosed();
	}

	/**
	 * Banner listener that only forwards the load event to onBannerLoaded for the activity it was
	 * built with.
	 */
	public static class AdLoadedListener extends AdListener {
		private final Activity iActivity;

		public AdLoadedListener(Activity activity) {
			iActivity = activity;
		}

		@Override
		public void onAdLoaded() {
			onBannerLoaded(iActivity);
		}
	}

	/**
	 * Extends InterstitialAd but delegates to the ad held in iInterstitialAd once a load succeeds.
	 * Before that, calls do nothing or return null. A callback set through
	 * setFullScreenContentCallback is stored here and forwarded by the wrapper callback installed
	 * on each loaded ad.
	 */
	public static class AdInterstitial extends InterstitialAd {
		public interface OnInterstitialDismissed {
			void onAdClosed();
		}

		private final Activity iActivity;
		private final boolean iAutoRefresh;
		/**
		 * Prevents overlapping load requests; both load callbacks clear it.
		 */
		private boolean iLoading = false;
		private OnInterstitialDismissed iOnInterstitialDismissed = null;
		private InterstitialAd iInterstitialAd = null;
		private FullScreenContentCallback iFullScreenContentCallback = null;

		/**
		 * Loading starts immediately, so isLoaded may turn true shortly after construction.
		 */
		AdInterstitial(Activity activity, boolean autoRefresh) {
			iActivity = activity;
			iAutoRefresh = autoRefresh;
			load();
		}

		@Override
		public String getAdUnitId() {
			return iActivity.getString(R.string.interstitial_ad_unit_id);
		}

		public void load() {
			if ((! iLoading) && canShowAds()) {
				iLoading = true;
				InterstitialAd.load(iActivity, getAdUnitId(), new AdRequest.Builder().build(), new InterstitialLoadCallbacks());
			}
		}

		/**
		 * True from a successful load until the ad is shown or fails to show, because both of
		 * those callbacks clear iInterstitialAd.
		 */
		public boolean isLoaded() {
			return iInterstitialAd != null;
		}

		/**
		 * Does nothing if no ad is loaded.
		 */
		@Override
		public void show(Activity activity) {
			if (iInterstitialAd != null) iInterstitialAd.show(activity);
		}

		public void show() {
			show(iActivity);
		}

		public void setOnListenerDismissedCallback(OnInterstitialDismissed listener) {
			iOnInterstitialDismissed = listener;
		}

		public OnInterstitialDismissed getOnInterstitialDismissed() {
			return iOnInterstitialDismissed;
		}

		@Override
		public void setFullScreenContentCallback(FullScreenContentCallback callback) {
			iFullScreenContentCallback = callback;
		}

		@Override
		public FullScreenContentCallback getFullScreenContentCallback() {
			return iFullScreenContentCallback;
		}

		@Override
		public void setImmersiveMode(boolean immersive) {
			if (iInterstitialAd != null) iInterstitialAd.setImmersiveMode(immersive);
		}

		@Override
		public ResponseInfo getResponseInfo() {
			return (iInterstitialAd != null) ? iInterstitialAd.getResponseInfo() : null;
		}

		@Override
		public void setOnPaidEventListener(OnPaidEventListener listener) {
			if (iInterstitialAd != null) iInterstitialAd.setOnPaidEventListener(listener);
		}

		@Override
		public OnPaidEventListener getOnPaidEventListener() {
			return (iInterstitialAd != null) ? iInterstitialAd.getOnPaidEventListener() : null;
		}

		private class InterstitialLoadCallbacks extends InterstitialAdLoadCallback {
			public InterstitialLoadCallbacks() {
				super();
			}

			@Override
			public void onAdFailedToLoad (LoadAdError error) {
				iLoading = false;
			}

			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				iLoading = false;
				iInterstitialAd = interstitialAd;
				iInterstitialAd.setFullScreenContentCallback(
						new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								// The app's dismissal listener runs before any callback stored
								// through setFullScreenContentCallback.
								if (iOnInterstitialDismissed != null) iOnInterstitialDismissed.onAdClosed();
								if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdDismissedFullScreenContent();
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// Drops the failed ad before notifying anyone, so isLoaded is
								// false and the ad is not reused; a new load follows when
								// auto-refresh is on.
								iInterstitialAd = null;
								if (iOnInterstitialDismissed != null) iOnInterstitialDismissed.onAdClosed();
								if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdFailedToShowFullScreenContent(adError);
								if (iAutoRefresh) load();
							}

							@Override
							public void onAdShowedFullScreenContent() {
								// The ad is released as soon as it appears, and a new one is
								// requested when auto-refresh is on. The dismissal listener still
								// fires later through this callback, which stays attached to the
								// shown ad.
								iInterstitialAd = null;
								if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdShowedFullScreenContent();
								if (iAutoRefresh) load();
							}
						});
			}
		}
	}
}

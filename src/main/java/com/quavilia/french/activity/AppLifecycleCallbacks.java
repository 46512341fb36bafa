/*
 * Detects when the whole app goes to the background and comes back. onTrimMemory with
 * TRIM_MEMORY_UI_HIDDEN is the background signal, and the next onActivityResumed is the return.
 * Going to the background records the time and starts DataSynchronizationService; returning stops
 * it and may show an interstitial that onActivityStopped loaded earlier. The static canShowAd flag
 * keeps a new interstitial from replacing one that is still loading. inBackground, backgroundTime
 * and canShowAd are static, while the interstitial belongs to this instance.
 */
package com.quavilia.french.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.DataSynchronizationService;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

@TargetApi(14)
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
	private static final String TAG = AppLifecycleCallbacks.class.getSimpleName();
	/**
	 * Set only by onTrimMemory and cleared by the first resume afterwards, so switching between
	 * the app's own activities does nothing in onActivityResumed.
	 */
	private static boolean inBackground = false;

	/**
	 * Wall-clock millis when the UI was last hidden. For example, hidden at 1,000,000 and resumed
	 * at 1,150,000 gives 1,120,000 < 1,150,000, so an ad may be shown.
	 */
	private static long backgroundTime;
	private MoPubInterstitial interstitial;
	/**
	 * False from the moment a load starts until that load fails or an ad is shown, so
	 * onActivityStopped does not destroy and replace an interstitial still in flight.
	 */
	private static boolean canShowAd = true;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (inBackground) {
			// The sync service runs only while the app is in the background.
			activity.stopService(new Intent(activity.getBaseContext(), DataSynchronizationService.class));
			Log.d(TAG, "app went to foreground");
			inBackground = false;
			// show an interstitial only if the app stayed in background for more than two minutes
			if(interstitial != null && (backgroundTime + 120000L < System.currentTimeMillis())) {
				if (interstitial.isReady()) {
					interstitial.show();
					canShowAd = true;
				} else {
					// The ad has not loaded yet, so the listener is replaced to show it as soon as
					// loading finishes, even if the user is already back in the app by then.
					interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
						@Override
						public void onInterstitialLoaded(MoPubInterstitial interstitial) {
							AppLifecycleCallbacks.this.interstitial.show();
							canShowAd = true;
						}

						@Override
						public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
							canShowAd = true;
						}

						@Override
						public void onInterstitialShown(MoPubInterstitial interstitial) {

						}

						@Override
						public void onInterstitialClicked(MoPubInterstitial interstitial) {

						}

						@Override
						public void onInterstitialDismissed(MoPubInterstitial interstitial) {

						}
					});
				}
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Runs on every activity stop, including moves between the app's own activities, so
		// canShowAd is what limits this to one pending load.
		if(!AppPrefs.adsRemoved && canShowAd) {
			try {
				if (interstitial != null) {
					// The previous ad is released before a new one is bound to the activity being
					// stopped.
					interstitial.destroy();
				}
				if (AppPrefs.isTablet(activity)) {
					interstitial = new MoPubInterstitial(activity, AppPrefs.tabletInterstitialAdUnitId);
				} else {
					interstitial = new MoPubInterstitial(activity, AppPrefs.interstitialAdUnitId);
				}
				interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
					@Override
					public void onInterstitialLoaded(MoPubInterstitial interstitial) {
					}

					@Override
					public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
						canShowAd = true;
					}

					@Override
					public void onInterstitialShown(MoPubInterstitial interstitial) {
					}

					@Override
					public void onInterstitialClicked(MoPubInterstitial interstitial) {
					}

					@Override
					public void onInterstitialDismissed(MoPubInterstitial interstitial) {
					}
				});

				interstitial.load();
				// Blocks further loads until this one fails or its ad is shown.
				// onInterstitialLoaded here leaves the flag false, so a loaded ad waits for the
				// next return from the background.
				canShowAd = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	@Override
	public void onLowMemory() {

	}

	@Override
	public void onTrimMemory(int level) {
		switch (level) {

			/*
			   The user interface has moved to the background.
			*/
			case TRIM_MEMORY_UI_HIDDEN:
				Log.d(TAG, "app went to background");
				inBackground = true;
				backgroundTime = System.currentTimeMillis();
				if (!AppPrefs.isServiceRunning(DataSynchronizationService.class)) {
					// The application context is used because onTrimMemory receives no activity.
					AppPrefs.appContext.startService(new Intent(AppPrefs.appContext.getBaseContext(), DataSynchronizationService.class));
				}

				break;

			default:
				break;
		}
	}
}

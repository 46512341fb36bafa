/*
 * Detects when the app leaves and returns to the foreground, runs a background sync service while
 * it is away, and preloads a full-screen ad to show on return. A trim-memory callback with the
 * UI-hidden level marks the app as backgrounded, records the time and starts the sync service.
 * When an activity stops, a new interstitial is created and loaded, unless ads are removed or one
 * is still pending. On the next activity resume the service is stopped and, if more than two
 * minutes passed, the ad is shown now or as soon as it loads. The static flags carry this state
 * between the callbacks.
 */
package com.quavilia.spanish.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.DataSynchronizationService;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks, android.content.ComponentCallbacks2 {
    private static final String LOG_TAG = AppLifecycleHandler.class.getSimpleName();
    /**
     * Set by the UI-hidden trim callback and cleared on the next resume, so the foreground work
     * runs once per trip to the background.
     */
    private static boolean inBackground = false;
    /**
     * False from the moment an ad starts loading until it is shown or fails, so later stops keep
     * the pending ad instead of destroying it and loading another.
     */
    private static boolean canShowAd = true;
    private MoPubInterstitial interstitial;
    /**
     * Wall-clock millis of the last UI-hidden trim, compared against the current time on resume.
     */
    private static long lastBackgroundTime;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (inBackground) {
            // app went to foreground
            Context applicationContext = activity.getBaseContext();
            // Stops the service that onTrimMemory started when the app went to the background.
            activity.stopService(new Intent(applicationContext, DataSynchronizationService.class));
            Log.d(LOG_TAG, "app went to foreground");
            inBackground = false;
            // 2 * 60 * 1000 = 120000 ms, so backgrounding at time T and returning at T+90 s shows
            // nothing, while returning at T+150 s shows the ad.
            if (interstitial != null && lastBackgroundTime + 2 * 60 * 1000 < System.currentTimeMillis()) {
                if (interstitial.isReady()) {
                    interstitial.show();
                    canShowAd = true;
                } else {
                    // Not loaded yet, so the listener is replaced to show the ad as soon as it
                    // loads, possibly well after resume; a load failure reopens canShowAd so the
                    // next stop can create a fresh ad.
                    interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
                            interstitial.show();
                            canShowAd = true;
                        }

                        @Override
                        public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode errorCode) {
                            canShowAd = true;
                        }

                        @Override
                        public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
                        }

                        @Override
                        public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
                        }

                        @Override
                        public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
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
        if (!AppSettings.adsRemoved && canShowAd) {
            // The previous ad is released before the field is overwritten.
            if (interstitial != null)
                interstitial.destroy();
            // Large screens use the tablet ad unit, all others the phone unit.
            if (AppSettings.isLargeScreen(activity)) {
                interstitial = new MoPubInterstitial(activity, AppSettings.interstitialTabletAdUnitId);
            } else {
                interstitial = new MoPubInterstitial(activity, AppSettings.interstitialAdUnitId);
            }
            interstitial.load();
            canShowAd = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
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
        Context applicationContext;

        // Only the UI-hidden level counts as going to the background; other trim levels are
        // ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Log.d(LOG_TAG, "app went to background");
            inBackground = true;

            lastBackgroundTime = System.currentTimeMillis();

            // Avoids starting a second copy if the service is already running.
            if (!AppSettings.isServiceRunning(DataSynchronizationService.class)) {
                applicationContext = AppSettings.app.getBaseContext();
                AppSettings.app.startService(new Intent(applicationContext, DataSynchronizationService.class));
            }
        }
    }
}

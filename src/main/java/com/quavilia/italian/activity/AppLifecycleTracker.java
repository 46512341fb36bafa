/*
 * Tracks when the app leaves the screen and comes back, using it to run a background sync service
 * and to show MoPub interstitial ads. The order is: onActivityStopped preloads an interstitial,
 * then onTrimMemory with TRIM_MEMORY_UI_HIDDEN marks the app as backgrounded, records the time and
 * starts DataSynchronizationService. The next onActivityResumed stops that service and shows the
 * preloaded ad if the app stayed away for more than two minutes. The static fields carry this
 * state between the callbacks, and showAdOnResume stops a pending ad from being replaced until it
 * has been shown or has failed.
 */
package com.quavilia.italian.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.quavilia.italian.common.AppConfig;
import com.quavilia.italian.common.DataSynchronizationService;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

/**
 * Implements ActivityLifecycleCallbacks and ComponentCallbacks2.
 * Tracks when the app goes to the background and back to the foreground.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private static final String logTag = AppLifecycleTracker.class.getSimpleName();
    /**
     * Set only in onTrimMemory and cleared by the first resume after it, so the foreground work
     * runs once for each return from the background.
     */
    private static boolean inBackground = false;
    /**
     * Wall-clock milliseconds of the last background transition, compared against on resume.
     */
    private static long lastBackgroundTime;
    /**
     * Starts true so the very first activity stop preloads an ad; false while a requested ad is
     * waiting to be shown.
     */
    private static boolean showAdOnResume = true;
    /**
     * Replaced, with the old one destroyed, each time onActivityStopped loads a new ad.
     */
    private MoPubInterstitial interstitial;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Ordinary switches between activities while the app stays visible skip all of this,
        // because inBackground is still false.
        if (inBackground) {
            // Stops the sync service that onTrimMemory started when the app went to the
            // background.
            activity.stopService(new Intent(activity.getBaseContext(), DataSynchronizationService.class));
            Log.d(logTag, "app went to foreground");
            inBackground = false;

            // 1000 * 60 * 2 is 120000 ms; backgrounded at T and resumed at T+90000 shows nothing,
            // while T+150000 shows the ad.
            if (interstitial != null && (lastBackgroundTime + (1000 * 60 * 2)) < System.currentTimeMillis()) {
                if (interstitial.isReady()) {
                    interstitial.show();
                    // Re-arms preloading so the next stop fetches a fresh ad.
                    showAdOnResume = true;
                } else {
                    // The ad is not loaded yet, so the listener set in onActivityStopped is
                    // replaced with one that shows the ad as soon as loading finishes.
                    interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                            AppLifecycleTracker.this.interstitial.show();
                            showAdOnResume = true;
                        }

                        @Override
                        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                            // A failed load re-arms preloading so the next stop tries again.
                            showAdOnResume = true;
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
        // Skips when ads are removed or when an earlier ad is still pending, which is when
        // showAdOnResume is false.
        if (!AppConfig.adsRemoved && showAdOnResume) {
            if (interstitial != null) {
                // Releases the previous interstitial before its reference is overwritten.
                interstitial.destroy();
            }
            // Tablets use a separate ad unit ID.
            if (AppConfig.isTablet(activity)) {
                interstitial = new MoPubInterstitial(activity, AppConfig.interstitialUnitIdTablet);
            } else {
                interstitial = new MoPubInterstitial(activity, AppConfig.interstitialUnitId);
            }
            // Only failure is handled here: it re-arms preloading so the next stop can request a
            // new ad.
            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    showAdOnResume = true;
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
            // Loads asynchronously; onActivityResumed later checks isReady to see whether loading
            // finished.
            interstitial.load();

            // Blocks further reloads until this ad is shown or fails.
            showAdOnResume = false;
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
        // TRIM_MEMORY_UI_HIDDEN arrives when the app's UI is no longer visible, so it is used here
        // as the signal that the app went to the background.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Log.d(logTag, "app went to background");
            inBackground = true;
            lastBackgroundTime = System.currentTimeMillis();
            // Checked so the service is not started a second time while it is already running.
            if (!AppConfig.isServiceRunning(DataSynchronizationService.class)) {
                // Uses the application context because this callback has no activity.
                AppConfig.appContext.startService(new Intent(AppConfig.appContext.getBaseContext(), DataSynchronizationService.class));
            }
        }
    }
}

/*
 * Detects when the whole app goes to the background or comes back, and attaches a background sync
 * service and an interstitial ad to those moves. onTrimMemory with TRIM_MEMORY_UI_HIDDEN marks the
 * app as backgrounded, records the time and starts DataSynchronizationService. The next
 * onActivityResumed stops that service and, after a long enough absence, shows the prefetched
 * interstitial. onActivityStopped prefetches a new interstitial while ads are enabled and the
 * static interstitialReady gate is open. The flags and timestamp are static and shared by all
 * instances, while the interstitial belongs to one instance.
 */
package com.quavilia.english.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.quavilia.english.common.DataSynchronizationService;
import com.quavilia.english.common.MangaUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) // API 14
public class AppLifecycleAdHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private static final String logTag = AppLifecycleAdHandler.class.getSimpleName();
    /**
     * Prefetched ad; null until the first prefetch, and replaced on each later one after the old
     * object is destroyed.
     */
    private MoPubInterstitial interstitial;
    /**
     * Set by onTrimMemory and cleared by the first resume afterwards, so the foreground work runs
     * once per return.
     */
    private static boolean inBackground = false;
    /**
     * Wall-clock millis of the last UI_HIDDEN trim, compared in onActivityResumed against the
     * current time plus a 120000 ms threshold.
     */
    private static long lastBackgroundTime;
    /**
     * Prefetch gate: starts true so the first stop loads an ad; load() closes it, and only a shown
     * ad or a failed load opens it again.
     */
    private static boolean interstitialReady = true;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Ordinary moves between activities leave inBackground false, so only the first resume
        // after the UI was hidden does anything here.
        if (inBackground) {
            // stop synchronization running in background
            activity.stopService(new Intent(activity.getBaseContext(), DataSynchronizationService.class));

            Log.d(logTag, "app went to foreground");
            inBackground = false;
            // show the prefetched interstitial if the app was away for more than two minutes
            if (interstitial != null && (lastBackgroundTime + 120000L) < System.currentTimeMillis()) {
                if (interstitial.isReady()) {
                    interstitial.show();
                    // Showing uses up the ad, so the gate reopens and the next stop may prefetch
                    // another.
                    interstitialReady = true;
                } else {
                    // The ad is still loading, so the listener is replaced to show it once loading
                    // finishes; a failure also reopens the gate so a later stop can prefetch
                    // again.
                    interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                            // Wait for this callback before calling "show".
                            AppLifecycleAdHandler.this.interstitial.show();
                            interstitialReady = true;
                        }

                        @Override
                        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                            interstitialReady = true;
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
        // Skipped while an earlier prefetch is pending, so stops while switching activities do not
        // restart the request.
        if (!MangaUtils.adsRemoved && interstitialReady) {
            // prefetch an interstitial when an activity stops
            // so it can be displayed when the app comes back
            if (interstitial != null) {
                // The previous ad object is released before the field is overwritten.
                interstitial.destroy();
            }
            // Tablets and phones request with different ad unit keys.
            if (MangaUtils.isTablet(activity)) {
                interstitial = new MoPubInterstitial(activity, MangaUtils.remoteKeyFour);
            } else {
                interstitial = new MoPubInterstitial(activity, MangaUtils.remoteKeyThree);
            }
            // This listener reacts only to failure; after a successful load the gate stays closed
            // until onActivityResumed shows the ad.
            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    interstitialReady = true;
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
            interstitialReady = false;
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
        // UI_HIDDEN arrives when all of the app's UI has left the screen, so it marks the whole
        // app going away, not one activity stopping.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Log.d(logTag, "app went to background");
            inBackground = true;
            lastBackgroundTime = System.currentTimeMillis();
            // start synchronization service
            if (!MangaUtils.isServiceRunning(DataSynchronizationService.class)) {
                // This callback receives no activity, so the service is started through
                // MangaUtils.currentActivity, which must be set by this time.
                MangaUtils.currentActivity.startService(new Intent(MangaUtils.currentActivity.getBaseContext(), DataSynchronizationService.class));
            }
        }
    }
}

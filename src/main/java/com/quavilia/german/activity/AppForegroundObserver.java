/*
 * Tracks when the whole app leaves and returns to the foreground, and ties two side effects to
 * those moments: a data synchronization service and a full-screen interstitial ad. onTrimMemory
 * sees the move to background and records the time. onActivityResumed sees the return, stops the
 * service and may show an ad. onActivityStopped preloads the ad. The static flags carry state
 * between these callbacks, so the object has to receive both activity lifecycle and component
 * callbacks.
 */
package com.quavilia.german.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.DataSynchronizationService;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AppForegroundObserver implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private static final String TAG = AppForegroundObserver.class.getSimpleName();

    /**
     * Static, so every instance shares it; set in onTrimMemory and cleared on the first resume
     * after that.
     */
    private static boolean inBackground = false;

    private MoPubInterstitial interstitial;

    /**
     * Wall-clock milliseconds of the last move to background, read on resume for the two-minute
     * check.
     */
    private static long lastBackgroundTime;

    /**
     * True when a new interstitial may be requested; false from load() until that ad is shown or
     * fails.
     */
    private static boolean canLoadAd = true;

    @Override public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override public void onActivityStarted(Activity activity) {

    }

    @Override public void onActivityResumed(Activity activity) {
        // Only the first resume after going to background acts; switching between activities
        // inside the app does nothing here.
        if (inBackground) {

            final Intent syncServiceIntent = new Intent(activity.getBaseContext(), DataSynchronizationService.class);
            activity.stopService(syncServiceIntent);

            Log.d(TAG, "app went to foreground");

            inBackground = false;

            // Show an interstitial only after at least two minutes in background
            if(interstitial != null && lastBackgroundTime + 2 * 60 * 1000 < System.currentTimeMillis()) {
                // Reached only after the delay, e.g. background at 1,000,000 ms and resume at
                // 1,130,000 ms (1,120,000 is less); a resume at 1,100,000 ms skips the ad. A ready
                // ad is shown at once and loading is allowed again.
                if(interstitial.isReady()) {
                    interstitial.show();
                    canLoadAd = true;
                }
                else {
                    // Not ready yet, so the listener is replaced: the ad shows as soon as it
                    // loads, and a failure also re-allows loading.
                    interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                            // Uses the field, not the callback parameter of the same name.
                            AppForegroundObserver.this.interstitial.show();
                            canLoadAd = true;
                        }

                        @Override
                        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                            canLoadAd = true;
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

    @Override public void onActivityPaused(Activity activity) {

    }

    @Override public void onActivityStopped(Activity activity) {
        // Runs on every activity stop, but canLoadAd limits this to one outstanding request until
        // that ad is shown or fails.
        if(!AppStorage.adsRemoved && canLoadAd) {
            if(interstitial != null)
                interstitial.destroy();
            // Tablets and phones use separate ad unit ids from AppStorage.
            if(AppStorage.isTablet(activity))
                interstitial = new MoPubInterstitial(activity, AppStorage.interstitialIdTablet);
            else
                interstitial = new MoPubInterstitial(activity, AppStorage.interstitialId);

            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    // A failed load lets the next activity stop request a new ad.
                    canLoadAd = true;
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

            // Blocks further requests until a listener sets it back to true.
            canLoadAd = false;
        }
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override public void onActivityDestroyed(Activity activity) {

    }

    @Override public void onConfigurationChanged(Configuration configuration) {

    }

    @Override public void onLowMemory() {

    }

    @Override public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Log.d(TAG, "app went to background");
            inBackground = true;

            // Start of the background period that the next resume measures against.
            lastBackgroundTime = System.currentTimeMillis();

            // Start data synchronization service
            if(!AppStorage.isServiceRunning(DataSynchronizationService.class)) {
                // Started only when not already running, so repeated trips to background don't
                // start it again.
                final Intent syncServiceIntent = new Intent(AppStorage.application.getBaseContext(), DataSynchronizationService.class);
                AppStorage.application.startService(syncServiceIntent);
            }
        }
    }
}

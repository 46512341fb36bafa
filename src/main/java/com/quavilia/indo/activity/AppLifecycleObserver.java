/*
 * Tracks when the whole app leaves and returns to the foreground, and ties an interstitial ad and
 * a background sync service to those moves. onTrimMemory at the UI-hidden level marks the app as
 * backgrounded, records the time and starts the sync service. The next activity resume stops that
 * service and, after an absence of more than two minutes, shows the interstitial. Each activity
 * stop preloads a fresh interstitial unless ads are removed or a load is still pending, which the
 * static adAllowed flag tracks across these callbacks.
 */
package com.quavilia.indo.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.DataSynchronizationService;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

@TargetApi(14)
public class AppLifecycleObserver implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private static final String TAG = AppLifecycleObserver.class.getSimpleName();
    /**
     * Static, so the background state survives between callbacks; it is set only by onTrimMemory
     * and cleared by the first resume after that.
     */
    private static boolean inBackground = false;
    /**
     * True when a new interstitial may be created; false from the start of a load until it fails
     * or is shown, so repeated stops do not replace a pending ad.
     */
    private static boolean adAllowed = true;
    private static long lastBackgroundTime;
    private MoPubInterstitial interstitial;

    //--------------------------------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (inBackground) {
            activity.stopService(new Intent(activity.getBaseContext(), DataSynchronizationService.class));
            Log.d(TAG, "app went to foreground");
            inBackground = false;
            // Shows the ad only after more than two minutes away: backgrounded at 0 ms and resumed
            // at 150000 ms gives 0 + 120000 < 150000, so it shows; resumed at 90000 ms it does
            // not.
            if (interstitial != null && lastBackgroundTime + 2 * 60 * 1000 < System.currentTimeMillis()) {
                if (interstitial.isReady()) {
                    interstitial.show();
                    adAllowed = true;
                } else {
                    // The ad has not loaded yet, so the listener is replaced to show it as soon as
                    // loading finishes and to re-allow loading whether it succeeds or fails.
                    interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                            AppLifecycleObserver.this.interstitial.show();
                            adAllowed = true;
                        }

                        @Override
                        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                            adAllowed = true;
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
        // Runs on every activity stop, not only when leaving the app, so the adAllowed check keeps
        // a pending load from being torn down and restarted.
        if (!AppSettings.adsRemoved && adAllowed) {
            if (interstitial != null) {
                interstitial.destroy();
            }
            if (AppSettings.isTablet(activity)) {
                interstitial = new MoPubInterstitial(activity, AppSettings.tabletInterstitialAdUnitId);
            } else {
                interstitial = new MoPubInterstitial(activity, AppSettings.interstitialAdUnitId);
            }
            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    adAllowed = true;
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
            // Blocks further loads until a failure or a show clears it; onInterstitialLoaded above
            // leaves it false, so a loaded ad waits for the next resume after a long absence.
            adAllowed = false;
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
        // TRIM_MEMORY_UI_HIDDEN arrives once all of the app's UI is hidden, which this class
        // treats as moving to the background.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Log.d(TAG, "app went to background");
            inBackground = true;
            lastBackgroundTime = System.currentTimeMillis();
            // Skips the start request while the sync service is already running.
            if (!AppSettings.isServiceRunning(DataSynchronizationService.class)) {
                AppSettings.appContext.startService(new Intent(AppSettings.appContext.getBaseContext(), DataSynchronizationService.class));
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
}

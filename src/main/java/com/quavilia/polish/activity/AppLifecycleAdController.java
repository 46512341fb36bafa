/*
 * Tracks when the whole app goes to the background and comes back, using activity lifecycle and
 * memory-trim callbacks, and shows an interstitial ad on return. onTrimMemory with
 * TRIM_MEMORY_UI_HIDDEN marks the app as backgrounded, records the time and starts
 * DataSynchronizationService if it is not running. onActivityStopped replaces any earlier
 * interstitial with a new one and starts loading it. On the first resume after backgrounding,
 * onActivityResumed stops the service and shows the ad, or shows it once loaded, if more than two
 * minutes have passed. The static flags and timestamp are shared by every instance of this class.
 */
package com.quavilia.polish.activity;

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

import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.DataSynchronizationService;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AppLifecycleAdController implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private final static String TAG = AppLifecycleAdController.class.getSimpleName();
    /**
     * Set by onTrimMemory when the UI is hidden and cleared on the next resumed activity, so only
     * the first resume after backgrounding does the foreground work.
     */
    private static boolean inBackground = false;
    /**
     * Gates loading a new interstitial: cleared when a load starts and set again only when an ad
     * is shown or a load fails, so stopping several activities in a row does not restart a pending
     * load.
     */
    private static boolean canShowAd = true;
    /**
     * Wall-clock milliseconds when the UI was last hidden, compared with the current time to
     * require two minutes away.
     */
    private static long backgroundTime;

    /**
     * Created in onActivityStopped, read in onActivityResumed, and destroyed before a replacement
     * is made.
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
        if (inBackground) {
            Context context = activity.getBaseContext();
            // The service started on backgrounding is stopped as soon as any activity comes back
            // to the foreground.
            activity.stopService(new Intent(context, DataSynchronizationService.class));

            Log.d(TAG, "app went to foreground");
            inBackground = false;
            // 2 * 60000 ms is two minutes: with backgroundTime at 1,000,000 the ad is shown only
            // on a resume after 1,120,000.
            if (interstitial != null && backgroundTime + 2 * 60000 < System.currentTimeMillis()) {
                if (interstitial.isReady()) {
                    interstitial.show();
                    canShowAd = true;
                } else {
                    // While the load is still running, this listener replaces the one set in
                    // onActivityStopped, so the ad is shown as soon as loading finishes.
                    interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                            AppLifecycleAdController.this.interstitial.show();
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
        // Runs on every activity stop, including moves between the app's own activities, but the
        // canShowAd gate allows only one pending load.
        if (!AppConfig.adsRemoved && canShowAd) {

            if (interstitial != null) {
                // Destroying the old interstitial first means at most one is held at a time.
                interstitial.destroy();
            }
            if (AppConfig.useAlternateAdUnit(activity)) {
                interstitial = new MoPubInterstitial(activity, AppConfig.alternateInterstitialAdUnitId);
            } else {
                interstitial = new MoPubInterstitial(activity, AppConfig.interstitialAdUnitId);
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
            // Cleared after load() so the next stop does not destroy and replace this pending ad.
            canShowAd = false;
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
        // TRIM_MEMORY_UI_HIDDEN is delivered when none of the app's UI is visible any more, and it
        // is the only level treated as going to the background.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Log.d(TAG, "app went to background");
            inBackground = true;
            backgroundTime = System.currentTimeMillis();

            // Checked first so that backgrounding again does not send a second start request.
            if (!AppConfig.isServiceRunning(DataSynchronizationService.class)) {
                AppConfig.appContext.startService(new Intent(AppConfig.appContext.getBaseContext(), DataSynchronizationService.class));
            }
        }
    }
}

/*
 * Watches the whole app move between background and foreground, and ties two jobs to those moves:
 * a sync service and an interstitial ad. onTrimMemory with TRIM_MEMORY_UI_HIDDEN marks the app as
 * backgrounded, stamps the time and starts DataSynchronizationService. The next onActivityResumed
 * stops that service and, if at least two minutes have passed, shows the interstitial.
 * onActivityStopped prepares that interstitial ahead of time, and the static flags carry state
 * between the two callback families.
 */
package com.quavilia.viet.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.DataSynchronizationService;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

@TargetApi(14)
public class AppForegroundTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private static final String TAG = AppForegroundTracker.class.getSimpleName();
    /**
     * Set only by onTrimMemory and cleared by the first resume after it, so resumes while the app
     * stays visible do nothing.
     */
    private static boolean inBackground = false;
    /**
     * False while an interstitial is loading or waiting to be shown, which stops onActivityStopped
     * from replacing it; it goes back to true once an ad is shown or fails to load.
     */
    private static boolean canShowAd = true;
    /**
     * Wall-clock milliseconds of the last hide; the elapsed-time check in onActivityResumed only
     * runs after a hide has set it.
     */
    private static long lastBackgroundTime = 0;
    /**
     * Created in onActivityStopped for the activity being stopped, and shown on a later resume.
     */
    private MoPubInterstitial interstitial;

    @Override
    public void onActivityResumed(final Activity activity) {
        if (inBackground) {
            activity.stopService(new Intent(activity.getBaseContext(), DataSynchronizationService.class));
            Log.d(TAG, "app went to foreground");
            inBackground = false;
            // 2 * 60 * 1000 = 120000 ms. Example: hidden at t=0 and resumed at t=90000 gives
            // 120000 < 90000, false, so no ad; resumed at t=130000 shows one.
            if (interstitial != null && lastBackgroundTime + 2 * 60 * 1000 < System.currentTimeMillis()) {
                if (interstitial.isReady()) {
                    interstitial.show();
                    canShowAd = true;
                } else {
                    // Not loaded yet: this listener replaces the one set in onActivityStopped so
                    // the ad is shown as soon as it finishes loading.
                    interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                            AppForegroundTracker.this.interstitial.show();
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
    public void onActivityStopped(final Activity activity) {
        // Runs on every activity stop, not only when the app leaves the screen; canShowAd keeps a
        // pending ad from being torn down and reloaded on each switch between activities.
        if (!AppConfig.adsRemoved && canShowAd) {
            if (interstitial != null) {
                // Releases the previous ad before the field is overwritten.
                interstitial.destroy();
            }
            if (AppConfig.isTablet(activity)) {
                interstitial = new MoPubInterstitial(activity, AppConfig.tabletInterstitialId);
            } else {
                interstitial = new MoPubInterstitial(activity, AppConfig.phoneInterstitialId);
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
            // Stays false until the ad is shown from onActivityResumed or a load fails.
            canShowAd = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI is hidden, which serves as the
        // background signal here; other levels are ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Log.d(TAG, "app went to background");
            inBackground = true;
            lastBackgroundTime = System.currentTimeMillis();
            // Checked first so a service that is already running is not started again.
            if (!AppConfig.isServiceRunning(DataSynchronizationService.class))
                AppConfig.appContext.startService(new Intent(AppConfig.appContext.getBaseContext(), DataSynchronizationService.class));
        }
    }

    @Override
    public void onLowMemory() {

    }

    //UNUSED APP STATES
    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

}

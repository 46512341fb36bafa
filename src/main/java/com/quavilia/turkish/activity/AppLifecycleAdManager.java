/*
 * Shows a full-screen interstitial ad when the app returns to the foreground after at least two
 * minutes away, and runs a background sync service while the app is hidden. onTrimMemory with
 * TRIM_MEMORY_UI_HIDDEN marks the app as backgrounded, records the time and starts the service.
 * onActivityResumed then stops the service and, once the delay has passed, shows the preloaded ad
 * or shows it as soon as it finishes loading. onActivityStopped starts loading a fresh
 * interstitial before the app is hidden. The flags and timestamp are static and shared by every
 * instance, while the interstitial belongs to one instance.
 */
package com.quavilia.turkish.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.quavilia.turkish.common.AppSettings;
import com.quavilia.turkish.common.DataSynchronizationService;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

@TargetApi(14)
public class AppLifecycleAdManager implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Wall-clock time in milliseconds when the UI was last hidden, read on resume to enforce the
     * delay.
     */
    private static long backgroundedAt;
    private static boolean inBackground = false;
    private static final String TAG = AppLifecycleAdManager.class.getSimpleName();
    /**
     * True when a new interstitial may be created on the next stop. It is cleared once a load
     * starts and set again after the ad is shown or fails, so repeated stops while a load is
     * pending do not replace it.
     */
    private static boolean shouldLoadAd = true;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    private MoPubInterstitial interstitial;

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the first resume after the UI was hidden counts; resumes from moving between the
        // app's own activities find the flag false and do nothing.
        if (inBackground) {
            activity.stopService(new Intent(activity.getBaseContext(), DataSynchronizationService.class));
            Log.d(TAG, "app went to foreground");
            inBackground = false;

            // 2 * 60 * 1000 = 120000 ms, so for UI hidden at time T the ad may show only on a
            // resume after T + 120000.
            if( interstitial != null && (backgroundedAt + (1000 * 60 * 2) < System.currentTimeMillis() ) ) {
                // minimum two minute interstitial delay
                if (interstitial.isReady()) {
                    interstitial.show();
                    shouldLoadAd = true;
                } else {
                    // The ad is not ready yet, so its listener is swapped for one that shows it
                    // the moment loading finishes.
                    interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                            AppLifecycleAdManager.this.interstitial.show();
                            shouldLoadAd = true;
                        }

                        @Override
                        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                            shouldLoadAd = true;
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
        // Skipped entirely when ads were removed, or while an earlier interstitial is still
        // loading or waiting to be shown.
        if( !AppSettings.adsRemoved && shouldLoadAd ) {
            if( interstitial != null ) {
                // The previous interstitial is destroyed before the field is overwritten.
                interstitial.destroy();
            }
            // Tablets and phones use separate ad unit ids from AppSettings.
            if( AppSettings.isTablet(activity) ) {
                interstitial = new MoPubInterstitial(activity, AppSettings.interstitialTabletId);
            } else {
                interstitial = new MoPubInterstitial(activity, AppSettings.interstitialPhoneId);
            }
            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    // A failed load re-arms shouldLoadAd so the next stop tries again.
                    shouldLoadAd = true;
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
            shouldLoadAd = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        // Android delivers TRIM_MEMORY_UI_HIDDEN when all of the app's UI has gone out of view;
        // other trim levels are ignored.
        if( level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Log.d(TAG, "app went to background");
            inBackground = true;
            backgroundedAt = System.currentTimeMillis();

            // The sync service is started only when AppSettings reports it is not already running,
            // and onActivityResumed stops it again.
            if( !AppSettings.isServiceRunning(DataSynchronizationService.class)) {
                AppSettings.appContext.startService(new Intent(AppSettings.appContext.getBaseContext(),
                        DataSynchronizationService.class));
            }
        }
    }
}

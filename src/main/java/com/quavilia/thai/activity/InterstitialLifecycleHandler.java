/*
 * Watches app-wide lifecycle events to show an interstitial ad when the user comes back after a
 * long absence. TRIM_MEMORY_UI_HIDDEN marks the app as backgrounded, records the time and starts
 * DataSynchronizationService. The next activity resume stops that service and, if more than two
 * minutes have passed, shows the ad or waits for it to load. Every activity stop preloads a new
 * interstitial when ads are on and canLoadAd allows it. canLoadAd stays false from that load until
 * the ad is shown or fails, so only one load is in flight. The three flags are static and shared
 * by every instance, while the interstitial belongs to the instance.
 */
package com.quavilia.thai.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.quavilia.thai.common.AppSettings;
import com.quavilia.thai.common.DataSynchronizationService;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

@TargetApi(14)
public class InterstitialLifecycleHandler
        implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2
{
    private static final String logTag = InterstitialLifecycleHandler.class.getSimpleName();

    /**
     * Set only by the UI-hidden trim callback and cleared by the first resume after it.
     */
    private static boolean inBackground = false;
    private static long lastBackgroundTime = 0;
    /**
     * False while an interstitial is loading or waiting to be shown; it blocks a new load on each
     * activity stop.
     */
    private static boolean canLoadAd = true;
    private MoPubInterstitial interstitial;

    @Override
    public void onTrimMemory(int level) {
        // UI_HIDDEN is sent when all of the app's UI leaves the screen, so it marks the whole app,
        // not a single activity, going to the background.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Log.d(logTag, "app went to background");
            inBackground = true;
            lastBackgroundTime = System.currentTimeMillis();

            // Checked first so the service is started only if it is not already running.
            if (! AppSettings.isServiceRunning(DataSynchronizationService.class)) {
                Intent serviceIntent = new Intent(AppSettings.appContext.getBaseContext(), DataSynchronizationService.class);
                AppSettings.appContext.startService(serviceIntent);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (inBackground) {
            Intent syncService = new Intent(activity.getBaseContext(), DataSynchronizationService.class);
            // The sync service only runs while the app is backgrounded, so returning stops it.
            activity.stopService(syncService);

            Log.d(logTag, "app went to foreground");
            inBackground = false;

            if (interstitial != null) {
                long currentTime = System.currentTimeMillis();
                // Shown only after more than 120000 ms away, e.g. resumed 90000 ms after going to
                // the background shows nothing and 130000 ms shows the ad.
                if (lastBackgroundTime + 120000 < currentTime) {
                    if (interstitial.isReady()) {
                        interstitial.show();
                        canLoadAd = true;
                    }
                    else {
                        // Replaces the preload listener so the ad shows as soon as it finishes
                        // loading; both outcomes re-enable loading.
                        interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                            @Override
                            public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
                                interstitial.show();
                                canLoadAd = true;
                            }

                            @Override
                            public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode errorCode) {
                                canLoadAd = true;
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
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // While an ad is loading or pending, canLoadAd is false and no new load happens, so the
        // pending ad is kept.
        if (AppSettings.adsDisabled == false && canLoadAd) {
            if (interstitial != null) {
                // The previous ad is destroyed before it is replaced.
                interstitial.destroy();
            }
            if (AppSettings.isTablet(activity)) {
                // Tablet and phone use separate ad unit IDs.
                interstitial = new MoPubInterstitial(activity, AppSettings.interstitialTabletAdUnitId);
            } else {
                interstitial = new MoPubInterstitial(activity, AppSettings.interstitialPhoneAdUnitId);
            }
            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode errorCode) {
                    // A failed preload re-enables loading so the next activity stop retries.
                    canLoadAd = true;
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
            interstitial.load();
            // Stays false until the ad is shown, or the load fails, in the resume path or the
            // listener above.
            canLoadAd = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

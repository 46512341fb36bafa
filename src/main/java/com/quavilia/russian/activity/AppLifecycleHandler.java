/*
 * Tracks whether the app's UI has gone to the background, and ties that to interstitial ads and
 * the data sync service. When onTrimMemory reports the UI hidden, the static flags record the time
 * and the sync service is started. The next activity resume stops the service. If the user was
 * away more than two minutes, that resume also shows the interstitial that onActivityStopped
 * preloaded. The flags are static, so all instances share them, while the interstitial belongs to
 * one instance.
 */
package com.quavilia.russian.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.DataSynchronizationService;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

@TargetApi(14)
public class AppLifecycleHandler
        implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private static final String LOG_TAG = AppLifecycleHandler.class.getSimpleName();
    /**
     * Set by the UI-hidden trim signal and cleared on the next resume, so only the first resume
     * after leaving runs the foreground logic.
     */
    private static boolean inBackground = false;
    /**
     * Gates preloading in onActivityStopped. True lets the next stop build and load a new
     * interstitial; false keeps the current one. It turns true again only when an ad is shown or a
     * load fails.
     */
    private static boolean shouldShowAd = true;
    /**
     * Wall-clock milliseconds of the last UI-hidden signal, used by the resume check.
     */
    private static long lastBackgroundTime = 0;
    private MoPubInterstitial interstitial;

    public AppLifecycleHandler() { }

    @Override
    public void onActivityResumed(Activity activity) {
        if (inBackground) {
            activity.stopService(new Intent(activity.getBaseContext(), DataSynchronizationService.class));
            Log.d(LOG_TAG, "app went to foreground");
            inBackground = false;
            if (interstitial != null) {
                // 1000 * 60 * 2 is 120000 ms. Leaving at t and returning at t+90s shows nothing,
                // and the preloaded ad is kept for a later return. Returning at t+150s shows it.
                if (lastBackgroundTime + (1000 * 60 * 2) < System.currentTimeMillis()) {
                    if (interstitial.isReady()) {
                        interstitial.show();
                        shouldShowAd = true;
                    } else {
                        // This listener replaces the one set at preload, so the ad is shown as
                        // soon as loading finishes.
                        interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                            @Override
                            public void onInterstitialLoaded(MoPubInterstitial interstitialAd) {
                                interstitial.show();
                                shouldShowAd = true;
                            }

                            @Override
                            public void onInterstitialFailed(MoPubInterstitial interstitialAd, MoPubErrorCode errorCode) {
                                shouldShowAd = true;
                            }

                            @Override
                            public void onInterstitialShown(MoPubInterstitial interstitialAd) {
                            }

                            @Override
                            public void onInterstitialClicked(MoPubInterstitial interstitialAd) {
                            }

                            @Override
                            public void onInterstitialDismissed(MoPubInterstitial interstitialAd) {
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Runs on every activity stop, not only when the app leaves the foreground. The
        // shouldShowAd guard keeps it to one preload until that ad is shown or fails.
        if (!AppConfig.adsDisabled && shouldShowAd) {
            if (this.interstitial != null) {
                // The previous interstitial is destroyed before being replaced, so only one is
                // held at a time.
                this.interstitial.destroy();
            }
            if (AppConfig.isTablet(activity)) {
                this.interstitial = new MoPubInterstitial(activity, AppConfig.tabletInterstitialAdUnitId);
            } else {
                this.interstitial = new MoPubInterstitial(activity, AppConfig.interstitialAdUnitId);
            }
            this.interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitialAd) {
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitialAd, MoPubErrorCode errorCode) {
                    shouldShowAd = true;
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial interstitialAd) {
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitialAd) {
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitialAd) {
                }
            });
            this.interstitial.load();
            // Cleared after the load starts, so later stops reuse this interstitial instead of
            // rebuilding it.
            shouldShowAd = false;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Determine which lifecycle or system event was raised.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            /*
               The app's UI is no longer visible, so the app is now running in the background.
            */
            Log.d(LOG_TAG, "app went to background");
            inBackground = true;
            // The resume check measures the time away from this stamp.
            lastBackgroundTime = System.currentTimeMillis();

            // The service is started only if not already running; onActivityResumed stops it when
            // the app returns.
            if (!AppConfig.isServiceRunning(DataSynchronizationService.class)) {
                AppConfig.appContext.startService(new Intent(AppConfig.appContext.getBaseContext(), DataSynchronizationService.class));
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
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
}

/*
 * Watches the whole app's lifecycle to do two jobs when it goes to the background and comes back.
 * When all UI is hidden it records the time and starts the data sync service; on the next activity
 * resume it stops that service again. Each activity stop may also create and start loading a fresh
 * interstitial ad, and the next resume after more than two minutes away shows it. The static
 * fields inBackground, lastBackgroundTime and adAllowed are shared between these callbacks, so
 * their order matters: onTrimMemory sets the background state, onActivityResumed uses it, and
 * onActivityStopped preloads the ad that onActivityResumed shows.
 */
package com.quavilia.arabic.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.DataSynchronizationService;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private final static String logTag = AppLifecycleCallbacks.class.getSimpleName();

    /**
     * Wall-clock milliseconds taken when the UI was hidden; onActivityResumed compares it to the
     * current time to apply the two-minute rule.
     */
    private static long lastBackgroundTime;
    /**
     * Set by the UI-hidden trim and cleared by the first resume after it, so only that first
     * resumed activity runs the foreground logic.
     */
    private static boolean inBackground = false;
    /**
     * Gates the loading of a new interstitial: it is cleared after load() and set again only once
     * an ad is shown or fails to load, so later stops do not destroy an ad still in flight.
     */
    private static boolean adAllowed = true;
    private MoPubInterstitial interstitial;

    public AppLifecycleCallbacks() {
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Every other resume inside the app skips this block because inBackground is already
        // false.
        if (inBackground) {
            // Stops the sync service that onTrimMemory started when the app was hidden.
            activity.stopService(new Intent(activity.getBaseContext(), DataSynchronizationService.class));
            Log.d(logTag, "app went to foreground");
            inBackground = false;
            // Show an interstitial only when the app was in the background for more than two minutes
            if ((interstitial != null) && ((AppLifecycleCallbacks.lastBackgroundTime + 120 * 1000) < System.currentTimeMillis())) {
                // Example: hidden at t=0 and resumed at t=150000 ms, 0+120000 < 150000, so the ad
                // is shown; resumed at t=90000, nothing happens. If the ad is not loaded yet, the
                // listener set in onActivityStopped is replaced so the ad shows as soon as loading
                // ends.
                if (interstitial.isReady()) {
                    interstitial.show();
                    adAllowed = true;
                } else {
                    interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
                            interstitial.show();
                            adAllowed = true;
                        }

                        @Override
                        public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
                            // A failed load also frees adAllowed, so the next activity stop builds
                            // and loads a fresh ad.
                            adAllowed = true;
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
        // When ads have been removed, no interstitial is ever created, so interstitial stays null
        // and resume shows nothing.
        if (!AppPrefs.adsRemoved) {
            if (adAllowed) {
                if (interstitial != null) {
                    // The previous ad is destroyed before its field is overwritten.
                    interstitial.destroy();
                }
                // The ad unit id depends on whether the device counts as a tablet.
                boolean tablet = AppPrefs.isTablet(activity);
                if (tablet) {
                    interstitial = new MoPubInterstitial(activity, AppPrefs.tabletInterstitialAdUnitId);
                } else {
                    interstitial = new MoPubInterstitial(activity, AppPrefs.phoneInterstitialAdUnitId);
                }
                interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {

                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
                        // On failure the next stop may try again; a successful load leaves
                        // adAllowed false until a resume shows the ad.
                        adAllowed = true;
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
                // Loading starts right away, so the ad can be ready by the time the user returns.
                interstitial.load();
                adAllowed = false;
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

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
        // Only this trim level is used as the sign that every activity's UI is hidden, which the
        // code treats as the app going to the background.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Log.d(logTag, "app went to background");
            inBackground = true;
            lastBackgroundTime = System.currentTimeMillis();
            // The service is started only when it is not already running, using the application
            // context because no activity is at hand here.
            if (!AppPrefs.isServiceRunning(DataSynchronizationService.class)) {
                AppPrefs.appContext.startService(new Intent(AppPrefs.appContext.getBaseContext(), DataSynchronizationService.class));
            }
        }
    }
}

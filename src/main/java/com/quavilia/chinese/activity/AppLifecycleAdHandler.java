/*
 * Ties app-wide background and foreground detection to a full-screen interstitial ad and a data
 * sync service. When the UI is hidden, onTrimMemory marks the app as backgrounded, records the
 * time and starts DataSynchronizationService if it isn't already running. Each activity stop may
 * preload a fresh interstitial. The first resume after backgrounding stops the service and shows
 * that ad if more than two minutes have passed. The static fields carry this state between
 * callbacks and across every activity the handler observes.
 */
package com.quavilia.chinese.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.DataSynchronizationService;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AppLifecycleAdHandler
        implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2
{
    private static final String TAG = AppLifecycleAdHandler.class.getSimpleName();

    /**
     * Set by onTrimMemory and cleared by the first onActivityResumed that follows, so only that
     * first resume runs the foreground logic.
     */
    private static boolean inBackground = false;
    /**
     * Wall-clock milliseconds at the moment the UI was hidden, compared against the current time
     * on return.
     */
    private static long lastBackgroundTime;
    /**
     * Gates onActivityStopped: it goes false once a load starts and true again only after the ad
     * is shown or fails to load on the resume path. While it is false, later stops keep the
     * pending interstitial instead of replacing it.
     */
    private static boolean canShowAd = true;
    private MoPubInterstitial interstitial;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory()
    {}

    @Override
    public void onTrimMemory(int level)
    {
        // TRIM_MEMORY_UI_HIDDEN is delivered when all of the app's UI has become hidden, so it
        // serves as the background signal.
        if (level == TRIM_MEMORY_UI_HIDDEN)
        {
            Log.d(TAG, "app went to background");
            inBackground = true;
            lastBackgroundTime = System.currentTimeMillis();

            // The running check avoids a second start request. The start goes through the shared
            // AppPrefs.appActivity rather than any activity passed in here.
            if (!AppPrefs.isServiceRunning(DataSynchronizationService.class))
            {
                Intent intent = new Intent(AppPrefs.appActivity.getBaseContext(), DataSynchronizationService.class );
                AppPrefs.appActivity.startService(intent);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {}

    @Override
    public void onActivityStarted(Activity activity)
    {}

    @Override
    public void onActivityResumed(Activity activity) {
        if (inBackground) {
            // Sync runs only while the app is in the background, so it is stopped as soon as any
            // activity comes back.
            activity.stopService(new Intent(activity.getBaseContext(), DataSynchronizationService.class));
            Log.d(TAG, "app went to foreground");
            inBackground = false;

            // Backgrounded at time T and resumed at T+90000 ms, no ad is shown. Resumed at
            // T+150000 ms, it is past the 120000 ms (two minute) threshold, so the ad is shown.
            if (interstitial != null && (lastBackgroundTime + 120_000) < System.currentTimeMillis()) {
                if (interstitial.isReady()) {
                    interstitial.show();
                    canShowAd = true;
                }
                else {
                    // When the ad is not loaded yet, it is shown as soon as loading completes. A
                    // failed load still resets canShowAd so the next stop can try again.
                    interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                            AppLifecycleAdHandler.this.interstitial.show();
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
    public void onActivityPaused(Activity activity)
    {}

    @Override
    public void onActivityStopped(Activity activity)
    {
        // Runs only when ads haven't been removed by purchase and no earlier load is still waiting
        // to be shown.
        if (!AppPrefs.removeAdsPurchased && canShowAd) {
            try {
                // The previous interstitial is destroyed before being replaced, so only one is
                // held at a time.
                if (interstitial != null)
                    interstitial.destroy();
                if (AppPrefs.isTablet(activity)) {
                    // Tablets and phones use separate ad unit ids.
                    interstitial = new MoPubInterstitial(activity, AppPrefs.tabletAdUnitId);
                } else {
                    interstitial = new MoPubInterstitial(activity, AppPrefs.phoneAdUnitId);
                }
                interstitial.load();
                canShowAd = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {}

    @Override
    public void onActivityDestroyed(Activity activity)
    {}
}

// Stand-in for the StartApp ads SDK, which no registry serves: no ad, and so no splash ad,
// is ever shown.
package com.startapp.android.publish.adsCommon;

public class StartAppAd {

    public static void disableSplash() {
    }
}

// Stand-in for the StartApp ads SDK, which no registry serves: no ad is ever loaded or shown.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;

public class StartAppSDK {

    public static void init(Activity activity, String appId, boolean returnAds) {
    }

    public static void enableReturnAds(boolean enable) {
    }
}

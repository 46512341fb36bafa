// Stand-in for the BravoTra ads SDK, which no registry serves: a plain holder so that the
// MoPub custom event (customevents.MoPubmNative) compiles; no ad is ever shown from it.
package com.bravotra.sdk.customevents;

import android.content.Context;
import android.view.View;

import com.bravotra.sdk.nativeads.NativeAd;
import com.bravotra.sdk.nativeads.Tracker;

import java.util.List;
import java.util.Map;

public interface CustomEventNative {

    interface CustomEventNativeListener {
        void onNativeReady(CustomEventNative customEventNative, NativeAd nativeAd);
        void onNativeError(Exception exception);
        void onNativeClicked(CustomEventNative customEventNative);
    }

    void load(Context context, CustomEventNativeListener listener, String serverExtra, List<Tracker> trackerList, Map<String, Object> localExtras);

    void registerViewForInteraction(View view);
}

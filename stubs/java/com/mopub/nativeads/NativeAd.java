// Stand-in for the MoPub ads SDK, which no registry serves: no ad is ever loaded, so no
// NativeAd is ever made; the type only holds what the callers name.
package com.mopub.nativeads;

import android.view.View;

public class NativeAd {

    public interface MoPubNativeEventListener {
        void onImpression(View view);
        void onClick(View view);
    }

    private final Object baseNativeAd;
    private MoPubNativeEventListener eventListener;

    NativeAd(Object baseNativeAd) {
        this.baseNativeAd = baseNativeAd;
    }

    public Object getBaseNativeAd() {
        return baseNativeAd;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        eventListener = listener;
    }
}

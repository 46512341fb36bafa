// Stand-in for the MoPub ads SDK, which no registry serves: no ad is ever loaded or shown,
// so the renderer never draws anything.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}

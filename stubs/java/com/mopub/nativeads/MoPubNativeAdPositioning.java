// Stand-in for the MoPub ads SDK, which no registry serves: no ad is ever loaded or shown,
// so no position is ever given to an ad.
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {

    public static class MoPubServerPositioning {
    }

    public static MoPubServerPositioning serverPositioning() {
        return new MoPubServerPositioning();
    }
}
